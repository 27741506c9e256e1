package de.lanvotix.j2c.easylinkage;

import com.iscobol.types.CobolVar;

/**
 * Programm GETTERMINE: exportiert die Termine einer Firma an einem Tag (Datum ddMMyyyy) in die
 * Datei p0pDateiName im Temporärverzeichnis des DMS. returnString enthält die Meldung des
 * Programms.
 */
public class CobolLink_GETTERMINE extends CobolLink {

	public final CobolVar p0pDateiName;
	public final CobolVar p0pDatum;
	public final CobolVar p0pFirma;
	public final CobolVar returnString;

	public CobolLink_GETTERMINE() {
		// The file name has 256 characters, the date eight (ddMMyyyy), and the company two digits,
		// so only 0 to 99.
		this(picX(256), picX(8), pic9(2), picX(256));
	}

	private CobolLink_GETTERMINE(CobolVar dateiName, CobolVar datum, CobolVar firma, CobolVar returnString) {
		// Order of the arguments must match the LINKAGE SECTION of GETTERMINE, since they are
		// passed by position.
		super("GETTERMINE", dateiName, datum, firma, returnString);
		this.p0pDateiName = dateiName;
		this.p0pDatum = datum;
		this.p0pFirma = firma;
		this.returnString = returnString;
	}
}
