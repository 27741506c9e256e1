/*
 * Handles input lines sent to the protocol name CORE. Each line is split at its first space into
 * an action and an optional reason. ping is answered at once; shutdown and reboot run as the
 * system user, and only for callers on a loopback address. The socket engine routes CORE lines
 * here only after registerServices has been called.
 */
package de.pridanex.core.utils;

import de.pridanex.api.comm.socket.ProtocolException;
import de.pridanex.api.comm.socket.ProtocolReturn;
import de.pridanex.api.comm.socket.SimpleLineProtocolHandler;
import de.pridanex.core.ServerContext;
import de.pridanex.shared.UserContext;
import de.pridanex.shared.security.User;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Zeilenprotokoll "CORE" des Servers: "ping", sowie "shutdown [Grund]" und "reboot [Grund]", die nur
 * von diesem Rechner aus angenommen werden.
 */
public class SimpleLineProtocols implements SimpleLineProtocolHandler {

	private final ServerContext serverContext;

	public SimpleLineProtocols(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public void registerServices() {
		serverContext.getSocketEngine().addSimpleLineProtocolHandler("CORE", this);
	}

	@Override
	public ProtocolReturn protocolHandle(SocketAddress remoteAddress, User user, String target, String input) throws ProtocolException {
		String trimmed = input.trim();
		int space = trimmed.indexOf(' ');
		String action = space < 0 ? trimmed : trimmed.substring(0, space);
		// E.g. " Shutdown  nightly restart " gives the action "Shutdown" and the reason "nightly
		// restart"; without a space the reason is null.
		String reason = space < 0 ? null : trimmed.substring(space + 1).trim();
		switch (action.toLowerCase()) {
			case "ping":
				return ProtocolReturn.OkReturn;
			case "shutdown":
			case "reboot":
				// Rejects any address that is not an IP socket address on a loopback interface.
				if (!(remoteAddress instanceof InetSocketAddress) || !((InetSocketAddress) remoteAddress).getAddress().isLoopbackAddress()) {
					return ProtocolReturn.ErrorReturn("'" + action + "' ist nur lokal erlaubt");
				}
				// Swaps the caller's user for SYSTEM during the call and restores it in finally,
				// even when shutdown or reboot throws.
				User previous = UserContext.GetUser();
				UserContext.SetUser(User.SYSTEM);
				try {
					if ("shutdown".equalsIgnoreCase(action)) {
						serverContext.shutdown(reason);
					} else {
						serverContext.reboot(reason);
					}
				} finally {
					UserContext.SetUser(previous);
				}
				return ProtocolReturn.OkReturn;
			default:
				// Unknown actions raise a protocol exception instead of returning an error value.
				throw new ProtocolException("Unbekannte Aktion: " + action);
		}
	}
}
