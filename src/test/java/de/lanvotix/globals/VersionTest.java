package de.lanvotix.globals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void parsesAndComparesNumerically() {
		Version v = Version.parseString("7.33.0");

		assertEquals(new Version(7, 33, 0), v);
		assertEquals("7.33.0", v.toString());
		assertTrue(v.isNewer(new Version(7, 9, 12)));
		assertTrue(Version.parseString("12.2").isOlder(Version.parseString("12.2.1")));
		assertTrue(new Version(7, 26, 0).compareTo(v) < 0);
	}

	@Test
	void buildTakesPartInTheComparison() {
		Version a = new Version(7, 33, 0);
		Version b = new Version(a);
		b.setBuild(5);

		assertTrue(b.isNewer(a));
	}

	@Test
	void rejectsMalformedVersions() {
		assertThrows(VersionFormatException.class, () -> Version.parseString("7.x.0"));
		assertThrows(VersionFormatException.class, () -> Version.parseString("1.2.3.4.5"));
		assertThrows(VersionFormatException.class, () -> Version.parseString(null));
	}
}
