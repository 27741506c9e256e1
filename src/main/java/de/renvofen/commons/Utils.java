/*
 * Static helpers for parsing an argument string into a ParameterList, sorting a network exception
 * by walking its cause chain, reading class-path resources and files, writing a stack trace as
 * text, and formatting byte sizes for people to read.
 */
package de.renvofen.commons;

import de.renvofen.commons.parameter.ParameterList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General helpers.
 */
public final class Utils {

    /**
     * Matches either a double-quoted run with no inner quote (group 1, without the quotes) or a
     * run without whitespace (group 2). An unclosed quote therefore starts a plain token that
     * keeps its quote character.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private Utils() {
    }

    /** Text of one element when joining elements to a string. */
    public interface JoinToString<T> {

        String toString(T x);
    }

    /** True if every value is non-null and not blank. */
    public static boolean ensureNotEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /** Parses "-name value -flag ..."; values may be quoted. */
    public static ParameterList parseParameter(String arguments) {
        ParameterList list = new ParameterList();
        List<String> tokens = new ArrayList<>();
        // A null argument string is treated as empty and gives an empty list.
        Matcher m = TOKEN.matcher(arguments != null ? arguments : "");
        while (m.find()) {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // A lone "-" and any token that neither starts with "-" nor was taken as a value are
            // ignored.
            if (token.startsWith("-") && token.length() > 1) {
                // The next token is the value unless it starts with "-". So "-v -name "a b"" sets
                // v to "" and name to "a b", while "-n -5" makes -5 a further option. Quotes are
                // already stripped here, so a quoted "-x" is also taken as an option.
                boolean hasValue = i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-");
                list.setParameterValue(token.substring(1), hasValue ? tokens.get(++i) : "");
            }
        }
        return list;
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /** Tells whether the failure is a network problem on this side, of the remote host, or none. */
    public static ConnectionProblemType checkForConnectionProblemSource(Exception e) {
        // Walks from the outermost exception through its causes, and the first matching type
        // decides the result.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof NoRouteToHostException) {
                return ConnectionProblemType.LOCAL_NETWORK;
            }
            // ConnectException and NoRouteToHostException both extend SocketException, so the
            // LOCAL_NETWORK test must run first. Otherwise a no-route failure would be reported as
            // REMOTE_HOST.
            if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                return ConnectionProblemType.REMOTE_HOST;
            }
        }
        return ConnectionProblemType.FOREIGN_EXCEPTION;
    }

    /** The stack trace as text. */
    public static String toString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** A class path resource, with or without leading slash; null if there is none. */
    public static URL getResourceAsURL(String name) {
        // ClassLoader.getResource expects names without a leading slash, unlike Class.getResource,
        // so the slash is stripped.
        return Utils.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
    }

    /** A UTF-8 text resource of the class path. */
    public static String getResourceStringContent(String name) throws IOException {
        URL url = getResourceAsURL(name);
        if (url == null) {
            throw new FileNotFoundException("Ressource nicht gefunden: " + name);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String readFileContentAsString(File file, Charset charset) throws IOException {
        return Files.readString(file.toPath(), charset);
    }

    public static void writeStringToPath(Path path, String content, Charset charset) throws IOException {
        Files.writeString(path, content, charset);
    }

    /** E.g. 1536 gives "1.5 KiB", or "1.5 kB" with si (base 1000). */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Below one unit no prefix applies, and exp would be 0, for which charAt(exp - 1) would
        // fail.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit that is not above bytes. For 1536 with 1024 the log
        // ratio is about 1.06, so exp is 1, the prefix is "Ki", and 1536/1024 gives "1.5 KiB". The
        // decimal separator follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
