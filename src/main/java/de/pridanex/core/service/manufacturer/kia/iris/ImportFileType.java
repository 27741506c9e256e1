package de.pridanex.core.service.manufacturer.kia.iris;

/**
 * Art einer orderReply-Datei von Kia (Kennbuchstabe C, D oder S im Dateinamen)
 */
public enum ImportFileType {
	/**
	 * A file whose letter matches none of these three has no type here.
	 */
	ORDER_CONFIRMATION,
	DELIVERY_NOTE,
	INVOICE
}
