package de.pridanex.core.service.manufacturer.psa;

import de.lanvotix.globals.Brand;

/**
 * Ein Empfänger mit Firma, Marke und Dateityp, für den in einem Lauf des {@link FileReceiverJob}
 * bereits startReceivingFiles aufgerufen wurde.
 */
record FileReceiver(int company, Brand brand, String fileType, PSABoxSoftFileReceiver psaBoxSoftFileReceiver) {
}
