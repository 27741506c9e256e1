package de.pridanex.core.microservices.filetransfer;

import java.nio.file.Path;

/**
 * Eine hochzuladende Datei. Ohne eigene Angaben landet sie unter ihrem Namen im entfernten Pfad
 * des Uploads.
 */
public class UploadFile {

    private final Path path;
    private String remotePath;
    private String remoteName;

    public UploadFile(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /** Entfernter Pfad nur für diese Datei; ersetzt den des Uploads */
    public void setRemotePath(String remotePath) {
        // Null means the remote path of the upload is used.
        this.remotePath = remotePath;
    }

    public String getRemoteName() {
        // Without its own name the local file name is used, e.g. /tmp/x/report.csv becomes
        // "report.csv".
        return remoteName != null ? remoteName : path.getFileName().toString();
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }
}
