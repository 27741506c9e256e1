/*
 * Supplies the layout, file paths, backup count and size limit for the rolling log files.
 */
package de.pridanex.core.log;

import java.nio.file.Path;

/**
 * Einstellungen der Log-Dateien des Servers.
 */
public interface LoggerConfiguration {

    String getPatternLayout();

    Path getServerLogFilePath();

    Path getAcuLogFilePath();

    int getMaxBackupIndex();

    String getMaxFileSize();
}
