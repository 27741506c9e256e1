/*
 * Reads an over-the-counter parts file made of one or more blocks into one object per block. Each
 * block is a HEADERPART line, then SOLDTO, SHIPTO and SOLDBY lines in this fixed order, then at
 * least one PARTOTC line. The first line after the parts that does not start with PARTOTC has to
 * start the next block. All lines of a block are collected first and parsed afterwards, and the
 * header's history flag is passed on to both customer parses. Any break in this layout aborts the
 * load with an XFIException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.otc;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.otc.DMSHeader;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.otc.DMSPart;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.otc.DMSSoldBy;
import de.pridanex.core.utils.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Verarbeitungslogik für die Over The Counter Prozesse
 * 
 *
 */
public class DMSDataSet {

	/**
	 * Daten-Datei einlesen
	 * 
	 * @param dataFile Daten-Datei
	 * @return Liste der Over-The-Counter-Daten
	 * @throws XFIException
	 */
	public static List<DMSDataSet> loadDataSet(Path dataFile) throws XFIException {
		List<DMSDataSet> datas = new ArrayList<DMSDataSet>();
		String nextDataset = null;
		try (BufferedReader reader = Files.newBufferedReader(dataFile, Charset.forName("ISO8859-1"))) {

			// The first line is read before the loop; later iterations get their starting line
			// from the parts loop through nextDataset.
			nextDataset = Utils.permitValidChars(reader.readLine());
			// An empty file, or a line that does not start with HEADERPART where a block should
			// begin, leaves the loop and ends in the exception below.
			while (nextDataset != null && nextDataset.startsWith("HEADERPART")) {
				String headerLine = nextDataset;
				String soldToLine = null;
				String shipToLine = null;
				String soldByLine = null;
				List<String> partLines = new ArrayList<String>();

				DMSDataSet data = new DMSDataSet();

				soldToLine = Utils.permitValidChars(reader.readLine());
				if (soldToLine == null || !soldToLine.startsWith("SOLDTO"))
					throw new XFIException("Fehler im Datensatz: Zweite Satzart beginnt nicht mit 'SOLDTO'");

                shipToLine = Utils.permitValidChars(reader.readLine());
                if (shipToLine == null || !shipToLine.startsWith("SHIPTO"))
                	throw new XFIException("Fehler im Datensatz: Dritte Satzart beginnt nicht mit 'SHIPTO'");

                soldByLine = Utils.permitValidChars(reader.readLine());
                if (soldByLine == null || !soldByLine.startsWith("SOLDBY"))
                	throw new XFIException("Fehler im Datensatz: Vierte Satzart beginnt nicht mit 'SOLDBY'");

				String line = null;
				// Reading stops at end of file or at the first line not starting with PARTOTC.
				// That line is not lost but kept as the start of the next block.
				while ((line = Utils.permitValidChars(reader.readLine())) != null && line.startsWith("PARTOTC")) {
					partLines.add(line);
				}
				nextDataset = line;
				if (partLines.size() == 0) {
					throw new XFIException("Fehler im Datenaufbau: Es gab keine Zeilen mit 'PARTOTC'");
				}
				try {
					// The header has to be parsed first, because its history flag controls how
					// SOLDTO and SHIPTO are parsed.
					data.header = DMSHeader.parse(headerLine);
				}
				catch (DMSFormatException e) {
					throw new XFIException("Fehler im Datenaufbau: Fehler beim Interpretieren der Daten für 'HEADERPART'", e);
				}
				try {
					data.soldTo = DMSCustomer.parse(soldToLine, data.header.isHistory());
				}
				catch (DMSFormatException e) {
					throw new XFIException("Fehler im Datenaufbau: Fehler beim Interpretieren der Daten für 'SOLDTO'", e);
				}
				try {
					data.shipTo = DMSCustomer.parse(shipToLine, data.header.isHistory());
				}
				catch (DMSFormatException e) {
					throw new XFIException("Fehler im Datenaufbau: Fehler beim Interpretieren der Daten für 'SHIPTO'", e);
				}
				try {
					data.soldBy = DMSSoldBy.parse(soldByLine);
				}
				catch (DMSFormatException e) {
					throw new XFIException("Fehler im Datenaufbau: Fehler beim Interpretieren der Daten für 'SOLDBY'", e);
				}

				for (int i = 0; i < partLines.size(); i++) {
					String partLine = partLines.get(i);
					try {
						data.parts.add(DMSPart.parse(partLine));
					}
					catch (DMSFormatException e) {
						// The reported index counts part lines from 1 within the current block,
						// not lines in the file.
						throw new XFIException("Fehler im " + (i+1) + ". Parts-Datensatz: Fehler beim Interpretieren der Daten", e);
					}
				}
				datas.add(data);

				// Reaching end of file right after a complete block is the only normal exit from
				// the method.
				if (nextDataset == null)
					return datas;
			}
			// leere Datei oder eine Zeile, die keinen neuen Datensatz beginnt
			throw new XFIException("Fehler Datensatz: Erste Satzart beginnt nicht mit 'HEADERPART'");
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
	}

	private DMSHeader header;

	/**
	 * Der Auftraggeber
	 */
	private DMSCustomer soldTo;

	/**
	 * Der Lieferempfänger
	 */
	private DMSCustomer shipTo;

	/**
	 * Der Lieferbetrieb des Zubehörs
	 */
	private DMSSoldBy soldBy;

	/**
	 * Filled while parsing; getParts hands out a read-only view of this list.
	 */
	private List<DMSPart> parts = new ArrayList<>();

	public DMSHeader getHeader() {
		return header;
	}

	public DMSCustomer getSoldTo() {
		return soldTo;
	}

	public DMSCustomer getShipTo() {
		return shipTo;
	}

	public DMSSoldBy getSoldBy() {
		return soldBy;
	}

	public List<DMSPart> getParts() {
		return Collections.unmodifiableList(parts);
	}
}
