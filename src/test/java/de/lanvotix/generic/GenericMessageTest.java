package de.lanvotix.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import de.lanvotix.ErrorCode;

class GenericMessageTest {

	@Test
	void requestAndResponseSurviveTheirJsonForm() throws GenericException {
		GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten").put("firma", 2);

		GenericRequest parsed = GenericRequest.parseFrom(request.toString());

		assertEquals("Grundeinstellung::Firma", parsed.getService());
		assertEquals("getGemeinsameDaten", parsed.getMethod());
		assertEquals(2, parsed.getParams().getInt("firma"));

		GenericResponse response = new GenericResponse(new JSONObject().put("verweisAufFirma", 0));
		assertEquals(0, GenericResponse.parseFrom(response.toString()).getResponse().getInt("verweisAufFirma"));
	}

	@Test
	void responseWithErrorIsThrownWithItsCode() {
		String answer = new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId").toJSON().toString();

		GenericException e = assertThrows(GenericException.class, () -> GenericResponse.parseFrom(answer));

		assertEquals(ErrorCode.PARAMETER_MISSING, e.getErrorCode());
		assertEquals("serviceId", e.getMessage());
	}

	@Test
	void statusAndUnknownCodesKeepTheirCode() {
		GenericException status = GenericException.fromJSON(new GenericException(400, "Missing request").toJSON());
		assertEquals("400", status.getErrorCode().getCode());

		GenericException plain = GenericException.fromJSON(new GenericException("Falsche Parameter").toJSON());
		assertNull(plain.getErrorCode());
		assertEquals("Falsche Parameter", plain.getMessage());
	}

	@Test
	void brokenRequestsAreRejected() {
		assertThrows(GenericException.class, () -> GenericRequest.parseFrom("{\"service\":\"core\"}"));
		assertThrows(GenericException.class, () -> GenericResponse.parseFrom("kein json"));
	}
}
