/*
 * Outgoing CXF interceptor that runs in the SETUP phase. It fetches a token from the given
 * requestor and writes it into the message's protocol headers as the Authorization value.
 */
package de.pridanex.core.service.manufacturer.ford;

import de.pridanex.core.auth.BearerTokenException;
import de.pridanex.core.auth.BearerTokenRequestor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Setzt vor jedem Versand den HTTP-Header "Authorization: Bearer ..." mit einem OAuth2-Token des
 * übergebenen Requestors.
 */
public class BearerTokenOutInterceptor extends AbstractPhaseInterceptor<Message> {

	private final BearerTokenRequestor bearerTokenRequestor;

	public BearerTokenOutInterceptor(BearerTokenRequestor bearerTokenRequestor) {
		super(Phase.SETUP);
		this.bearerTokenRequestor = bearerTokenRequestor;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		String token;
		try {
			// A token is requested for every message. A BearerTokenException is wrapped in a CXF
			// Fault, so the send fails.
			token = bearerTokenRequestor.requestBearerToken().getToken();
		} catch (BearerTokenException e) {
			throw new Fault(e);
		}

		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
		// A message may have no header map yet. The new map is stored in the message so the header
		// is actually sent.
		if (headers == null) {
			headers = new HashMap<>();
			message.put(Message.PROTOCOL_HEADERS, headers);
		}
		// put replaces any earlier Authorization values, so only this one Bearer value remains.
		headers.put("Authorization", Collections.singletonList("Bearer " + token));
	}
}
