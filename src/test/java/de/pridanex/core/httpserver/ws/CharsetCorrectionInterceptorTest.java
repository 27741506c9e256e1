/*
 * Feeds CXF messages with a given Content-Type and body to CharsetCorrectionInterceptor and checks
 * which input stream it leaves on the message.
 */
package de.pridanex.core.httpserver.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.Test;

class CharsetCorrectionInterceptorTest {

	private static Message message(String contentType, InputStream body) {
		Message message = new MessageImpl();
		// Header lookup ignores case, as with HTTP headers, so the interceptor finds Content-Type
		// whatever spelling it asks for.
		Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.put("Content-Type", List.of(contentType));
		message.put(Message.PROTOCOL_HEADERS, headers);
		message.setContent(InputStream.class, body);
		return message;
	}

	@Test
	void ohneCharsetWirdMitDemKonfiguriertenCharsetGelesen() throws Exception {
		Message message = message("text/xml", new ByteArrayInputStream("<a>Größe</a>".getBytes(StandardCharsets.UTF_8)));

		new CharsetCorrectionInterceptor(StandardCharsets.UTF_8).handleMessage(message);

		// Without a charset, the body is read as the configured UTF-8 and handed on as ISO-8859-1.
		// "Größe" takes 7 bytes in UTF-8 and 5 afterwards, since ö and ß shrink from two bytes to
		// one.
		assertArrayEquals("<a>Größe</a>".getBytes(StandardCharsets.ISO_8859_1),
				message.getContent(InputStream.class).readAllBytes());
	}

	@Test
	void mitCharsetBleibtDerStromUnveraendert() {
		InputStream body = new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8));
		Message message = message("text/xml; charset=UTF-8", body);

		new CharsetCorrectionInterceptor(StandardCharsets.UTF_8).handleMessage(message);

		// With an explicit charset, the very same stream object stays on the message rather than a
		// copy.
		assertSame(body, message.getContent(InputStream.class));
	}
}
