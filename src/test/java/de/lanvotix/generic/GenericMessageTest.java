/*
 * Checks that GenericResponse.parseFrom raises the error carried in an answer as a
 * GenericException with the same code and message. It also checks that malformed requests and
 * non-JSON answers are rejected.
 */
package de.lanvotix.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.lanvotix.ErrorCode;

class GenericMessageTest {

	@Test
	void responseWithErrorIsThrownWithItsCode() {
		String answer = new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId").toJSON().toString();

		GenericException e = assertThrows(GenericException.class, () -> GenericResponse.parseFrom(answer));

		assertEquals(ErrorCode.PARAMETER_MISSING, e.getErrorCode());
		assertEquals("serviceId", e.getMessage());
	}

	@Test
	void brokenRequestsAreRejected() {
		// A request holding only a service field must be rejected.
		assertThrows(GenericException.class, () -> GenericRequest.parseFrom("{\"service\":\"core\"}"));
		assertThrows(GenericException.class, () -> GenericResponse.parseFrom("kein json"));
	}
}
