/*
 * Declares shared ClientFile constants, each binding a file class, its record class and a name
 * string.
 */
package de.pridanex.core.dms.cobol.iscobol.files;

import de.pridanex.core.dms.cobol.iscobol.io.ClientFile;
import de.lanvotix.j2c.io.AukoFile;
import de.lanvotix.j2c.io.AukoRec;
import de.lanvotix.j2c.io.BenuFile;
import de.lanvotix.j2c.io.BenuRec;
import de.lanvotix.j2c.io.VerwFile;
import de.lanvotix.j2c.io.VerwRec;

public interface ClientFiles {

	/**
	 * Each constant is created once, when the interface is initialized, and is shared by all code
	 * that refers to it.
	 */
	public static final ClientFile<AukoFile, AukoRec> AUKO = new ClientFile<>(AukoFile.class, AukoRec.class, "AUKO");
	public static final ClientFile<BenuFile, BenuRec> BENU = new ClientFile<>(BenuFile.class, BenuRec.class, "BENU");
	public static final ClientFile<VerwFile, VerwRec> VERW = new ClientFile<>(VerwFile.class, VerwRec.class, "VERW");
}
