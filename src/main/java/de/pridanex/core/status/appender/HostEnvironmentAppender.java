/*
 * Reports only on EarlyDaily pulls and returns null on every other interval. It gives a snapshot
 * of host name, operating system, Java runtime, processor count, heap memory and disk space.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * Status-Appender "host": einmal täglich Betriebssystem, Java-Laufzeit, Speicher und freier
 * Plattenplatz des Servers.
 */
public class HostEnvironmentAppender implements StatusAppender {

    private final ServerContext context;

    public HostEnvironmentAppender(ServerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "host";
    }

    @Override
    public JSONObject pullStatus(Interval interval) {
        if (interval != Interval.EarlyDaily) return null;

        Runtime runtime = Runtime.getRuntime();
        File baseDir = context.getBaseDir();
        JSONObject data = new JSONObject();
        data.put("hostname", Utils.getLocalHostName("N/A"));
        data.put("os.name", System.getProperty("os.name"));
        data.put("os.version", System.getProperty("os.version"));
        data.put("os.arch", System.getProperty("os.arch"));
        data.put("java.version", System.getProperty("java.version"));
        data.put("java.vendor", System.getProperty("java.vendor"));
        data.put("processors", runtime.availableProcessors());
        // memory.max is the heap limit of the JVM, in bytes.
        data.put("memory.max", runtime.maxMemory());
        // Used memory is the current heap size minus its free part. For example, 512 MB total with
        // 200 MB free gives 312 MB.
        data.put("memory.used", runtime.totalMemory() - runtime.freeMemory());
        // Both disk figures are in bytes for the partition that holds the base directory.
        // File.getUsableSpace returns 0 if the path does not name a partition.
        data.put("disk.free", baseDir.getUsableSpace());
        data.put("disk.total", baseDir.getTotalSpace());
        return data;
    }
}
