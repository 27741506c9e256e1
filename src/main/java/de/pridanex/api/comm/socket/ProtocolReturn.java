package de.pridanex.api.comm.socket;

/**
 * Ergebnis eines {@link SimpleLineProtocolHandler}: die Antwortzeile "+OK" oder "-ERR text".
 */
public final class ProtocolReturn {

	/**
	 * One shared instance, since every success answers with the same line.
	 */
	public static final ProtocolReturn OkReturn = new ProtocolReturn(true, null);

	private final boolean ok;
	private final String message;

	private ProtocolReturn(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
	}

	/**
	 * A null message yields the line "-ERR null".
	 */
	public static ProtocolReturn ErrorReturn(String message) {
		return new ProtocolReturn(false, message);
	}

	public String getMessage() {
		return message;
	}

	/** Die Antwortzeile an den Client */
	@Override
	public String toString() {
		return ok ? "+OK" : "-ERR " + message;
	}
}
