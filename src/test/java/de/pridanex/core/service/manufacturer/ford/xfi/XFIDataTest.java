package de.pridanex.core.service.manufacturer.ford.xfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import de.pridanex.core.service.manufacturer.ford.XMLUtils;

class XFIDataTest {

	@Test
	void satzartIsTheFieldBeforeTheFirstSeparator() {
		assertEquals("VIN", AbstractDataSet.getSatzart("VIN|WF0XXXGCDX1234567"));
		assertEquals("HEADERCUST", AbstractDataSet.getSatzart("HEADERCUST"));
		assertNull(AbstractDataSet.getSatzart(null));
	}

	@Test
	void salesDateIsSentWithoutTime() {
		assertEquals("2024-03-01", XMLUtils.createXMLGregorianCalendar(LocalDate.of(2024, 3, 1), false, false).toXMLFormat());
	}
}
