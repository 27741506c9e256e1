/*
 * Serves GS1 check digits through the generic message interface. Both methods read the "code"
 * parameter, which is empty if missing, and answer with JSON computed by checkDigit and isValid.
 */
package de.pridanex.core.microservices;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GlobalServiceNames;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Modul "Core::Barcode": Prüfziffern von EAN/GTIN-Codes (EAN-8, UPC-A, EAN-13, GTIN-14).
 * "checkDigit" berechnet die Prüfziffer zu den Ziffern ohne Prüfziffer, "validate" prüft einen
 * vollständigen Code.
 */
public class BarcodeService implements Microservice {

    public static void installGenericService(ServerContext serverContext) {
        BarcodeService service = new BarcodeService();
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(service.getModuleName(), service);
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CoreBarcodeService;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        String code = parameter.getRequestParameter().optString("code", "");
        JSONMethodResponse response = new JSONMethodResponse();
        switch (method) {
            case "checkDigit":
                // 7 or 11 to 13 digits are the bodies of EAN-8, UPC-A, EAN-13 and GTIN-14; any
                // other input, including an empty code, is rejected.
                if (!code.matches("\\d{7}|\\d{11,13}")) {
                    throw new GenericException("Ungültige Ziffernfolge für EAN/GTIN: " + code);
                }
                response.put("checkDigit", checkDigit(code));
                response.put("code", code + checkDigit(code));
                return response;
            case "validate":
                response.put("valid", isValid(code));
                return response;
            default:
                throw new GenericException("Unbekannte Methode: " + method);
        }
    }

    /**
     * Prüfziffer nach GS1: von rechts abwechselnd mit 3 und 1 gewichtet, Ergänzung auf volle Zehn.
     */
    static int checkDigit(String digits) {
        // Example for 1234567: from the right 7*3+6+5*3+4+3*3+2+1*3 = 60. Then 10 - 60 % 10 is 10,
        // and the outer % 10 turns it into check digit 0. Non-digit characters are not checked
        // here.
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            sum += (i % 2 == 0) ? digit * 3 : digit;
        }
        return (10 - sum % 10) % 10;
    }

    static boolean isValid(String code) {
        if (!code.matches("\\d{8}|\\d{12,14}")) {
            return false;
        }
        // A wrong length or a non-digit makes the code invalid without computing anything;
        // otherwise the check digit of the body must equal the last digit.
        return checkDigit(code.substring(0, code.length() - 1)) == code.charAt(code.length() - 1) - '0';
    }
}
