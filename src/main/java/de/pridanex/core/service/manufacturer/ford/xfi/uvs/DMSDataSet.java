/*
 * Reads a sales file in ISO-8859-1 as groups of three lines (sales header, buyer, vehicle) and
 * turns each group into one data set with final fields. The header is parsed first because its
 * history flag selects how the buyer and vehicle lines are parsed. Blank lines where a header is
 * expected are skipped. A short group, a format error or an I/O error ends the whole load with an
 * XFIException that names the record number. A file without any group is rejected too, so callers
 * get at least one entry.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.uvs;

import de.pridanex.core.service.manufacturer.ford.xfi.AbstractDataSet;
import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSVehicleSold;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.uvs.DMSHeader;
import de.pridanex.core.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Fahrzeugverkauf der UVS-Meldung. Das DMS liefert je Verkauf drei Zeilen: Verkaufsdaten
 * (Kopf), Käufer und verkauftes Fahrzeug.
 */
public class DMSDataSet extends AbstractDataSet {

	private final DMSHeader sales;
	private final DMSCustomer buyer;
	private final DMSVehicleSold vehicle;

	/**
	 * Private, so every instance comes from one complete three-line group read by loadDataSet.
	 */
	private DMSDataSet(DMSHeader sales, DMSCustomer buyer, DMSVehicleSold vehicle) {
		this.sales = sales;
		this.buyer = buyer;
		this.vehicle = vehicle;
	}

	/**
	 * @return mindestens ein Datensatz
	 * @throws XFIException bei leerer oder fehlerhafter Datei
	 */
	public static List<DMSDataSet> loadDataSet(Path dataFile) throws XFIException {
		List<DMSDataSet> data = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(dataFile, Charset.forName("ISO8859-1"))) {
			String headerLine;
			// Counts only non-blank header lines, so "Fehler im 3. Datensatz" means the third
			// group and not the third line of the file; for example, two leading blank lines do
			// not shift the count.
			int record = 0;
			while ((headerLine = Utils.permitValidChars(reader.readLine())) != null) {
				// Blank lines are skipped only in header position; a blank buyer or vehicle line
				// is handed to its parser as it is.
				if (headerLine.isBlank()) {
					continue;
				}
				record++;
				String buyerLine = Utils.permitValidChars(reader.readLine());
				String vehicleLine = Utils.permitValidChars(reader.readLine());
				// The file ended inside a group; the record type shown in the message is still
				// taken from the header line.
				if (buyerLine == null || vehicleLine == null) {
					throw new XFIException("Fehler im " + record + ". Datensatz: Käufer oder Fahrzeug fehlt (Satzart " + getSatzart(headerLine) + ")");
				}
				DMSHeader sales;
				// The header must be parsed before the other two lines, since sales.isHistory()
				// decides the format of both.
				try {
					sales = DMSHeader.parse(headerLine);
				} catch (DMSFormatException e) {
					throw new XFIException("Fehler im " + record + ". Datensatz: Fehler beim Interpretieren der Verkaufsdaten", e);
				}
				// Buyer and vehicle share one message; the DMSFormatException kept as cause tells
				// which of the two failed.
				try {
					data.add(new DMSDataSet(sales, DMSCustomer.parse(buyerLine, sales.isHistory()),
							DMSVehicleSold.parse(vehicleLine, sales.isHistory())));
				} catch (DMSFormatException e) {
					throw new XFIException("Fehler im " + record + ". Datensatz: Fehler beim Interpretieren von Käufer oder Fahrzeug", e);
				}
			}
		} catch (IOException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten", e);
		}
		// Reached for an empty file or one holding only blank lines, so a returned list always has
		// at least one element.
		if (data.isEmpty()) {
			throw new XFIException("Die DMS-Daten enthalten keinen Datensatz");
		}
		return data;
	}

	public DMSHeader getSales() {
		return sales;
	}

	public DMSCustomer getBuyer() {
		return buyer;
	}

	public DMSVehicleSold getVehicle() {
		return vehicle;
	}
}
