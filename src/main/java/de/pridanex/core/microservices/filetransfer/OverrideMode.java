package de.pridanex.core.microservices.filetransfer;

/**
 * Verhalten beim Hochladen, wenn die Zieldatei bereits existiert.
 */
public enum OverrideMode {
    /** Die Datei wird ersetzt */
    OVERRIDE,
    /** Der Upload bricht mit einer {@link FileTransferException} ab */
    ERROR
}
