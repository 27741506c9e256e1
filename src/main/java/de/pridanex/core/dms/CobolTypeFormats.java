package de.pridanex.core.dms;

import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;

/**
 * Formate der COBOL-Datentypen (Datum PIC 9(8) als yyyyMMdd, Uhrzeit PIC 9(8) als HHmmss plus
 * Hundertstel)
 */
public final class CobolTypeFormats {

	/** Achtstellig mit führenden Nullen. DecimalFormat ist nicht threadsicher: nur über format() mit Synchronisation nutzen */
	public static final DecimalFormat decimalFormat00000000 = new DecimalFormat("00000000");

	/**
	 * The pattern has sixteen digits: eight for the date, six for the time and two for the
	 * hundredths. DateTimeFormatter is immutable and needs no locking.
	 */
	public static final DateTimeFormatter dateTimeFormatter_yyyyMMddHHmmssSS = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSS");

	private CobolTypeFormats() {
	}
}
