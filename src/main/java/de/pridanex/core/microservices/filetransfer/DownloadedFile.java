package de.pridanex.core.microservices.filetransfer;

import java.nio.file.Path;

/**
 * Eine heruntergeladene Datei mit ihrem lokalen Pfad und ihrem Namen auf dem Server.
 */
public class DownloadedFile {

    private final Path path;
    private final String remoteName;

    /**
     * remoteName is the name as listed on the server; path is where the file now lies locally.
     */
    public DownloadedFile(Path path, String remoteName) {
        this.path = path;
        this.remoteName = remoteName;
    }

    public Path getPath() {
        return path;
    }

    public String getRemoteName() {
        return remoteName;
    }
}
