package de.pridanex.core.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.core.dms.SMSAddressType;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SMSEngineImplTest {

    @Test
    void requestCarriesNormalizedNumberAndSendTime() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000L;
        JSONObject request = SMSEngineImpl.buildRequest(1, "$wF", "host", "10.1.1.1", "SYSTEM", "Geburtstagsgrüße", 4711,
                SMSAddressType.CUSTOMER, "0171 1234567", "Alles Gute", MessageType.birthdayGreetings, later, false);
        assertEquals("+491711234567", request.getString("number"));
        assertEquals(java.time.Instant.ofEpochMilli(later).toString(), request.getString("sendTime"));
        assertEquals("birthdayGreetings", request.getString("messageType"));
    }

    @Test
    void unusableNumberOrEmptyTextIsRefused() {
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "keine Nummer", "Text", MessageType.dateReminder, 0L, false));
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "0171 1234567", " ", MessageType.dateReminder, 0L, false));
    }
}
