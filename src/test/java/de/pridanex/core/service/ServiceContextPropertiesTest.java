package de.pridanex.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.slf4j.event.Level;

class ServiceContextPropertiesTest {

	@Test
	void storedPropertiesAreRestored() {
		ServiceContextProperties properties = new ServiceContextProperties();
		properties.setEnabled(true);
		properties.setDebugging(true);
		properties.setLogLevel(Level.WARN);

		ServiceContextProperties restored = ServiceContextProperties.parseProperties(new JSONObject(properties.toJSON().toString()));

		assertTrue(restored.isEnabled());
		assertTrue(restored.isDebugging());
		assertEquals(Level.WARN, restored.getLogLevel());
	}

	@Test
	void missingValuesFallBackToDisabledAndInfo() {
		ServiceContextProperties restored = ServiceContextProperties.parseProperties(new JSONObject());

		assertFalse(restored.isEnabled());
		assertFalse(restored.isDebugging());
		assertEquals(Level.INFO, restored.getLogLevel());
	}

	@Test
	void unknownLogLevelIsRejected() {
		assertThrows(IllegalArgumentException.class,
				() -> ServiceContextProperties.parseProperties(new JSONObject().put("logLevel", "LOUD")));
	}
}
