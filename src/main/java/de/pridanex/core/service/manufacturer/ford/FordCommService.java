/*
 * Client communication service that offers one method, which hands a repair order to the owning
 * service's OWS context. processMessage checks the method number and requires a running OWS
 * context. It then decodes the message bytes as UTF-8 JSON and passes company code, employee ID
 * and file name to pushRepairOrder. It answers with a UTF-8 JSON object whose result is 0. Every
 * failure reaches the caller as a ServiceException with ERROR_UNKNOWN.
 */
package de.pridanex.core.service.manufacturer.ford;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSException;
import de.bravania.shared.service.manufacturer.ford.FordCommServiceStatics;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kommunikationsdienst für die Clients: nimmt Reparaturaufträge für OWS entgegen. Die Anfrage ist
 * ein JSON-Objekt mit "companyCode", "employeeId" und "fileName" (relativ zum DMS-Tmp-Verzeichnis),
 * die Antwort ein JSON-Objekt mit "result" (0 = angenommen).
 */
public class FordCommService implements Service, FordCommServiceStatics {

	private static final Logger LOG = LoggerFactory.getLogger(FordCommService.class);

	/**
	 * Owning service. Its OWS context is fetched on every message, so a context started or stopped
	 * later is seen.
	 */
	private final FordService fordService;

	public FordCommService(FordService fordService) {
		this.fordService = fordService;
	}

	@Override
	public ServiceMethod[] getServiceMethods() {
		// Only one method is offered, and its number must match the check in processMessage.
		return new ServiceMethod[] { new ServiceMethod(Method_OWSProcessRepairOrderRequest, "OWSProcessRepairOrderRequest",
				"Übergabe eines Reparaturauftrags an OWS") };
	}

	@Override
	public String getServiceName() {
		return Service_Name;
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
		if (targetMethod != Method_OWSProcessRepairOrderRequest) {
			throw new ServiceException(ERROR_UNKNOWN, "Unbekannte Methode: " + targetMethod);
		}

		OWSContext owsContext = fordService.getOwsContext();
		// A null context means the interface is not running, so the request is refused before its
		// data is read.
		if (owsContext == null) {
			throw new ServiceException(ERROR_UNKNOWN, "Die Schnittstelle OWS ist nicht gestartet");
		}

		try {
			JSONObject request = new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
			// Invalid JSON, a missing key or a value that cannot be converted raises a
			// JSONException, which is caught below.
			owsContext.pushRepairOrder(request.getInt("companyCode"), request.getInt("employeeId"), request.getString("fileName"));
		} catch (JSONException e) {
			throw new ServiceException(ERROR_UNKNOWN, "Fehlerhafte Anfrage: " + e.getLocalizedMessage());
		} catch (OWSException e) {
			LOG.error("Fehler bei der Übergabe des Reparaturauftrags an OWS", e);
			// OWS errors are logged with their stack trace. JSON errors only go back to the
			// client.
			throw new ServiceException(ERROR_UNKNOWN, e.getLocalizedMessage());
		}

		// Reached only after a successful push. The reply bytes read {"result":0}.
		return new JSONObject().put("result", 0).toString().getBytes(StandardCharsets.UTF_8);
	}
}
