package de.pridanex.core.service.manufacturer.ford.xfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class XFIDataTest {

	@Test
	void satzartIsTheFieldBeforeTheFirstSeparator() {
		assertEquals("VIN", AbstractDataSet.getSatzart("VIN|WF0XXXGCDX1234567"));
		assertEquals("HEADERCUST", AbstractDataSet.getSatzart("HEADERCUST"));
		assertNull(AbstractDataSet.getSatzart(null));
	}
}
