/*
 * Base for the Hyundai workshop-automation web services: it resolves the server context and DMS
 * proxy once at construction and gives subclasses shared helpers. A call typically maps the
 * caller's dealer ID to a company and manufacturer configuration, forwards data to the DMS through
 * cobolCall, and fills the response's transaction header and result message by reflection. The
 * reflection works on any generated response and object-factory pair that offer the expected
 * getter, setter and create methods. attachTraceHandler records each request, response and fault
 * message of a call as trace files in the database and, when debugging is on, in the DMS temp
 * directory.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.httpserver.AbstractService;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.XMLUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.service.manufacturer.hyundai.ConfigurationParameter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;

import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWAService extends AbstractService implements ConfigurationParameter {
    
    /**
     * Outcome categories for appendMessageHeaders, which maps them to result codes:
     * NOT_IMPLEMENTED to "-99", SUCCESS to "1", ORDER_CLOSED to "12", and ERROR or any other value
     * to "-1".
     */
    protected enum ErrorCode {
        NOT_IMPLEMENTED,
        ERROR,
        SUCCESS,
        ORDER_CLOSED
    }

    private static final Logger LOG = LoggerFactory.getLogger(AbstractWAService.class);

    /**
     * Upper-cased and added as a tag to every trace file stored by attachTraceHandler.
     */
    private String serviceName;
    protected WorkshopAutomation workshopAutomation;
    protected ServerContext serverContext;
    protected DMSProxy dmsProxy;

    /**
     * The context chain is walked once here, so the server context and DMS proxy must already be
     * available when a subclass is constructed.
     */
    public AbstractWAService(WorkshopAutomation context, String serviceName) {
        this.workshopAutomation = context;
        this.serviceName = serviceName;
        this.serverContext = context.getService().getServiceContext().getServerContext();
        this.dmsProxy = serverContext.getDmsEngine().getDmsProxy();
    }

    /**
     * Protokolliert alle HTTP Requests mit und die Antworten an bzw. von den WA Services
     * 
     * @param method
     */
    protected void attachTraceHandler(final String method, final int companyCode, final int processId, String description) {

        // Fetched when the handler is registered, not when it fires, so the header dump in the IN
        // branch always shows this request's headers.
        final HttpServletRequest servletRequest = getHttpServletRequest();

        // Registers a handler on the HTTP server engine that is called once per message chain
        // event; the lambda captures method, companyCode, processId and description from this
        // call.
        workshopAutomation.getService().getServiceContext().getServerContext().getHttpServerEngine().setWSLoggingHandler(evt -> {

            String prefix = null;
            Metadata.Direction direction = null;
            boolean isFault = false;
            StringBuilder content = new StringBuilder();
            String mediaType = "text/xml";

            // Only IN, OUT and OUT_FAULT produce a trace; any other chain returns without writing
            // anything.
            switch (evt.getChain()) {
            case IN:
                prefix = "request";
                direction = Metadata.Direction.Incoming;

                // With a servlet request, the headers are written before the message body, so the
                // stored file is no longer pure XML and its media type is switched to text/plain.
                if (servletRequest != null) {
                    final Enumeration<String> enu = servletRequest.getHeaderNames();

                    content.append("--- REQUEST HTTP-HEADER ---").append("\n");

                    while (enu.hasMoreElements()) {
                        final String headerName = enu.nextElement();
                        content.append(String.format("\t%s: \"%s\"", headerName, servletRequest.getHeader(headerName))).append("\n");
                    }

                    content.append("--- REQUEST HTTP-HEADER ---\n\n");
                    mediaType = "text/plain";
                }
                break;

            case OUT:
                prefix = "response";
                direction = Metadata.Direction.Outgoing;
                break;

            case OUT_FAULT:
                prefix = "fault";
                isFault = true;
                direction = Metadata.Direction.Outgoing;
                break;

            default:
                return;
            }

            content.append(evt.getLog());

            // The name stays ".xml" even for the text/plain variant; for example method "getOrder"
            // on an OUT event gives "getOrder_response.xml".
            String fileName = method + "_" + prefix + ".xml";

            // Trace files go to the file server of this service's ID, with the company code set
            // per file.
            final DatabaseFileServer fileServer = workshopAutomation.getService().getServiceContext().getServerContext().getDatabaseEngine().getFileServer(workshopAutomation.getService().getServiceId());

            final DatabaseFileBuilder databaseFileBuilder = fileServer.createDatabaseFileBuilder();
            final MetadataBuilder metadataBuilder = fileServer.createMetadataBuilder();
            try {
                metadataBuilder.setDirection(direction).isTraceFile().setErrorFile(isFault).setProcessId(processId).withDescription(description).setInterface(Interface.ID0429).setBrand(Brand.HYUNDAI)
                        .addTag(this.serviceName.toUpperCase());
                databaseFileBuilder.from(content.toString().getBytes(Charset.forName("UTF-8"))).setName(fileName).setMediaType(mediaType).setCompanyCode(companyCode)
                        .withMetadata(metadataBuilder.build()).build();
            } catch (final DatabaseFileException | RuntimeException e) {
                LOG.warn("Konnte für die Methode " + method + " keine Tracedaten in der Datenbank speichern", e);
            }

            //Optionaler Trace in den Logs, falls Debugging aktiv ist
            if (workshopAutomation.getService().isDebuggingEnabled()) {
                // The debug copy holds only evt.getLog(), without the HTTP header block added for
                // incoming requests.
                fileName = Utils.createDebugFilename("Hyundai-WA", Utils.toUpperCaseFirstLetter(method), Utils.toUpperCaseFirstLetter(prefix)) + ".xml";
                final File requestTrace = new File(serverContext.getDmsEngine().getDmsTmpPath(), fileName);
                try {
                    Utils.writeStringToFile(requestTrace, evt.getLog(), "UTF-8");
                    LOG.info("Tracelog nach '" + requestTrace.getAbsolutePath() + "' gespeichert");
                } catch (final IOException e) {
                    LOG.warn("Konnte für die Methode " + method + " keine Tracedaten in den Logs speichern", e);
                }
            }
        });
    }

    /**
     * Looks the DMS proxy up again through the server context instead of using the dmsProxy field;
     * CobolRuntimeException from the DMS is passed on to the caller.
     */
    protected String cobolCall(final String aktion, final int firma, final String data) throws CobolRuntimeException {
        return this.serverContext.getDmsEngine().getDmsProxy().hyundaiWorkshopAutomationCall(aktion, firma, data);
    }

    protected boolean auth(final String username, final String passwort) {
        if ("WA_USERNAME_PLACEHOLDER".equals(username) && "WA_PASSWORD_PLACEHOLDER".equals(passwort)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns null instead of throwing when no usable configuration exists, after logging the
     * reason to the caller's logger; a null dealerId throws NullPointerException at once.
     */
    protected WAConfiguration getConfigurationForDealerId(final String dealerId, final Logger logger) {
        Objects.requireNonNull(dealerId);

        try {
            for (CompanyConfiguration companyConfig : workshopAutomation.getService().getCompanyConfigurations()) {
                // The first company whose dealer ID matches, ignoring case, decides the result; if
                // that company has WA disabled, the search ends with null even when a later
                // company has the same dealer ID.
                if (dealerId.equalsIgnoreCase(companyConfig.getDealerId())) {
                    int firma = companyConfig.getFirma().getFirmenNr();

                    if (!companyConfig.isWaEnabled()) {
                        logger.error(String.format("Schnittstelle WAWeb für Firma %d nicht aktiviert", firma));
                        return null;
                    }

                    JSONArray herstellerArray = dmsProxy.getHersteller(firma);

                    for (int i = 0; i < herstellerArray.length(); i++) {
                        JSONObject searchedHersteller = herstellerArray.getJSONObject(i);
                        // Picks the first manufacturer entry whose non-null "interne-kennung"
                        // equals Hyundai's internal key; its "code" and "bereich-werkstatt" fields
                        // must be present, or the JSON getters throw.
                        if (!searchedHersteller.isNull("interne-kennung") && Brand.HYUNDAI.getInternalKey().equals(searchedHersteller.getString("interne-kennung"))) {
                            final WAConfiguration config = new WAConfiguration();
                            config.setFirma(firma);
                            config.setHerstellerCode(searchedHersteller.getString("code"));
                            config.setBereichStundensatz(searchedHersteller.getInt("bereich-werkstatt"));

                            return config;
                        }
                    }

                    //Firma für einen anderen Hersteller?
                    logger.error(String.format("Es konnten keine Einstellungen für den Hersteller %s im DMS für die Firma %d gefunden werden (die Interne Kennung %s wurde nirgends definiert)",
                            Brand.HYUNDAI.getName(), firma, Brand.HYUNDAI.getInternalKey()));
                    return null;
                }
            }
            logger.error(String.format("Die DealerID %s konnte in den aktivierten WAWeb-Einstellungen nicht gefunden werden", dealerId));
            return null;
        } catch (DMSRuntimeException | IOException e) {
            logger.error("Fehler bei der Zuordnung der DealerID zu den internen Einstellungen", e);
            return null;
        }
    }
    
    /**
     * Uses the exception's localized message both as the result message and as the DMS error text,
     * and its status code as the DMS code; for example status code 3 adds an error with code
     * "DMS_3".
     */
    protected void createResultMessage(final Object objectFactory, final Object response, final ErrorCode code, final CobolRuntimeException ex) {
        this.appendMessageHeaders(objectFactory, response, code, ex.getLocalizedMessage(), "" + ex.getStatusCode(), ex.getLocalizedMessage());
    }
    
    /**
     * Works through reflection, so the response needs getTransactionHeader, setTransactionHeader
     * and setResultMessage, and the factory needs createTransactionHeader and createResultMessage;
     * any missing method or failed invoke becomes a RuntimeException.
     */
    protected void appendMessageHeaders(final Object objectFactory, final Object response, ErrorCode code, String message, final String dmsCode, final String dmsMessage) {

        Method m = null;
        try {
            final Class<?> objectFactoryClass = objectFactory.getClass();

            m = response.getClass().getMethod("getTransactionHeader");
            Object transactionHeader = m.invoke(response);

            Class<?> transactionHeaderClass = null;

            // An existing transaction header is reused and only its DMS code and timestamp are
            // overwritten; otherwise a new one is created and attached.
            if (transactionHeader == null) {
                m = objectFactoryClass.getMethod("createTransactionHeader");
                transactionHeader = m.invoke(objectFactory);

                transactionHeaderClass = transactionHeader.getClass();
                // getMethod matches parameter types exactly, so the setter must declare the
                // header's runtime class as its parameter type; the same applies to
                // setResultMessage below.
                m = response.getClass().getMethod("setTransactionHeader", transactionHeaderClass);
                m.invoke(response, transactionHeader);
            }
            else {
                transactionHeaderClass = transactionHeader.getClass();
            }

            m = transactionHeaderClass.getMethod("setDMSCode", String.class);
            m.invoke(transactionHeader, "KFZ3000");

            m = transactionHeaderClass.getMethod("setTransactionDateTimeUTC", XMLGregorianCalendar.class);
            m.invoke(transactionHeader, XMLUtils.createXMLGregorianCalendar(new Date()));

            // A new result message is always created and set, replacing any result message the
            // response already had.
            m = objectFactoryClass.getMethod("createResultMessage");
            Object resultMessage = m.invoke(objectFactory);

            final Class<?> resultMessageClass = resultMessage.getClass();
            m = response.getClass().getMethod("setResultMessage", resultMessageClass);
            m.invoke(response, resultMessage);

            if (code == ErrorCode.NOT_IMPLEMENTED) {
                m = resultMessageClass.getMethod("setCode", String.class);
                m.invoke(resultMessage, "-99");

                m = resultMessageClass.getMethod("setMessage", String.class);
                m.invoke(resultMessage, "Funktion nicht implementiert");

                // For NOT_IMPLEMENTED the fixed text is used and the message, dmsCode and
                // dmsMessage arguments are ignored.
                addErrorReflection(objectFactory, resultMessage, "DMS_01", "Funktion nicht implementiert");

            }
            else {
                if (code == ErrorCode.SUCCESS) {
                    m = resultMessageClass.getMethod("setCode", String.class);
                    m.invoke(resultMessage, "1");
                }
                else if (code == ErrorCode.ORDER_CLOSED) {
                    m = resultMessageClass.getMethod("setCode", String.class);
                    m.invoke(resultMessage, "12");
                }
                else {
                    m = resultMessageClass.getMethod("setCode", String.class);
                    m.invoke(resultMessage, "-1");
                    
                    // Only the error branch substitutes a default text; SUCCESS and ORDER_CLOSED
                    // pass a null message through unchanged.
                    if (message == null) {
                        message = "Unbekannter Fehler";
                    }
                }

                m = resultMessageClass.getMethod("setMessage", String.class);
                m.invoke(resultMessage, message);

                // The DMS error entry is added for every non-NOT_IMPLEMENTED code when dmsCode is
                // present, including SUCCESS; for example dmsCode "500" becomes error code
                // "DMS_500".
                if (dmsCode != null) {
                    addErrorReflection(objectFactory, resultMessage, "DMS_" + dmsCode, dmsMessage);
                }
            }
        } catch (Exception e) {
            LOG.error("Fehler beim internen Aufbau der Fehlernachricht", e);
            throw new RuntimeException("Fehler bei der Erstellung der Fehlernachricht", e);
        }
    }
    
    /**
     * Returns defaultValue only for null; an empty string is returned as it is.
     */
    protected static String getStringOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Creates a fresh error array and sets it on the result message, so any earlier errors are
     * replaced and the list ends up with exactly this one entry.
     */
    private static void addErrorReflection(final Object objectFactory, final Object resultMessage, final String errorCode, final String errorMessage) throws NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method m;
        final Class<?> objectFactoryClass = objectFactory.getClass();
        final Class<?> resultMessageClass = resultMessage.getClass();
        m = objectFactoryClass.getMethod("createArrayOfError");
        Object arrayOfError = m.invoke(objectFactory);
        m = resultMessageClass.getMethod("setErrors", arrayOfError.getClass());
        m.invoke(resultMessage, arrayOfError);

        m = objectFactoryClass.getMethod("createError");
        Object error = m.invoke(objectFactory);
        m = error.getClass().getMethod("setCode", String.class);
        m.invoke(error, errorCode);
        m = error.getClass().getMethod("setMessage", String.class);
        m.invoke(error, errorMessage);

        m = arrayOfError.getClass().getMethod("getError");
        Object errorList = m.invoke(arrayOfError);
        // add is looked up with an Object parameter because generic list methods take Object after
        // erasure.
        m = errorList.getClass().getMethod("add", Object.class);
        m.invoke(errorList, error);
    }

}
