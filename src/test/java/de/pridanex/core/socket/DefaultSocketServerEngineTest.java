/*
 * Feeds single lines to DefaultSocketServerEngine.processLine and checks the answer text: the
 * first word picks the handler registered for that target, the rest goes to it as input, and the
 * handler's result or ProtocolException becomes a "+OK" or "-ERR <message>" line.
 */
package de.pridanex.core.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.pridanex.api.comm.socket.ProtocolException;
import de.pridanex.api.comm.socket.ProtocolReturn;
import de.pridanex.core.generic.GenericServerMessageReceiverContext;
import de.pridanex.core.generic.JSONMethodResponse;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class DefaultSocketServerEngineTest {

	private final InetSocketAddress remote = new InetSocketAddress("127.0.0.1", 40000);

	@Test
	void linesGoToTheHandlerOfTheirTarget() throws Exception {
		DefaultSocketServerEngine engine = new DefaultSocketServerEngine(null);
		engine.addSimpleLineProtocolHandler("SEAT::Autopart", (address, user, target, input) -> {
			if ("send -firma 1".equals(input)) {
				return ProtocolReturn.OkReturn;
			}
			throw new ProtocolException("Unbekannt: " + input);
		});

		// The target is matched ignoring case: "seat::autopart" reaches the handler registered as
		// "SEAT::Autopart".
		assertEquals("+OK", engine.processLine(remote, "seat::autopart send -firma 1"));
		assertEquals("-ERR Unbekannt: import", engine.processLine(remote, "SEAT::Autopart import"));
		// An unregistered target is named in the error as written in the line.
		assertEquals("-ERR Unbekanntes Protokoll: JSONGENERIC", engine.processLine(remote, "JSONGENERIC {}"));

		engine.removeSimpleLineProtocolHandler("SEAT::Autopart");
		assertEquals("-ERR Unbekanntes Protokoll: SEAT::Autopart", engine.processLine(remote, "SEAT::Autopart send"));
	}

	@Test
	void jsonGenericLinesAnswerWithTheGenericResponse() {
		DefaultSocketServerEngine engine = new DefaultSocketServerEngine(null);
		// The generic context serves as a line handler too; its answer is the JSON object itself,
		// wrapping the receiver's result in "response" and failures in "error".
		GenericServerMessageReceiverContext generic = new GenericServerMessageReceiverContext(null);
		generic.setGenericServerMessageReceiver("core", (method, parameter) -> new JSONMethodResponse().put("method", method));
		engine.addSimpleLineProtocolHandler("JSONGENERIC", generic);

		assertEquals("{\"response\":{\"method\":\"ping\"}}", engine.processLine(remote, "JSONGENERIC {\"service\":\"core\",\"method\":\"ping\"}"));
		assertEquals("{\"error\":{\"message\":\"Unbekanntes Modul: dms\"}}", engine.processLine(remote, "JSONGENERIC {\"service\":\"dms\",\"method\":\"x\"}"));
	}
}
