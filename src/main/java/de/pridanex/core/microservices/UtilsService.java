/*
 * Answers two utility requests through the generic message interface: the current server time and
 * a phone number check based on libphonenumber. The constructor takes the server context but keeps
 * nothing, so each request depends on its parameters only.
 */
package de.pridanex.core.microservices;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GlobalServiceNames;
import de.lanvotix.generic.GenericServletResponse;

import java.time.ZonedDateTime;

import org.json.JSONObject;

/**
 * Modul "Core::Utils": Serverzeit ("getServerTime") und Prüfung von Rufnummern
 * ("checkPhoneNumber", Vorgabe-Region Deutschland).
 */
public class UtilsService implements Microservice {

    public UtilsService(ServerContext serverContext) {
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CoreUtils;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        JSONMethodResponse response = new JSONMethodResponse();
        switch (method) {
            case "getServerTime":
                // time is epoch milliseconds, and zone is the ID of the JVM's default time zone.
                ZonedDateTime now = ZonedDateTime.now();
                response.put("time", now.toInstant().toEpochMilli());
                response.put("zone", now.getZone().getId());
                return response;
            case "checkPhoneNumber":
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                try {
                    // region defaults to DE for numbers without a leading +; a missing "number"
                    // makes getString throw JSONException, which is not caught here.
                    PhoneNumber number = util.parse(params.getString("number"), params.optString("region", "DE"));
                    response.put("valid", util.isValidNumber(number));
                    // Example: "030 1234567" with region DE formats as "+49301234567". e164 and
                    // type are filled in even when valid is false.
                    response.put("e164", util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
                    response.put("type", util.getNumberType(number).name());
                } catch (NumberParseException e) {
                    // Input that cannot be parsed does not fail the request; the reply has
                    // valid=false and the parser's message.
                    response.put("valid", false);
                    response.put("error", e.getLocalizedMessage());
                }
                return response;
            default:
                throw new GenericException("Unbekannte Methode: " + method);
        }
    }
}
