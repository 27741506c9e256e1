/*
 * Holds the connection settings shared by uploads and downloads as mutable fields with defaults:
 * FTP, binary file type, passive mode on, no deletion. Subclasses add the settings for one
 * direction, and the port is resolved against the chosen protocol only when read.
 */
package de.pridanex.core.microservices.filetransfer;

/**
 * Verbindungsangaben eines Up- oder Downloads. Ohne Port gilt der Standard-Port des Protokolls.
 */
public abstract class SimpleFileTransferParameter {

    private Protocol protocol = Protocol.FTP;
    private String host;
    /**
     * -1 marks the port as not set; getPort treats any value of zero or below the same way.
     */
    private int port = -1;
    private String username;
    private String password;
    private String remotePath;
    private boolean delete;
    private FTPFileType ftpFileType = FTPFileType.BINARY;
    private boolean ftpPassiveMode = true;

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        // Resolved on each call, so the protocol set later still counts: with no port set,
        // switching from FTP to SFTP changes the result from 21 to 22. An explicit port of 0 or a
        // negative port also falls back to the default.
        return port > 0 ? port : protocol.getDefaultPort();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * Upload: die lokale Datei nach dem Hochladen löschen. Download: die Datei auf dem Server nach
     * dem Herunterladen löschen.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public FTPFileType getFtpFileType() {
        return ftpFileType;
    }

    public void setFtpFileType(FTPFileType ftpFileType) {
        this.ftpFileType = ftpFileType;
    }

    public boolean isFtpPassiveMode() {
        return ftpPassiveMode;
    }

    public void setFtpPassiveMode(boolean ftpPassiveMode) {
        this.ftpPassiveMode = ftpPassiveMode;
    }
}
