package de.pridanex.core.dms.cobol.acucobol.io;

/**
 * Bedingung eines START: gleich, größer, nicht kleiner
 */
public enum StartMode {
	EQUAL,
	GREATER,
	/**
	 * NOT_LESS positions on the first key equal to or above the given key.
	 */
	NOT_LESS
}
