package de.pridanex.core.microservices.filetransfer;

import java.util.regex.Pattern;

public class SimpleFileDownloadParameter extends SimpleFileTransferParameter {

    private Pattern filter;

    /**
     * Nur Dateien, deren Name den regulären Ausdruck enthält, werden geladen.
     */
    public void setFilter(String regex) {
        // A null regex removes the filter. An invalid regex throws here, when it is set, not
        // during the download.
        this.filter = regex != null ? Pattern.compile(regex) : null;
    }

    boolean accept(String fileName) {
        // find() matches anywhere in the name: "csv" also accepts "csv_alt.txt", while "\.csv$"
        // accepts only names ending in .csv.
        return filter == null || filter.matcher(fileName).find();
    }
}
