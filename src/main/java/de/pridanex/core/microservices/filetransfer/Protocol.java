/*
 * Lists the two transfer protocols, each carrying the port used when none is configured.
 */
package de.pridanex.core.microservices.filetransfer;

public enum Protocol {
    FTP(21), SFTP(22);

    private final int defaultPort;

    Protocol(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return defaultPort;
    }
}
