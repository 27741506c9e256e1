/*
 * SOAP endpoint that returns the customer vehicles of one company. It is gated by a set of enabled
 * companies that setSmitFirmen replaces and shutdown empties. getVehicles first checks the company
 * and resolves which vehicle column supplies the model short code. It then refreshes the customer
 * and vehicle mirror data for that company and queries the mirror tables. Each result row becomes
 * one SmitVehicle. Refused companies, unknown column names and database or engine failures all
 * reach the caller as WebServiceException.
 */
package de.pridanex.core.service.thirdparty.fmade.fsales;

import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.httpserver.AbstractService;
import de.bravania.shared.service.thirdparty.fmade.ConfigurationParameter;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web-Service (/fsales), über den fsales von fmade die Kundenfahrzeuge einer freigeschalteten
 * Firma im S-MIT-Format abruft. Die Daten stammen aus den Mirror-Tabellen, die vor jeder Abfrage
 * aktualisiert werden. Das Modell-Kurzzeichen kommt aus der Fahrzeugspalte, die "fsales.model-short-field"
 * nennt (typenbezeichnung, hersteller oder kennzeichen; ohne Angabe typenbezeichnung).
 */
@WebService(serviceName = "FsalesService", targetNamespace = "http://fsales.fmade.thirdparty.service.core.pridanex.de/")
public class FsalesService extends AbstractService {

	private static final Logger LOG = LoggerFactory.getLogger(FsalesService.class);

	/**
	 * Whitelist for the configured column name; the name is concatenated into the SQL text rather
	 * than bound, so getVehicles refuses any value outside this set.
	 */
	static final Set<String> MODEL_SHORT_FIELDS = Set.of("typenbezeichnung", "hersteller", "kennzeichen");

	private final FsalesContext context;
	/**
	 * Replaced as a whole and volatile, so request threads always see one complete immutable set;
	 * it starts empty, so every request is refused until setSmitFirmen has been called.
	 */
	private volatile Set<Short> smitFirmen = Set.of();

	public FsalesService(FsalesContext context) {
		this.context = context;
	}

	@WebMethod(exclude = true)
	public void setSmitFirmen(Set<Short> smitFirmen) {
		// Set.copyOf takes an immutable snapshot, so later changes to the caller's set have no
		// effect; a null set or a null element throws NullPointerException.
		this.smitFirmen = Set.copyOf(smitFirmen);
	}

	@WebMethod(exclude = true)
	public void shutdown() {
		this.smitFirmen = Set.of();
	}

	/**
	 * @param vin optionale Fahrgestellnummer; ohne Angabe alle Kundenfahrzeuge der Firma
	 */
	@WebMethod(operationName = "getVehicles")
	@WebResult(name = "vehicle")
	public List<SmitVehicle> getVehicles(@WebParam(name = "firma") short firma, @WebParam(name = "vin") String vin) {
		// The short is autoboxed to Short to match the set's element type; firma 12 passes only if
		// 12 was in the last set given to setSmitFirmen.
		if (!smitFirmen.contains(firma)) {
			throw new WebServiceException("fsales ist für Firma " + firma + " nicht freigeschaltet");
		}
		// Read per company, so each company can choose its own model column.
		String modelField = context.getService().getConfiguration().getString(firma, ConfigurationParameter.FSALES_MODEL_SHORT_FIELD);
		// Null or blank falls back to typenbezeichnung; any other value must match a set entry
		// exactly, so "Hersteller" with a capital H is refused.
		if (modelField == null || modelField.isBlank()) {
			modelField = "typenbezeichnung";
		} else if (!MODEL_SHORT_FIELDS.contains(modelField)) {
			throw new WebServiceException("Unbekanntes Modell-Feld '" + modelField + "' für Firma " + firma);
		}

		DatabaseEngine db = context.getService().getServerContext().getDatabaseEngine();
		// Column 7 is the chosen model column, so with modelField hersteller, columns 6 and 7 both
		// hold vehicle.hersteller. The vin parameter is bound twice. When vin is null, the IS NULL
		// test is true and all vehicles with lagerart 'K' are returned; otherwise only the row
		// with that VIN comes back. Deleted vehicles or customers are excluded.
		String sql = "SELECT customer.kdnr, customer.name1, customer.name2, vehicle.vin, vehicle.kennzeichen, vehicle.hersteller, vehicle." + modelField
				+ ", vehicle.tachostand FROM mirror_vehicle AS vehicle JOIN mirror_customer AS customer ON vehicle.kdnr = customer.kdnr AND vehicle.firma = customer.firma"
				+ " WHERE vehicle.firma = ? AND vehicle.deleted = FALSE AND customer.deleted = FALSE AND vehicle.lagerart = 'K' AND (CAST(? AS VARCHAR) IS NULL OR vehicle.vin = ?)"
				+ " ORDER BY customer.kdnr, vehicle.vin";
		try {
			// Runs before the query so it reads current mirror data; an EngineException here skips
			// the query and ends in the catch below.
			db.getDmsMirrorEngine().updataData(firma, new MirrorData[] { MirrorData.CUSTOMER, MirrorData.VEHICLE });
			try (Connection c = db.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setInt(1, firma);
				// A null vin binds SQL NULL to both VIN placeholders, selecting every vehicle of
				// the company.
				ps.setString(2, vin);
				ps.setString(3, vin);
				List<SmitVehicle> result = new ArrayList<>();
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						SmitVehicle v = new SmitVehicle();
						// Columns are read by position in SELECT order, so the list above and
						// these indexes must change together.
						v.kdnr = rs.getInt(1);
						v.name1 = rs.getString(2);
						v.name2 = rs.getString(3);
						v.vin = rs.getString(4);
						v.kennzeichen = rs.getString(5);
						v.hersteller = rs.getString(6);
						v.modellKurz = rs.getString(7);
						// getInt yields 0 for SQL NULL, so a missing mileage arrives as 0.
						v.tachostand = rs.getInt(8);
						result.add(v);
					}
				}
				return result;
			}
		} catch (EngineException | SQLException e) {
			LOG.error("Fehler beim Abruf der Fahrzeuge für fsales (Firma " + firma + ")", e);
			throw new WebServiceException("Fehler beim Abruf der Fahrzeuge", e);
		}
	}
}
