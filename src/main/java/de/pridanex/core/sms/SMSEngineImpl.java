/*
 * Engine whose calls must follow the lifecycle order. initEngine builds the shared HttpClient, and
 * sendSMS refuses to work without it. startEngine creates the birthday and appointment-reminder
 * jobs and registers both as daily cron jobs, which shutdownEngine removes again. sendSMS
 * delegates validation and number normalisation to the static buildRequest, so a bad request fails
 * before any network traffic. It then checks the HTTP status and returns the id field of the
 * gateway's JSON reply. In test mode, the constructor's config listener reports the
 * event-generated switch as accepted.
 */
package de.pridanex.core.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versendet SMS über das SMS-Gateway, dessen Adresse die Einstellung "sms.gateway.url" angibt:
 * POST der SMS als JSON, das Gateway antwortet mit {"id": ...}. Plant außerdem die Jobs für
 * Geburtstagsgrüße und Terminerinnerungen; diese prüfen selbst "sms.eventgenerated.enabled".
 */
public class SMSEngineImpl extends AbstractServerEngine implements SMSEngine {

    private static final Logger LOG = LoggerFactory.getLogger(SMSEngineImpl.class);

    /**
     * Fallback when sms.gateway.url is not configured; it addresses a gateway on the local host.
     */
    static final String DEFAULT_GATEWAY_URL = "http://127.0.0.1:8096/sms";

    /** Maximale Länge einer SMS aus bis zu 10 verketteten Teilen */
    static final int MAX_TEXT_LENGTH = 1530;

    private final ServerContext serverContext;
    /**
     * Null until initEngine runs; sendSMS uses this to refuse sending before initialization.
     */
    private HttpClient httpClient;
    /**
     * Both job fields stay null until startEngine creates them; shutdownEngine checks
     * geburtstagsSMSJob to skip removal when start never ran.
     */
    private GeburtstagsSMSJob geburtstagsSMSJob;
    private TerminErinnerungJob terminErinnerungJob;

    public SMSEngineImpl(ServerContext serverContext) {
        this.serverContext = serverContext;
        // Die Jobs lesen "sms.eventgenerated.enabled" bei jedem Lauf, die Änderung gilt damit sofort
        serverContext.addConfigListener((event, isTest) -> {
            // Only test runs get a result; outside test mode there is nothing to apply here.
            if (isTest) {
                event.setOkTestResults("sms.eventgenerated.enabled");
            }
        });
    }

    @Override
    public String getEngineName() {
        return "SMS-Engine";
    }

