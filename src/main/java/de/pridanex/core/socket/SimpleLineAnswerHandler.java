package de.pridanex.core.socket;

import de.pridanex.api.comm.socket.SimpleLineProtocolHandler;
import de.pridanex.shared.security.User;

import java.net.SocketAddress;

/**
 * Zeilenprotokoll, dessen Antwortzeile Daten trägt (z.B. JSON) und vom Handler selbst gebildet wird;
 * der {@link DefaultSocketServerEngine} sendet sie anstelle der {@link de.pridanex.api.comm.socket.ProtocolReturn}.
 */
public interface SimpleLineAnswerHandler extends SimpleLineProtocolHandler {

	/**
	 * The returned string is sent as the whole reply line. Only runtime exceptions map to an error
	 * line.
	 */
	String answer(SocketAddress remoteAddress, User user, String target, String input);
}
