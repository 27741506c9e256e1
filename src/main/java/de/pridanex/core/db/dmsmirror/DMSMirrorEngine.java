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
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spiegelt Kunden und Fahrzeuge des DMS in die Tabellen mirror_customer und mirror_vehicle, damit Services sie per SQL
 * auswerten können. Quelle sind die Kunden- und Fahrzeugexporte des DMS (CSV mit Kopfzeile).
 */
public class DMSMirrorEngine extends AbstractServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DMSMirrorEngine.class);

	private static final String[] CUSTOMER_COLUMNS = { "KENNUNG", "NAME1", "NAME2", "STRASSE", "PLZ", "ORT", "TELEFON-MOBIL", "TELEFON-GESCHAEFT",
			"TELEFON-PRIVAT", "FAX", "EMAIL" };

	private static final String[] VEHICLE_COLUMNS = { "KDNR", "LAGERART", "KENNZEICHEN", "VIN", "HERSTELLER", "TYP", "TACHOSTAND" };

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
				for (final Firma firma : serverContext.getDmsEngine().getFirmen())
					updataData(firma.getFirmenNr(), MirrorData.values());
			} catch (final Exception e) {
				LOG.error("Fehler bei der Erstbefüllung des DMS-Mirrors", e);
			}
		}, "DMS-Mirror");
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
		for (final MirrorData mirrorData : data) {
			File file = null;
			try {
				LOG.debug("Aktualisiere {} der Firma {} im DMS-Mirror", mirrorData, company);
				if (mirrorData == MirrorData.CUSTOMER) {
					file = serverContext.getDmsEngine().getDmsProxy().getCustomers(company, null);
					mirror(company, file, "mirror_customer",
							"INSERT INTO mirror_customer (firma, kdnr, kennung, name1, name2, strasse, plz_stadt, ort, telefon_mobil, telefon_geschaeft, "
									+ "telefon_privat, fax, email) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
							"KDNR", CUSTOMER_COLUMNS);
				} else {
					file = serverContext.getDmsEngine().getDmsProxy().getVehicles(company, null).toFile();
					mirror(company, file, "mirror_vehicle",
							"INSERT INTO mirror_vehicle (firma, id, kdnr, lagerart, kennzeichen, vin, hersteller, typenbezeichnung, tachostand, hu) "
									+ "VALUES (?,?,?,?,?,?,?,?,?,?)",
							"ID", VEHICLE_COLUMNS);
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
	 * Ersetzt die Zeilen der Firma in der Tabelle durch die Datensätze der Exportdatei
	 */
	private void mirror(final int company, final File file, final String table, final String insert, final String keyColumn, final String[] columns)
			throws IOException, ParserException, SQLException {
		final boolean vehicle = "mirror_vehicle".equals(table);
		try (Connection c = databaseEngine.getConnection(); CSVReader reader = new CSVDriver(file, '"', ';', true).start()) {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE firma = ?")) {
				ps.setInt(1, company);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement(insert)) {
				while (reader.next()) {
					int col = 1;
					ps.setInt(col++, company);
					ps.setInt(col++, Integer.parseInt(reader.getString(keyColumn).trim()));
					for (final String column : columns) {
						final String value = value(reader, column);
						if ("KENNUNG".equals(column))
							ps.setInt(col++, value == null ? 0 : Integer.parseInt(value));
						else if ("KDNR".equals(column) || "TACHOSTAND".equals(column))
							ps.setObject(col++, value == null ? null : Integer.valueOf(value), Types.INTEGER);
						else
							ps.setString(col++, value);
					}
					if (vehicle)
						ps.setDate(col++, date(value(reader, "HU")));
					ps.addBatch();
				}
				ps.executeBatch();
			}
			c.commit();
		}
	}

	/** Wert der Spalte ohne Leerzeichen am Rand, <code>null</code> wenn leer oder nicht vorhanden */
	private static String value(final CSVReader reader, final String column) {
		if (reader.getCSVMetaData().getColumnIndexFor(column) < 0)
			return null;
		final String value = reader.getString(column);
		return value == null || value.isBlank() ? null : value.trim();
	}

	/** DMS-Datum im Format yyyyMMdd; 0 oder leer ist kein Datum */
	private static Date date(final String value) {
		if (value == null || "0".equals(value) || "00000000".equals(value))
			return null;
		return Date.valueOf(LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE));
	}
}
