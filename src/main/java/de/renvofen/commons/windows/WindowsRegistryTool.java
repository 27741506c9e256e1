/*
 * Runs the reg command-line tool as a child process and reads its text output to test whether
 * registry keys exist and to read string values. query merges stderr into stdout and returns null
 * on a nonzero exit code. existsRegPath and queryRegSZ both treat null as absent.
 */
package de.renvofen.commons.windows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the Windows registry through "reg query". Only usable on Windows; elsewhere the call fails
 * with an IOException.
 */
public final class WindowsRegistryTool {

    public enum RootKey {
        HKLM, HKCU, HKCR, HKU, HKCC
    }

    private WindowsRegistryTool() {
    }

    public static boolean existsRegPath(RootKey root, String path) throws IOException, InterruptedException {
        return query(root, path, null) != null;
    }

    /** The REG_SZ value, or null if the key or value does not exist. */
    public static String queryRegSZ(RootKey root, String path, String valueName) throws IOException, InterruptedException {
        String output = query(root, path, valueName);
        if (output == null) {
            return null;
        }
        for (String line : output.split("\\R")) {
            // Each value row has the form name, type, data, split by runs of two or more spaces or
            // by tabs. With a limit of 3, spacing inside the data stays in parts[2].
            String[] parts = line.trim().split("\\s{2,}|\\t", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].equals("REG_SZ")) {
                return parts[2];
            }
        }
        return null;
    }

    private static String query(RootKey root, String path, String valueName) throws IOException, InterruptedException {
        ProcessBuilder pb = valueName == null
                ? new ProcessBuilder("reg", "query", root + "\\" + path)
                : new ProcessBuilder("reg", "query", root + "\\" + path, "/v", valueName);
        Process process = pb.redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read completely before waitFor, so the child cannot block on a full pipe.
        process.getInputStream().transferTo(out);
        return process.waitFor() == 0 ? out.toString(Charset.defaultCharset()) : null;
    }
}
