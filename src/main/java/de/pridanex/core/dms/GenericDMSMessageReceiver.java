/*
 * Receives the night routine messages the DMS sends, chosen by request method, and records them
 * per company in one NRStatusContext. A start message sets the start time, resets the end time and
 * stores the permit flag; a log message appends text; an end message stores the end time and the
 * success flag. Every update and clearNRData share the instance monitor, and each handled message
 * marks the context dirty.
 */
package de.pridanex.core.dms;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Empfängt die Nachrichten, die das DMS an den Server sendet (Modul "dms"). Die Nachtroutine meldet
 * darüber Start, Protokoll und Ende je Firma.
 */
public class GenericDMSMessageReceiver implements GenericServlet {

	private static final Logger LOG = LoggerFactory.getLogger(GenericDMSMessageReceiver.class);

	private final NRStatusContext nrStatusContext = new NRStatusContext();

	public GenericDMSMessageReceiver(ServerContext serverContext, DMSEngine dmsEngine) {
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		JSONObject params = parameter.getRequestParameter();
		// A missing company number falls back to 0, the global entry.
		int firma = params.optInt("firma", 0);
		synchronized (this) {
			// The entry is created here, before the method is checked, so an unknown method still
			// leaves an entry for the company.
			NRStatusData status = nrStatusContext.getStatus(firma);
			switch (method) {
			case "nachtroutineStart":
				status.setStart(params.optLong("zeit", System.currentTimeMillis()));
				status.setEnd(0);
				status.setPermit(params.optBoolean("freigabe", false));
				break;
			case "nachtroutineLog":
				status.appendLog(params.optString("text"));
				break;
			case "nachtroutineEnde":
				status.setEnd(params.optLong("zeit", System.currentTimeMillis()));
				status.setSuccess(params.optBoolean("erfolg", false));
				break;
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
			}
			LOG.debug("Nachtroutine Firma {}: {}", firma, method);
			nrStatusContext.setDirty(true);
		}
		return GenericServletResponse.VOID;
	}

	public NRStatusContext getNRStatusContext() {
		return nrStatusContext;
	}

	/**
	 * Verwirft die gesammelten Daten der Nachtroutine
	 */
	public synchronized void clearNRData() {
		nrStatusContext.clear();
	}
}
