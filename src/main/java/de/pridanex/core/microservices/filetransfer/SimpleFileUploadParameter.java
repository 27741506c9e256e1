/*
 * Adds the upload settings: the behaviour for existing target files, which defaults to ERROR, and
 * the list of files to send.
 */
package de.pridanex.core.microservices.filetransfer;

import java.util.ArrayList;
import java.util.List;

public class SimpleFileUploadParameter extends SimpleFileTransferParameter {

    private OverrideMode overrideMode = OverrideMode.ERROR;
    private final List<UploadFile> uploadFiles = new ArrayList<>();

    public OverrideMode getOverrideMode() {
        return overrideMode;
    }

    public void setOverrideMode(OverrideMode overrideMode) {
        this.overrideMode = overrideMode;
    }

    public void addUploadFile(UploadFile uploadFile) {
        uploadFiles.add(uploadFile);
    }

    /**
     * Returns the internal list itself, so callers can change the files directly.
     */
    public List<UploadFile> getUploadFiles() {
        return uploadFiles;
    }
}
