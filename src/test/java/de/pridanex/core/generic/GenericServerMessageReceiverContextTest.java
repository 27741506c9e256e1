package de.pridanex.core.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GenericServerMessageReceiverContextTest {

	@Test
	void requestsGoToTheReceiverOfTheirModule() throws Exception {
		GenericServerMessageReceiverContext context = new GenericServerMessageReceiverContext(null);
		context.setGenericServerMessageReceiver("core", (method, parameter) -> new JSONMethodResponse().put("echo", method + ":" + parameter.getRequestParameter().getInt("x")));

		JSONObject response = context.fireGenericServerMessage(null, null, GenericRequest.build("core", "ping", new JSONObject().put("x", 7))).getResponse();
		assertEquals("ping:7", response.getString("echo"));

		context.removeGenericServerMessageReceiver("core");
		assertThrows(GenericException.class, () -> context.fireGenericServerMessage(null, null, GenericRequest.build("core", "ping", null)));
	}
}
