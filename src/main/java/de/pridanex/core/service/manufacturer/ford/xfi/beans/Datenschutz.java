/*
 * Enumerates four data-protection variants without any attached behaviour.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans;

/**
 * Mögliche Datenschutzvarianten
 */
public enum Datenschutz {
	FREIGABE,
	ABLEHNUNG,
	UNBEKANNT,
	ANONYM
}