    @Override
    public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZING);
        // Default proxy selector and a 30-second connect timeout; the overall 60-second request
        // timeout is set per request in sendSMS.
        httpClient = HttpClient.newBuilder().proxy(ProxySelector.getDefault()).connectTimeout(Duration.ofSeconds(30)).build();
        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void startEngine() throws EngineException, StateException {
        setEngineState(EngineState.STARTING);
        // New job instances on every start, so a restart registers fresh jobs rather than reusing
        // old ones.
        geburtstagsSMSJob = new GeburtstagsSMSJob(serverContext, this);
        terminErinnerungJob = new TerminErinnerungJob(serverContext, this);
        serverContext.getCronEngine().addStaticQuarzJob(geburtstagsSMSJob, StaticCronTaskIntervall.DAILY);
        serverContext.getCronEngine().addStaticQuarzJob(terminErinnerungJob, StaticCronTaskIntervall.DAILY);
        setEngineState(EngineState.STARTED);
    }

    @Override
    public void shutdownEngine() throws StateException {
        setEngineState(EngineState.STOPPING);
        // Skipped when startEngine never created the jobs, for example on shutdown right after
        // initEngine.
        if (geburtstagsSMSJob != null) {
            serverContext.getCronEngine().removeStaticQuarzJob(geburtstagsSMSJob, StaticCronTaskIntervall.DAILY);
            serverContext.getCronEngine().removeStaticQuarzJob(terminErinnerungJob, StaticCronTaskIntervall.DAILY);
        }
        setEngineState(EngineState.STOPPED);
    }

    @Override
    public String sendSMS(int firma, String kuerzel, String hostName, String hostAddress, String userName, String reference, int addressId,
            SMSAddressType addressType, String number, String text, MessageType messageType, long sendTime, boolean flash) throws SMSException {
        // Checked before any validation, so an uninitialized engine fails the same way for every
        // input.
        if (httpClient == null) {
            throw new SMSException("Die SMS-Engine wurde nicht initialisiert");
        }
        // Validation errors from buildRequest propagate as SMSException before any request is
        // built or sent.
        JSONObject sms = buildRequest(firma, kuerzel, hostName, hostAddress, userName, reference, addressId, addressType, number, text, messageType, sendTime, flash);

        // Read on each call; a malformed URL makes URI.create throw IllegalArgumentException,
        // which is not wrapped in SMSException.
        String url = serverContext.getServerConfig().getString("sms.gateway.url", DEFAULT_GATEWAY_URL);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(sms.toString(), StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division maps any status from 200 to 299 to 2; 201 passes, while 404 gives 4
            // and is refused with the response body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new SMSException("Das SMS-Gateway lehnte die SMS ab (Status " + response.statusCode() + "): " + response.body());
            }
            // get throws JSONException when the body is not JSON or has no id, which the catch
            // below wraps; toString accepts numeric or text IDs, so 4711 becomes "4711".
            String id = new JSONObject(response.body()).get("id").toString();
            LOG.info(String.format("SMS %s (%s) an %s %d für Firma %d an das Gateway übergeben", id, messageType, addressType, addressId, firma));
            return id;
        } catch (IOException | JSONException e) {
            throw new SMSException("Fehler bei der Übermittlung an das SMS-Gateway: " + e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SMSException("Die Übermittlung an das SMS-Gateway wurde unterbrochen", e);
        }
    }

    /**
     * Prüft die Angaben und baut die Anfrage an das Gateway; die Rufnummer wird international
     * (E.164, Vorgabe Deutschland) übermittelt.
     */
    static JSONObject buildRequest(int firma, String kuerzel, String hostName, String hostAddress, String userName, String reference, int addressId,
            SMSAddressType addressType, String number, String text, MessageType messageType, long sendTime, boolean flash) throws SMSException {
        // Checks run in the order text, length, number, so an empty text is reported even when the
        // number is missing too.
        if (text == null || text.isBlank()) {
            throw new SMSException("Leere SMS werden nicht versendet");
        }
        // Length counts UTF-16 chars via String.length: 1530 chars pass, 1531 are refused.
        if (text.length() > MAX_TEXT_LENGTH) {
            throw new SMSException("Der Text ist mit " + text.length() + " Zeichen zu lang (maximal " + MAX_TEXT_LENGTH + ")");
        }
        if (number == null || number.isBlank()) {
            throw new SMSException("Es wurde keine Rufnummer angegeben");
        }
        String e164;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Numbers without a country code are read as German, so 030 12345678 becomes
            // +493012345678, while a leading + keeps its own country; only unparseable input
            // fails, because format does not check that the number exists.
            e164 = util.format(util.parse(number, "DE"), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            throw new SMSException("Die Rufnummer ist nicht verwendbar: " + number, e);
        }

        JSONObject sms = new JSONObject();
        sms.put("company", firma);
        sms.put("user", kuerzel);
        sms.put("userName", userName);
        sms.put("hostName", hostName);
        sms.put("hostAddress", hostAddress);
        sms.put("reference", reference);
        // addressType and messageType must be non-null; name() sends the constant name, e.g.
        // dateReminder.
        sms.put("addressType", addressType.name());
        sms.put("addressId", addressId);
        sms.put("number", e164);
        sms.put("text", text);
        sms.put("messageType", messageType.name());
        // Past or zero send times are raised to the current time, so the gateway always receives a
        // present or future instant; Instant.toString writes ISO-8601 in UTC with a Z suffix.
        sms.put("sendTime", Instant.ofEpochMilli(Math.max(sendTime, System.currentTimeMillis())).toString());
        sms.put("flash", flash);
        return sms;
    }
}
