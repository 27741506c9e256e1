package de.pridanex.api.comm.endpoint.message;

/**
 * Ein empfangener Aufruf: Kopf (Service, Methode, Sendezeitpunkt der Gegenstelle) und Nutzdaten.
 */
public class InflowMessage {

	/**
	 * Filled from the frame: service name, method id and the sender's clock at sending.
	 */
	public static class Header {
		private final String serviceName;
		private final short methodId;
		private final long timestamp;

		public Header(String serviceName, short methodId, long timestamp) {
			this.serviceName = serviceName;
			this.methodId = methodId;
			this.timestamp = timestamp;
		}

		public String getServiceName() {
			return serviceName;
		}

		public short getMethodId() {
			return methodId;
		}

		/** Uhrzeit der Gegenstelle beim Senden (ms seit 1970) */
		public long getTimestamp() {
			return timestamp;
		}
	}

	private final Header header;
	private final byte[] data;
	/**
	 * Local clock at receipt. Received 1040 minus header timestamp 1000 gives 40 ms, which is
	 * transit time plus any clock offset between the two sides.
	 */
	private final long receivedTimestamp;

	public InflowMessage(Header header, byte[] data, long receivedTimestamp) {
		this.header = header;
		// Null when the sender passed null data.
		this.data = data;
		this.receivedTimestamp = receivedTimestamp;
	}

	public Header getHeader() {
		return header;
	}

	public byte[] getData() {
		return data;
	}

	/** Lokale Uhrzeit beim Empfang (ms seit 1970) */
	public long getReceivedTimestamp() {
		return receivedTimestamp;
	}
}
