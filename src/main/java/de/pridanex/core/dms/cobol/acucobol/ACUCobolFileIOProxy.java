/*
 * Reads the per-company AUKO and ADRE files of the ACU environment by letting the runtime dump a
 * file to temporary text and parsing that text back into record objects. dump is the shared path
 * for both files. It calls the dump program through the engine's ACU runtime and treats status 35
 * as an empty file and any other status but 0 as an error. It then turns each line into a
 * name-to-value map and fills a fresh record from it. readAuko and readAdre copy the records onto
 * database entities through EntityUtils.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.AbstractFileIOProxy;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolString;
import de.pridanex.core.dms.cobol.acucobol.fd.ADRE;
import de.pridanex.core.dms.cobol.acucobol.fd.AUKO;
import de.pridanex.core.dms.cobol.acucobol.types.CompanyFile;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liest die Dateien AUKO und ADRE der ACU-Umgebung. Die Vision-Dateien liest nur die Laufzeit:
 * das Programm SRVDUMP schreibt alle Sätze einer Datei (ein Satz je Zeile, Felder NAME=Wert durch
 * Tabulatoren getrennt) in eine Datei im Temporärverzeichnis.
 */
public class ACUCobolFileIOProxy extends AbstractFileIOProxy {

	private static final Logger LOG = LoggerFactory.getLogger(ACUCobolFileIOProxy.class);
	private static final String DUMP_PROGRAM = "srvdump.cob";
	/** Dateistatus: Datei existiert nicht */
	private static final int STATUS_NO_FILE = 35;

	private final ACUDMSEngine engine;

	public ACUCobolFileIOProxy(ServerContext serverContext, ACUDMSEngine dmsEngine) {
		super(serverContext, dmsEngine);
		this.engine = dmsEngine;
	}

	/**
	 * The factory supplies one probe instance, used only for the file name, and a new instance for
	 * every line, so the records keep the line order of the dump.
	 */
	private <E extends CompanyFile> List<E> dump(Supplier<E> factory, int firma) throws CobolRuntimeException {
		E probe = factory.get();
		// The nanoTime suffix makes clashes between dumps of the same file unlikely; for company 3
		// of AUKO the name is srvdump-auko-3- followed by the nanos and .txt.
		Path file = engine.getTmpPath().resolve("srvdump-" + probe.fileName(firma) + "-" + System.nanoTime() + ".txt");
		try {
			String status = engine.getACUCobolEngine().callProgram(DUMP_PROGRAM, new CobolString(40, probe.fileName(firma)),
					new CobolString(256, file.toString()));
			// Status 35 means the company has no such file, which yields an empty list rather than
			// an error.
			if (Integer.parseInt(status) == STATUS_NO_FILE) {
				return List.of();
			}
			if (!"0".equals(status)) {
				throw new CobolRuntimeException(Integer.parseInt(status), "Die Datei " + probe.fileName(firma) + " konnte nicht gelesen werden");
			}
			List<E> records = new ArrayList<>();
			for (String line : Files.readAllLines(file, Charset.forName("cp1252"))) {
				Map<String, String> values = new LinkedHashMap<>();
				for (String field : line.split("\t")) {
					int eq = field.indexOf('=');
					// Only the first '=' splits, so a value may contain '='. Pieces without '=' or
					// with an empty name are dropped, and a repeated name keeps its last value.
					if (eq > 0) {
						values.put(field.substring(0, eq), field.substring(eq + 1));
					}
				}
				E record = factory.get();
				// Fields absent from the line are set from an empty string, which numeric fields
				// read as 0.
				record.fromMap(values);
				records.add(record);
			}
			return records;
		} catch (IOException e) {
			throw new CobolRuntimeException("Die Ausgabe von " + DUMP_PROGRAM + " konnte nicht gelesen werden", e);
		} finally {
			// Runs on every exit from the try block, including the early empty return and thrown
			// exceptions.
			file.toFile().delete();
		}
	}

	@Override
	protected List<Auko> readAuko(int firma) throws CobolRuntimeException {
		List<Auko> result = new ArrayList<>();
		for (AUKO record : dump(AUKO::new, firma)) {
			Auko auko = new Auko();
			// The entity key combines the company, narrowed to short, with the order number from
			// AUKO-NR.
			auko.setId(new Auko.AukoId((short) firma, record.nr.getInt()));
			EntityUtils.fillAukoFromAUKO(LOG, auko, record);
			result.add(auko);
		}
		return result;
	}

	@Override
	protected List<Adre> readAdre(int firma) throws CobolRuntimeException {
		// A company that takes its addresses from another company returns an empty list before any
		// dump runs.
		if (!engine.getBasicSettings().isDataTypeMaster(firma, DataType.ADRE)) {
			return List.of();
		}
		List<Adre> result = new ArrayList<>();
		for (ADRE record : dump(ADRE::new, firma)) {
			Adre adre = new Adre();
			adre.setFirma((short) firma);
			adre.setNummer(record.nr.getInt());
			// An address without ID is logged and skipped; the remaining addresses are still
			// returned.
			try {
				EntityUtils.fillAdreFromADRE(LOG, adre, record);
				result.add(adre);
			} catch (InternalPoxyException e) {
				LOG.error("[Firma " + firma + "] Adresse wird \u00fcbersprungen: " + e.getLocalizedMessage());
			}
		}
		return result;
	}
}
