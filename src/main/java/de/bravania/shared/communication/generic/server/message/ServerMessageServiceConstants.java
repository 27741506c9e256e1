package de.bravania.shared.communication.generic.server.message;

/**
 * Methoden des generischen Nachrichtendienstes "message" auf dem Server
 */
public interface ServerMessageServiceConstants {

	String METHOD_REGISTER = "register";
	String METHOD_SENDMESSAGE = "sendMessage";
	String METHOD_SENDGLOBALMESSAGE = "sendGlobalMessage";
	String METHOD_SETPRESENCESTATE = "setPresenceState";
	String METHOD_GETHISTORY = "getHistory";
	String METHOD_GETMESSAGELOG = "getMessageLog";
	String METHOD_DISCONNECT = "disconnect";
}
