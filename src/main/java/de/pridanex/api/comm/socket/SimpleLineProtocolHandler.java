package de.pridanex.api.comm.socket;

import de.pridanex.shared.security.User;

import java.net.SocketAddress;

/**
 * Bearbeitet eine Zeile "SCHLÜSSEL eingabe" des Zeilenprotokolls der {@link SocketEngine} und liefert
 * die Antwortzeile.
 */
public interface SimpleLineProtocolHandler {

	/**
	 * @param remoteAddress Gegenstelle
	 * @param user          Benutzer der Verbindung
	 * @param target        Schlüssel, unter dem der Handler angemeldet ist
	 * @param input         Rest der Zeile
	 */
	ProtocolReturn protocolHandle(SocketAddress remoteAddress, User user, String target, String input) throws ProtocolException;
}
