/*
 * Reads the per-company AUKO and ADRE files directly through isCOBOL file access. Each read method
 * streams every record of a file opened for input and maps it to an entity. Both methods treat
 * file status 35 as an empty file and turn any other file error into CobolRuntimeException with
 * the primary status code. Text fields are trimmed, and date and time pairs become timestamps
 * through the inherited buildLocalDateTime, without an extra warning of their own.
 */
package de.pridanex.core.dms.cobol.iscobol;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.AbstractFileIOProxy;
import de.pridanex.core.dms.CobolTypeFormats;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.iscobol.files.ClientFiles;
import de.pridanex.core.dms.cobol.iscobol.io.ClientFile;
import de.pridanex.core.dms.cobol.iscobol.io.FileFactory;
import de.pridanex.core.dms.cobol.iscobol.io.OpenMode;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;
import de.lanvotix.j2c.io.AdreFile;
import de.lanvotix.j2c.io.AdreRec;
import de.lanvotix.j2c.io.AukoRec;
import de.lanvotix.j2c.io.FileException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Liest die Dateien AUKO und ADRE direkt über die isCOBOL-Dateiverwaltung. Firmen, die ihre
 * Adressen aus einer anderen Firma beziehen, haben keine eigene ADRE und liefern keine Sätze.
 */
public class ISCobolFileIOProxy extends AbstractFileIOProxy {

	/** Dateistatus: Datei existiert nicht */
	private static final int STATUS_NO_FILE = 35;

	/** Adressdatei je Firma */
	private static final ClientFile<AdreFile, AdreRec> ADRE = new ClientFile<>(AdreFile.class, AdreRec.class, "ADRE");

	/**
	 * The concrete engine type is needed for the basic settings in readAdre.
	 */
	private final ISCobolDMSEngine engine;

	public ISCobolFileIOProxy(ServerContext serverContext, ISCobolDMSEngine dmsEngine) {
		super(serverContext, dmsEngine);
		this.engine = dmsEngine;
	}

	/**
	 * Both values use the eight-digit decimal format and the combined date-time formatter. Unlike
	 * EntityUtils, no warning is added for an unparsable value.
	 */
	private static LocalDateTime timestamp(long date, long time) {
		return buildLocalDateTime(date, CobolTypeFormats.decimalFormat00000000, time, CobolTypeFormats.decimalFormat00000000,
				CobolTypeFormats.dateTimeFormatter_yyyyMMddHHmmssSS);
	}

	@Override
	protected List<Auko> readAuko(int firma) throws CobolRuntimeException {
		try {
			// The company selects the physical file, and each record is mapped while the stream is
			// collected.
			return FileFactory.stream(ClientFiles.AUKO, firma, OpenMode.INPUT).map(rec -> toAuko(firma, rec)).collect(Collectors.toList());
		} catch (FileException e) {
			// A company without its own order file yields an empty list.
			if (e.getPrimaryCode() == STATUS_NO_FILE) {
				return List.of();
			}
			throw new CobolRuntimeException(e.getPrimaryCode(), e.getLocalizedMessage());
		}
	}

	private static Auko toAuko(int firma, AukoRec rec) {
		Auko auko = new Auko();
		// The record number is narrowed to int and the company to short for the entity key.
		auko.setId(new Auko.AukoId((short) firma, (int) rec.getAukoNr()));
		auko.setKundennummer((int) rec.getAukoKdnr());
		// Text is trimmed on both sides, whereas the ACU path strips only trailing blanks.
		auko.setKennzeichen(rec.getAukoKennz().trim());
		auko.setStatus(rec.getAukoStatus().trim());
		auko.setAnlageDurch(rec.getAukoAnlBed().trim());
		auko.setAnlageAm(timestamp(rec.getAukoAnlDat(), rec.getAukoAnlUhr()));
		auko.setLetzteAenderungDurch(rec.getAukoAenBed().trim());
		auko.setLetzteAenderungAm(timestamp(rec.getAukoAenDat(), rec.getAukoAenUhr()));
		return auko;
	}

	@Override
	protected List<Adre> readAdre(int firma) throws CobolRuntimeException {
		try {
			// The settings query runs before any file is opened, so a company that borrows its
			// addresses never opens ADRE; errors from the query pass through unchanged.
			if (!engine.getBasicSettings().isDataTypeMaster(firma, DataType.ADRE)) {
				return List.of();
			}
			return FileFactory.stream(ADRE, firma, OpenMode.INPUT).map(rec -> toAdre(firma, rec)).collect(Collectors.toList());
		} catch (FileException e) {
			// A company without its own address file yields an empty list, just as in readAuko.
			if (e.getPrimaryCode() == STATUS_NO_FILE) {
				return List.of();
			}
			throw new CobolRuntimeException(e.getPrimaryCode(), e.getLocalizedMessage());
		}
	}

	private static Adre toAdre(int firma, AdreRec rec) {
		Adre adre = new Adre();
		adre.setFirma((short) firma);
		adre.setNummer((int) rec.getAdreNr());
		adre.setId(rec.getAdreId());
		adre.setName(rec.getAdreName().trim());
		adre.setVorname(rec.getAdreVorname().trim());
		adre.setStrasse(rec.getAdreStrasse().trim());
		adre.setPlz(rec.getAdrePlz().trim());
		adre.setOrt(rec.getAdreOrt().trim());
		adre.setTelefon(rec.getAdreTelefon().trim());
		adre.setAnlageDurch(rec.getAdreAnlBed().trim());
		adre.setAnlageAm(timestamp(rec.getAdreAnldat(), rec.getAdreAnlUhr()));
		adre.setLetzteAenderungManuellDurch(rec.getAdreAenBed().trim());
		adre.setLetzteAenderungAm(timestamp(rec.getAdreAendat(), rec.getAdreAenUhr()));
		return adre;
	}
}
