/*
 * Reports only on EarlyDaily pulls and returns null on every other interval. It lists the regular
 * files directly inside the DMS data directory, each with its name, size and modification time in
 * epoch milliseconds. Any I/O error drops the whole report and returns null.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status-Appender "dmsdaten": einmal täglich die Liste der Dateien im Datenverzeichnis des DMS
 * mit Größe und Änderungszeitpunkt.
 */
public class DMSDatenListAppender implements StatusAppender {

    private static final Logger LOG = LoggerFactory.getLogger(DMSDatenListAppender.class);

    private final ServerContext context;

    public DMSDatenListAppender(ServerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "dmsdaten";
    }

    @Override
    public JSONObject pullStatus(Interval interval) {
        if (interval != Interval.EarlyDaily) return null;

        Path datenPath = context.getDmsEngine().getDatenPath();
        JSONArray files = new JSONArray();
        // The directory stream is closed by try-with-resources and is not recursive, so files in
        // subdirectories are not listed.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(datenPath)) {
            for (Path file : stream) {
                // Directories and other non-regular entries are skipped. isRegularFile follows
                // symbolic links.
                if (Files.isRegularFile(file)) {
                    // Files.size and getLastModifiedTime can throw if a file disappears after it
                    // was listed. That error goes to the catch block and drops the entire report.
                    files.put(new JSONObject()
                            .put("name", file.getFileName().toString())
                            .put("size", Files.size(file))
                            .put("modified", Files.getLastModifiedTime(file).toMillis()));
                }
            }
        } catch (IOException e) {
            LOG.error("Fehler beim Auflisten des DMS-Datenverzeichnisses " + datenPath + ". Es werden keine Daten übermittelt", e);
            return null;
        }
        return new JSONObject().put("path", datenPath.toString()).put("files", files);
    }
}
