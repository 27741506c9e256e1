package de.pridanex.core.microservices.filetransfer;

/**
 * Übertragungsart bei FTP: BINARY überträgt die Bytes unverändert, ASCII passt die Zeilenenden an.
 */
public enum FTPFileType {
    /**
     * Only FtpConnection reads this; SFTP transfers ignore it.
     */
    BINARY, ASCII
}
