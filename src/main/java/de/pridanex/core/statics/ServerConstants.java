package de.pridanex.core.statics;

import de.pridanex.api.VERSION;
import de.lanvotix.globals.Version;

/**
 * Build- und Versionskonstanten des Servers. BUILD und API_BUILD werden beim Start aus den Manifesten gesetzt.
 */
public class ServerConstants {

	/** Version des Server-Cores; die Build-Nummer wird beim Start gesetzt */
	public static final VERSION VERSION = new VERSION(7, 33, 0);

	/** Build-Nummer des Server-Cores (-1 in der Entwicklungsumgebung) */
	public static int BUILD = 0;

	/** Build-Nummer der API (-1 in der Entwicklungsumgebung) */
	public static int API_BUILD = 0;

	/** Mindestversion des DMS, bis die DMSEngine die installierte Version liefert */
	public static final Version DMS_VERSION = Version.parseString("0.0.0");
}
