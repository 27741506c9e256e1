/*
 * Copies the customers and vehicles of each company from the DMS exports into the mirror tables.
 * Starting the engine launches a background thread that fills every data area for each company.
 * updataData fetches one export file per requested area, hands it to mirrorCustomers or
 * mirrorVehicles and deletes the file afterwards. Each mirror method first deletes the company's
 * rows and then batch-inserts the parsed records, so a run replaces rather than appends. Writes
 * are refused unless the engine state and the database allow them.
 */
package de.pridanex.core.db.dmsmirror;

import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.renvofen.csv.driver.CSVDriver;
import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spiegelt Kunden und Fahrzeuge des DMS in die Tabellen mirror_customer und mirror_vehicle, damit Services sie per SQL
 * auswerten können. Quelle sind der Kundenexport (CSV mit Kopfzeile) und der Fahrzeugexport (JSON) des DMS.
 */
public class DMSMirrorEngine extends AbstractServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DMSMirrorEngine.class);

	/**
	 * Header names read after KDNR, in the order of insert placeholders 3 to 13. KENNUNG is stored
	 * as a number, all others as text.
	 */
	private static final String[] CUSTOMER_COLUMNS = { "KENNUNG", "NAME1", "NAME2", "STRASSE", "PLZ", "ORT", "TELEFON-MOBIL", "TELEFON-GESCHAEFT",
			"TELEFON-PRIVAT", "FAX", "EMAIL" };

	private final ServerContext serverContext;

	private final DatabaseEngine databaseEngine;

	public DMSMirrorEngine(final ServerContext serverContext, final DatabaseEngine databaseEngine) {
		this.serverContext = serverContext;
		this.databaseEngine = databaseEngine;
	}

	@Override
	public String getEngineName() {
		return "DMS Mirror Engine";
	}

	@Override
	public void startEngine() {
		setEngineState(EngineState.STARTED);
		// Erstbefüllung aller Firmen im Hintergrund
		final Thread thread = new Thread(() -> {
			try {
				// The try encloses the whole loop, so the first company whose update throws ends
				// the initial fill for all companies after it, and the error is only logged.
				for (final Firma firma : serverContext.getDmsEngine().getFirmen())
					updataData(firma.getFirmenNr(), MirrorData.values());
			} catch (final Exception e) {
				LOG.error("Fehler bei der Erstbefüllung des DMS-Mirrors", e);
			}
		}, "DMS-Mirror");
		// Daemon thread, so a running initial fill does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void shutdownEngine() {
		if (currentEngineState != EngineState.CREATED)
			setEngineState(EngineState.STOPPED);
	}

	/** @return true, wenn der Mirror geschrieben werden kann */
	public boolean isMirrorAvailable() {
		return isMinimalEngineState(EngineState.INITIALIZED) && databaseEngine.isDatabaseAvailable();
	}

	/**
	 * Leert die Mirror-Tabellen und beendet die Engine
	 */
	public void clearMirrorAndShutdown() {
		try (Connection c = databaseEngine.getConnection(); Statement s = c.createStatement()) {
			// Both tables are emptied for all companies, unlike delete, which is limited to one
			// company.
			s.executeUpdate("DELETE FROM mirror_customer");
			s.executeUpdate("DELETE FROM mirror_vehicle");
			c.commit();
		} catch (final SQLException e) {
			LOG.error("Fehler beim Leeren des DMS-Mirrors", e);
		}
		shutdownEngine();
	}

	/**
	 * Liest die Daten der Firma aus dem DMS und ersetzt damit ihre Zeilen in den Mirror-Tabellen
	 *
	 * @param company Firmennummer
	 * @param data    zu aktualisierende Datenbereiche
	 * @throws EngineException wenn der Mirror nicht verfügbar ist oder DMS oder Datenbank fehlschlagen
	 */
	public void updataData(final int company, final MirrorData[] data) throws EngineException {
		if (!isMirrorAvailable())
			throw new EngineException("Der DMS-Mirror ist nicht verfügbar");
		// Areas are handled in array order. An exception stops the loop, so later areas stay
		// untouched. Every failure, including number parsing in the export, surfaces as an
		// EngineException.
		for (final MirrorData mirrorData : data) {
			File file = null;
			try {
				LOG.debug("Aktualisiere {} der Firma {} im DMS-Mirror", mirrorData, company);
				if (mirrorData == MirrorData.CUSTOMER) {
					file = serverContext.getDmsEngine().getDmsProxy().getCustomers(company, null);
					mirrorCustomers(company, file);
				} else {
					// The vehicle export arrives as a path and is turned into a File, so the
					// finally block can delete it like the customer export.
					file = serverContext.getDmsEngine().getDmsProxy().getVehicles(company, null).toFile();
					mirrorVehicles(company, file);
				}
			} catch (final Exception e) {
				throw new EngineException("Fehler bei der Aktualisierung von " + mirrorData + " der Firma " + company, e);
			} finally {
				if (file != null)
					file.delete();
			}
		}
	}

	/**
	 * Ersetzt die Kunden der Firma durch die Sätze des Kundenexports
	 */
	private void mirrorCustomers(final int company, final File file) throws IOException, ParserException, SQLException {
		try (Connection c = databaseEngine.getConnection(); CSVReader reader = new CSVDriver(file, '"', ';', true).start()) {
			// The company's old rows are removed on the same connection before the inserts, so the
			// batch replaces them. The commit follows only after executeBatch returns.
			delete(c, "mirror_customer", company);
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO mirror_customer (firma, kdnr, kennung, name1, name2, strasse, plz_stadt, ort, "
					+ "telefon_mobil, telefon_geschaeft, telefon_privat, fax, email) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
				while (reader.next()) {
					int col = 1;
					ps.setInt(col++, company);
					// KDNR is required: a missing or non-numeric value throws and aborts the file
					// before the batch is executed.
					ps.setInt(col++, Integer.parseInt(reader.getString("KDNR").trim()));
					for (final String column : CUSTOMER_COLUMNS) {
						final String value = value(reader, column);
						// KENNUNG that is absent from the header or blank becomes 0, while other
						// missing columns are written as NULL. Example: a row with only KDNR and
						// NAME1 gets 0 in placeholder 3, the name in 4 and NULL in 5 to 13.
						if ("KENNUNG".equals(column))
							ps.setInt(col++, value == null ? 0 : Integer.parseInt(value));
						else
							ps.setString(col++, value);
					}
					ps.addBatch();
				}
				ps.executeBatch();
			}
			c.commit();
		}
	}

	/**
	 * Ersetzt die Fahrzeuge der Firma durch die Fahrzeuge (KFZS) des Fahrzeugexports
	 */
	private void mirrorVehicles(final int company, final File file) throws IOException, SQLException {
		// The whole JSON array is read into memory as ISO8859-15 before the connection is opened.
		// Each element must carry a KFZS object.
		final JSONArray vehicles = new JSONArray(Files.readString(file.toPath(), Charset.forName("ISO8859-15")));
		try (Connection c = databaseEngine.getConnection()) {
			delete(c, "mirror_vehicle", company);
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO mirror_vehicle (firma, id, kdnr, lagerart, kennzeichen, vin, hersteller, "
					+ "typenbezeichnung, tachostand, hu) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
				for (int i = 0; i < vehicles.length(); i++) {
					final JSONObject kfzs = vehicles.getJSONObject(i).getJSONObject("KFZS");
					ps.setInt(1, company);
					// UID is required. A missing UID makes getString throw.
					ps.setInt(2, Integer.parseInt(kfzs.getString("UID").trim()));
					// optString yields an empty string for missing keys, which integer and
					// blankToNull turn into SQL NULL.
					ps.setObject(3, integer(kfzs.optString("KDNR")), Types.INTEGER);
					ps.setString(4, blankToNull(kfzs.optString("LAGERART")));
					ps.setString(5, blankToNull(kfzs.optString("KENNZ")));
					ps.setString(6, blankToNull(kfzs.optString("FAHRGEST")));
					ps.setString(7, blankToNull(kfzs.optString("MARKE")));
					ps.setString(8, blankToNull(kfzs.optString("MODELL")));
					ps.setObject(9, integer(kfzs.optString("TACHO")), Types.INTEGER);
					// HU goes through blankToNull first, so a blank value, "0" and "00000000" all
					// become a NULL date.
					ps.setDate(10, date(blankToNull(kfzs.optString("HU"))));
					ps.addBatch();
				}
				ps.executeBatch();
			}
			c.commit();
		}
	}

	/**
	 * The table name is concatenated, and the callers here pass only fixed names. The company is
	 * bound as a parameter.
	 */
	private static void delete(final Connection c, final String table, final int company) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE firma = ?")) {
			ps.setInt(1, company);
			ps.executeUpdate();
		}
	}

	private static String blankToNull(final String value) {
		return value == null || value.isBlank() ? null : value.trim();
	}

	private static Integer integer(final String value) {
		// blankToNull only decides emptiness. The parse uses the trimmed original, so " 42 " gives
		// 42 and "4x" throws NumberFormatException.
		return blankToNull(value) == null ? null : Integer.valueOf(value.trim());
	}

	/** Wert der Spalte ohne Leerzeichen am Rand, <code>null</code> wenn leer oder nicht vorhanden */
	private static String value(final CSVReader reader, final String column) {
		// A negative index means the header lacks the column, so files without optional columns
		// still import.
		if (reader.getCSVMetaData().getColumnIndexFor(column) < 0)
			return null;
		final String value = reader.getString(column);
		return value == null || value.isBlank() ? null : value.trim();
	}

	/** DMS-Datum im Format yyyyMMdd; 0 oder leer ist kein Datum */
	private static Date date(final String value) {
		if (value == null || "0".equals(value) || "00000000".equals(value))
			return null;
		// BASIC_ISO_DATE expects the yyyyMMdd form. Any other non-zero text throws
		// DateTimeParseException.
		return Date.valueOf(LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE));
	}
}
