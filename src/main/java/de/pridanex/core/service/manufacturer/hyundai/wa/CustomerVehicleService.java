/*
 * Answers the GetCustomerVehicles web operation in a fixed order. It checks the credentials, then
 * that the DealerID is enabled, then that at least one search term is given. It then hands VIN,
 * plate, customer name and the dealer's manufacturer code to the DMS action GETCUSTVEH as one
 * '|'-joined string. The DMS answers with a file name; a relative name is resolved against the DMS
 * temp directory, and CustomerVehicleBean parses the file into the response list. Validation, DMS
 * and parse failures come back as a result message in the response instead of an exception, and
 * the result file is deleted afterwards.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.CustomerVehicleBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.GetCustomerVehiclesResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.ObjectFactory;
import de.lanvotix.cobol.CobolUtils;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WA-Web-Service der Kunden-/Fahrzeugabfrage: sucht im DMS die Kunden mit ihren Fahrzeugen zu
 * Fahrgestellnummer, Kennzeichen oder Kundenname. Das DMS erhält die Suchbegriffe und den
 * Hyundai-Herstellercode durch '|' getrennt und antwortet mit dem Namen einer Datei, die je Zeile
 * einen Kunden mit Fahrzeug enthält.
 */
@WebService(serviceName = "CustomerVehicleService", targetNamespace = "http://wa.hyundai.manufacturer.service.core.pridanex.de/")
public class CustomerVehicleService extends AbstractWAService {

	private static final Logger LOG = LoggerFactory.getLogger(CustomerVehicleService.class);

	/**
	 * Action name passed to cobolCall; package-visible.
	 */
	static final String DMS_ACTION = "GETCUSTVEH";

	/**
	 * Builds the response and its headers. Its methods only create new objects, so one instance
	 * serves all calls.
	 */
	private final ObjectFactory objectFactory = new ObjectFactory();

	public CustomerVehicleService(WorkshopAutomation context) {
		super(context, "CustomerVehicle");
	}

	@WebMethod(operationName = "GetCustomerVehicles")
	@WebResult(name = "GetCustomerVehiclesResult")
	public GetCustomerVehiclesResponse getCustomerVehicles(@WebParam(name = "UserName") String userName, @WebParam(name = "Password") String password,
			@WebParam(name = "DealerID") String dealerId, @WebParam(name = "VIN") String vin, @WebParam(name = "LicensePlate") String licensePlate,
			@WebParam(name = "CustomerName") String customerName) {
		GetCustomerVehiclesResponse response = objectFactory.createGetCustomerVehiclesResponse();

		// Credentials are checked first, so an invalid login gets the same answer whatever
		// DealerID or search terms were sent.
		if (!auth(userName, password)) {
			appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Benutzername oder Passwort ungültig", null, null);
			return response;
		}
		// A null DealerID skips the lookup and ends in the same not-enabled error as an unknown
		// one.
		WAConfiguration config = dealerId == null ? null : getConfigurationForDealerId(dealerId, LOG);
		if (config == null) {
			appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Die DealerID " + dealerId + " ist nicht freigeschaltet", null, null);
			return response;
		}
		// Only null counts as missing. An empty string passes this check and is sent as an empty
		// field.
		if (vin == null && licensePlate == null && customerName == null) {
			appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Es wurde kein Suchbegriff angegeben", null, null);
			return response;
		}

		attachTraceHandler("getCustomerVehicles", config.getFirma(), 0, "WA Kunden-/Fahrzeugabfrage");
		// Always four fields; missing terms become empty fields so the positions stay fixed.
		// Example: vin "ABC123", no plate, name "Meier" and code "X1" give "ABC123||Meier|X1".
		String data = String.join("|", getStringOrDefault(vin, ""), getStringOrDefault(licensePlate, ""), getStringOrDefault(customerName, ""),
				config.getHerstellerCode());
		File resultFile = null;
		try {
			// trim removes padding around the file name returned by the DMS; if cobolCall throws,
			// resultFile stays null and nothing is deleted later.
			resultFile = new File(cobolCall(DMS_ACTION, config.getFirma(), data).trim());
			if (!resultFile.isAbsolute()) {
				resultFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), resultFile.getPath());
			}
			response.getCustomerVehicle().addAll(CustomerVehicleBean.parse(resultFile));
			// Zero entries is still reported as a success, with the count in the message.
			appendMessageHeaders(objectFactory, response, ErrorCode.SUCCESS, response.getCustomerVehicle().size() + " Datensätze gefunden", null, null);
		} catch (CobolRuntimeException e) {
			LOG.error("Fehler bei der Kunden-/Fahrzeugabfrage im DMS", e);
			// Errors raised by the DMS call go through createResultMessage with the exception
			// itself. Errors in reading its answer instead get a message built from the exception
			// text.
			createResultMessage(objectFactory, response, ErrorCode.ERROR, e);
		} catch (IOException | ParseException | CobolUtils.TransformationException | IllegalArgumentException e) {
			LOG.error("Die Antwort des DMS auf die Kunden-/Fahrzeugabfrage ist ungültig", e);
			appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Ungültige Antwort des DMS: " + e.getLocalizedMessage(), null, null);
		} finally {
			// Runs on every path once a file name is known; isFile skips a name that points to no
			// existing file, and a failed delete is only logged so the response is still returned.
			if (resultFile != null && resultFile.isFile() && !resultFile.delete()) {
				LOG.warn("Die Datei " + resultFile + " konnte nicht gelöscht werden");
			}
		}
		return response;
	}
}
