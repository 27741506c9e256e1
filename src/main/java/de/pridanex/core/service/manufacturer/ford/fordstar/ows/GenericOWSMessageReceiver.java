/*
 * Dispatches generic requests by method name to the running OWS context. pushRepairOrder takes a
 * filename and the caller's login session and hands the file over under that employee's company
 * and id. getNextTransmission returns the next fire time of the regular cron job as epoch
 * milliseconds. Both methods need the OWS context; any other name fails with NO_SUCH_METHOD.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.api.client.LoginSession;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

import java.util.Date;

import org.json.JSONObject;

/**
 * Generische Anfragen "Ford::OWS": Übergabe eines Reparaturauftrags aus dem DMS-Tmp-Verzeichnis
 * ("pushRepairOrder", Parameter "filename") und Zeitpunkt des nächsten Versands
 * ("getNextTransmission").
 */
public class GenericOWSMessageReceiver implements GenericServlet {

	private final FordService fordService;

	public GenericOWSMessageReceiver(FordService fordService) {
		this.fordService = fordService;
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		OWSContext owsContext = fordService.getOwsContext();
		if (owsContext == null) {
			throw new GenericException("Die Schnittstelle OWS ist nicht gestartet");
		}

		switch (method) {
		case "pushRepairOrder": {
			JSONObject params = parameter.getRequestParameter();
			JSONUtils.requireParameterNonNull(params, "filename");
			LoginSession loginSession = parameter.getLoginSession();
			if (loginSession == null) {
				throw new GenericException("Keine LoginSession angegeben");
			}
			try {
				// Company and employee come from the login session, not from the request
				// parameters.
				owsContext.pushRepairOrder(loginSession.getMitarbeiter().getCompanyCode(), loginSession.getMitarbeiter().getId(),
						params.getString("filename"));
			} catch (OWSException e) {
				// The OWS message is added to the generic error text, so the caller sees why the
				// handover failed.
				throw new GenericException("Fehler bei der Übergabe des Reparaturauftrags: " + e.getLocalizedMessage(), e);
			}
			return GenericServletResponse.VOID;
		}
		case "getNextTransmission": {
			Date next;
			try {
				// A NullPointerException from the context is reported as "not active" instead of
				// being passed up.
				next = owsContext.getRegularlyCronNextFireTime();
			} catch (NullPointerException e) {
				throw new GenericException("Die Schnittstelle OWS ist nicht aktiv");
			}
			// With no next fire time, put with null removes the key, so the response is an empty
			// object {}.
			return new JSONMethodResponse(new JSONObject().put("nextTransmission", next == null ? null : next.getTime()));
		}
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
		}
	}
}
