/*
 * Reads a customer update file into one entry per link between a customer and a vehicle. The first
 * line must start with HEADERCUST, and a 'J' as its last character marks the whole file as
 * history. After that, lines come in groups: an OWNER or DRIVER line, optionally the other one,
 * then a VIN line. Each OWNER and DRIVER line of a group is parsed through DMSCustomer and paired
 * with the group's VIN and the file's history flag. Any deviation from this order aborts the whole
 * load with an XFIException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.cu;

import de.pridanex.core.service.manufacturer.ford.xfi.AbstractDataSet;
import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.FormatException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verarbeitungslogik für die Meldungen an CustomerUpdate
 * 
 *
 */
public class DMSDataSet extends AbstractDataSet {

	private static final Logger LOG = LoggerFactory.getLogger(DMSDataSet.class);

	/**
	 * Tells whether the customer of an entry is linked to the VIN as driver or as owner.
	 */
	public enum VINRelationship {

		/**
		 * Die Beziehung der VIN ist ein Fahrer
		 */
		DRIVER,

		/**
		 * Die Beziehung der VIN ist ein Halter
		 */
		OWNER;

	}

	/**
	 * Reads only the first line and applies the same HEADERCUST check and 'J' rule as loadDataSet,
	 * so a caller can learn the history flag without parsing the rest of the file.
	 */
	public static boolean isHistoricalData(Path dataFile) throws XFIException {
		String headerLine = null;
		try (BufferedReader reader = Files.newBufferedReader(dataFile, Charset.forName("ISO8859-1"))) {
			headerLine = Utils.permitValidChars(reader.readLine());
			if (!headerLine.startsWith("HEADERCUST"))
				throw new XFIException("Fehler Datensatz: Erste Satzart beginnt nicht mit 'HEADERCUST'");
			// Only an upper-case 'J' as the very last character counts; any other last character
			// gives false.
			return "J".equals(headerLine.substring(headerLine.length() - 1));
		}
		catch (FileNotFoundException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten", e);
		}
		catch (IOException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten",e);
		}
	}

	/**
	 * Daten-Datei einlesen
	 * 
	 * @param dataFile Daten-Datei
	 * @return Liste der CustomerUpdate-Daten
	 * @throws XFIException
	 */
	public static List<DMSDataSet> loadDataSet(Path dataFile) throws XFIException {
		List<DMSDataSet> data = new ArrayList<DMSDataSet>();
		String line = null;
		String headerLine = null;
		// The file is decoded as ISO-8859-1, and try-with-resources closes the reader even when a
		// group fails.
		try (BufferedReader reader = Files.newBufferedReader(dataFile, Charset.forName("ISO8859-1"))) {
			headerLine = Utils.permitValidChars(reader.readLine());
			if (!headerLine.startsWith("HEADERCUST"))
				throw new XFIException("Fehler Datensatz: Erste Satzart beginnt nicht mit 'HEADERCUST'");
			boolean history = "J".equals(headerLine.substring(headerLine.length() - 1));

			// Counts the lines read after the header and is used only in error messages. With a
			// first group of OWNER, DRIVER and VIN, a bad VIN in that group is reported as the 3rd
			// record.
			int dataCount = 0;
			while ((line = Utils.permitValidChars(reader.readLine())) != null) {
				dataCount++;
				String ownerLine = null;
				String driverLine = null;
				String vinLine = null;
				DMSDataSet owner = null;
				DMSDataSet driver = null;

				String satzart = AbstractDataSet.getSatzart(line);

				if ("OWNER".equals(satzart))
					ownerLine = line;
				else if ("DRIVER".equals(satzart))
					driverLine = line;
				else {
					throw new XFIException("Fehler im " + dataCount + ". Datensatz: Es muss mindestens ein OWNER oder DRIVER kommen");
				}

				// The second line of a group may be the other customer kind or already the VIN; a
				// repeat of the first kind is rejected.
				line = Utils.permitValidChars(reader.readLine());
				dataCount++;
				satzart = AbstractDataSet.getSatzart(line);
				if ("OWNER".equals(satzart))
					if (ownerLine != null)
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Der OWNER wurde im vorherigen Datensatz bereits gemeldet");
					else
						ownerLine = line;
				else if ("DRIVER".equals(satzart))
					if (driverLine != null)
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Der DRIVER wurde im vorherigen Datensatz bereits gemeldet");
					else
						driverLine = line;
				else if ("VIN".equals(satzart))
					vinLine = line;
				else {
					throw new XFIException("Fehler im " + dataCount + ". Datensatz: Unbekannte Satzart: " + satzart);
				}
				// A third line must follow only when the second line was not VIN, and that third
				// line must then be VIN.
				if (vinLine == null) {
					line = Utils.permitValidChars(reader.readLine());
					dataCount++;
					satzart = AbstractDataSet.getSatzart(line);
					if ("VIN".equals(satzart)) {
						vinLine = line;
					} else
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Die dritte Datenzeile enthielt nicht die Satzart VIN. Es kam die Satzart: " + satzart);
				}
				// Drops the first four characters of the VIN line and keeps the rest as the VIN.
				String vin = vinLine.substring(4);
				try {
					Utils.checkVinFormat(vin, false);
				}
				catch (FormatException e) {
					// A VIN that fails the format check aborts a normal file, but in a history
					// file it is only logged as a warning and the record is kept.
					if (!history)
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Das Format der VIN '" + vin + "' ist ungültig", e);
					LOG.warn("Historienmeldung: Die VIN '" + vin + "' weist ein ungültiges Format");
				}
				// The owner entry is always added before the driver entry, whatever order the two
				// lines had in the file.
				if (ownerLine != null) {
					try {
						owner = new DMSDataSet(history, 	// ist history
											VINRelationship.OWNER,
											DMSCustomer.parse(ownerLine, history),
											vin
										);
						data.add(owner);
					}
					catch (DMSFormatException e) {
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Fehler beim Interpretieren der Daten für 'OWNER'", e);
					}
				}
				if (driverLine != null) {
					try {
						driver = new DMSDataSet(history, 	// ist history
											VINRelationship.DRIVER,
											DMSCustomer.parse(driverLine, history),
											vin
										);
						data.add(driver);
					}
					catch (DMSFormatException e) {
						throw new XFIException("Fehler im " + dataCount + ". Datensatz: Fehler beim Interpretieren der Daten für 'DRIVER'", e);
					}
				}

			}
		}
		catch (UnsupportedEncodingException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten", e);
		}
		catch (FileNotFoundException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten", e);
		}
		catch (IOException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten",e);
		}
		return data;
	}

	private VINRelationship vinRelationship;
	private DMSCustomer customer;
	private String vin;
	private boolean history;

	/**
	 * Private, so instances only come from loadDataSet, and each one carries the file-wide history
	 * flag.
	 */
	private DMSDataSet(boolean history, VINRelationship vinRelationship, DMSCustomer customer, String vin) {
		this.vinRelationship = vinRelationship;
		this.customer = customer;
		this.vin = vin;
		this.history = history;
	}

	public VINRelationship getVinRelationship() {
		return vinRelationship;
	}

	public DMSCustomer getCustomer() {
		return customer;
	}

	/**
	 * Die vollständige VIN
	 * 
	 * @return Die VIN
	 */
	public String getVin() {
		return vin;
	}

	public boolean isHistory() {
		return history;
	}

}
