/*
 * Checks that SMSEngineImpl.buildRequest throws SMSException for a number with no usable digits
 * and for a text of a single space, with every other argument fixed.
 */
package de.pridanex.core.sms;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.core.dms.SMSAddressType;

import org.junit.jupiter.api.Test;

class SMSEngineImplTest {

    @Test
    void unusableNumberOrEmptyTextIsRefusedBeforeSending() {
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "keine Nummer", "Text", MessageType.dateReminder, 0L, false));
        // Same call with a plausible number, so only the blank text can cause the failure.
        assertThrows(SMSException.class, () -> SMSEngineImpl.buildRequest(1, "$wF", "h", "a", "u", "r", 1, SMSAddressType.CUSTOMER,
                "0171 1234567", " ", MessageType.dateReminder, 0L, false));
    }
}
