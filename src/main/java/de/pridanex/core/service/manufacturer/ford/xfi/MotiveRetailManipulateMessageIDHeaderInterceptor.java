/*
 * Works around a faulty WS-Addressing RelatesTo header in the SOAP response. On the way out, the
 * interceptor stores the request's MessageID in the exchange. On the way back in, it writes that
 * ID into the RelatesTo header before addressing headers are evaluated. Both directions share only
 * the exchange property, so the outbound pass must have run on the same exchange first.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.JAXWSAConstants;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.w3c.dom.Element;

/**
 * MotiveRetail sendet in der Antwort einen falschen WS-Addressing-Header "RelatesTo". Ausgehend
 * merkt sich der Interceptor die MessageID der Anfrage, eingehend setzt er sie als RelatesTo ein,
 * bevor die Addressing-Header ausgewertet werden.
 */
public class MotiveRetailManipulateMessageIDHeaderInterceptor extends AbstractSoapInterceptor {

	/**
	 * Exchange key prefixed with the class name so it cannot collide with other properties stored
	 * on the exchange.
	 */
	private static final String OUTBOUND_MESSAGE_ID = MotiveRetailManipulateMessageIDHeaderInterceptor.class.getName() + ".messageId";

	public MotiveRetailManipulateMessageIDHeaderInterceptor() {
		// PRE_PROTOCOL together with addBefore on MAPCodec puts this ahead of the WS-Addressing
		// decoder, so the corrected RelatesTo is what gets matched against the request.
		super(Phase.PRE_PROTOCOL);
		addBefore(MAPCodec.class.getName());
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		// Outbound only records the ID; a message without addressing properties, MessageID or
		// exchange is left alone and no ID is stored.
		if (MessageUtils.isOutbound(message)) {
			AddressingProperties maps = (AddressingProperties) message.get(JAXWSAConstants.ADDRESSING_PROPERTIES_OUTBOUND);
			if (maps != null && maps.getMessageID() != null && message.getExchange() != null) {
				message.getExchange().put(OUTBOUND_MESSAGE_ID, maps.getMessageID().getValue());
			}
			return;
		}

		// Without a stored ID, as for a reply on an exchange whose request carried none, inbound
		// headers stay untouched.
		String messageId = message.getExchange() != null ? (String) message.getExchange().get(OUTBOUND_MESSAGE_ID) : null;
		if (messageId == null) {
			return;
		}
		for (Header header : message.getHeaders()) {
			// Matches on the local name only, so a RelatesTo header in any namespace is
			// overwritten, and only if its content is a DOM element.
			if ("RelatesTo".equals(header.getName().getLocalPart()) && header.getObject() instanceof Element element) {
				element.setTextContent(messageId);
			}
		}
	}
}
