/*
 * Sends generic requests to the "Core::Barcode" module through the ServerContext's receiver and
 * checks GS1 check-digit computation, validation and rejection of non-digit input.
 */
package de.pridanex.core.microservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Das Modul "Core::Barcode", wie der Server es beim Start einrichtet und eine generische Anfrage es erreicht
 */
class BarcodeServiceTest {

    private static JSONObject call(String method, String code) throws GenericException {
        ServerContext context = ServerContext.getSingleInstance();
        // The service is installed again on every call, before the request is fired.
        BarcodeService.installGenericService(context);
        return context.getGenericMessageReceiverContext()
                .fireGenericServerMessage(null, null, GenericRequest.build("Core::Barcode", method, new JSONObject().put("code", code))).getResponse();
    }

    @Test
    void gs1CheckDigits() throws Exception {
        // Weights 3 and 1 alternate from the rightmost digit: 3·3+9+3·3+3+3·3+1+8·3+3+6·3+0+0+4 =
        // 89, so the check digit is 1 and is appended to the code.
        assertEquals("4006381333931", call("checkDigit", "400638133393").getString("code"));
        // 7·3+0+5·3+8+3·3+6+9·3 = 86, check digit 4; this method returns the digit alone under
        // checkDigit.
        assertEquals(4, call("checkDigit", "9638507").getInt("checkDigit"));
        assertTrue(call("validate", "4006381333931").getBoolean("valid"));
        assertFalse(call("validate", "4006381333932").getBoolean("valid"));
        // Its last digit fits the GS1 sum of the ten before it (71, check digit 9), so the
        // expected false cannot come from the check digit.
        assertFalse(call("validate", "40063813339").getBoolean("valid"));
        assertThrows(GenericException.class, () -> call("checkDigit", "40063813339a"));
    }
}
