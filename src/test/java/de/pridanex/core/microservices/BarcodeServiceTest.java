package de.pridanex.core.microservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BarcodeServiceTest {

    @Test
    void gs1CheckDigits() {
        assertEquals(1, BarcodeService.checkDigit("400638133393"));
        assertEquals(4, BarcodeService.checkDigit("9638507"));
        assertTrue(BarcodeService.isValid("4006381333931"));
        assertFalse(BarcodeService.isValid("4006381333932"));
        assertFalse(BarcodeService.isValid("40063813339"));
    }
}
