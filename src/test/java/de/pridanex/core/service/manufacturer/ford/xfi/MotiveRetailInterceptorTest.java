/*
 * Runs a JDK HttpServer on a free local port that answers every call on /xfi with a SOAP envelope
 * whose WS-Addressing RelatesTo carries an unrelated id. The test calls that server through a CXF
 * client of XFITransportPort with WS-Addressing on and the MotiveRetail interceptors added. The
 * call must finish without an exception, and the captured request must be pretty printed.
 * startServer runs before each test and stopServer after it, so every test gets a fresh server and
 * port.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.soap.SOAPBinding;

/**
 * MotiveRetail beantwortet Anfragen mit einem falschen RelatesTo-Header; mit den Interceptoren
 * wird die Antwort trotzdem angenommen.
 */
class MotiveRetailInterceptorTest {

	private HttpServer server;
	/**
	 * The request is written on the server's handler thread and read by the test thread after the
	 * call returns, so it is volatile to make the write visible.
	 */
	private volatile String request;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the test reads it back through getAddress to
		// build the endpoint URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xfi", exchange -> {
			request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] response = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
					+ "<wsa:RelatesTo xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">urn:uuid:falsch</wsa:RelatesTo></soap:Header>"
					+ "<soap:Body><ProcessMessageResponse xmlns=\"" + XFITransportPort.NS + "\"/></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml");
			// The exact byte length is declared up front, so the body is sent with a fixed length
			// rather than chunked.
			exchange.sendResponseHeaders(200, response.length);
			exchange.getResponseBody().write(response);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void answerWithWrongRelatesToIsAccepted() throws Exception {
		QName portName = new QName(XFITransportPort.NS, "StarTransport");
		Service service = Service.create(new QName(XFITransportPort.NS, "TestWebService"));
		service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, "http://127.0.0.1:" + server.getAddress().getPort() + "/xfi");
		XFITransportPort port = service.getPort(portName, XFITransportPort.class, new WSAddressingFeature());
		Client client = ClientProxy.getClient(port);
		// The same interceptor instance goes into both the incoming and the outgoing chain of this
		// client.
		MotiveRetailManipulateMessageIDHeaderInterceptor interceptor = new MotiveRetailManipulateMessageIDHeaderInterceptor();
		client.getInInterceptors().add(interceptor);
		client.getOutInterceptors().add(interceptor);
		// With 3 the request is expected to be indented by three spaces, which the last assertion
		// checks as a newline plus three blanks before soap:Header.
		client.getOutInterceptors().add(new MotiveRetailPrettyPrintingOutInterceptor(3));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().newDocument();
		// One empty, namespace-aware STAR element wrapped in Content is enough payload to make the
		// client send a request body.
		document.appendChild(document.createElementNS("http://www.starstandard.org/STAR/5", "ProcessCustomerInformation"));
		XFITransportPort.ProcessMessage message = new XFITransportPort.ProcessMessage();
		XFITransportPort.Content content = new XFITransportPort.Content();
		content.any.add(document.getDocumentElement());
		message.payload.content.add(content);

		assertDoesNotThrow(() -> port.processMessage(message));
		assertTrue(request.contains("\n   <soap:Header>"), request);
	}
}
