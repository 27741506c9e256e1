package de.renvofen.commons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File system helpers.
 */
public final class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Copies a file or a directory tree, replacing existing files. If the target is an existing
     * directory, the source is copied into it.
     */
    public static void copy(File source, File target) throws IOException {
        Path src = source.toPath();
        // If the target is an existing directory, the source goes inside it under its own name;
        // otherwise the target is the new name.
        Path dst = target.isDirectory() ? target.toPath().resolve(source.getName()) : target.toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            // Files.walk lists the source itself first and every parent before its children, so
            // directories exist before files are copied into them. For the source itself,
            // relativize gives an empty path, so t is dst.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    // COPY_ATTRIBUTES keeps timestamps such as last-modified.
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /** Moves a file or directory, replacing an existing target file. */
    public static void move(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // z.B. über Laufwerksgrenzen: kopieren und löschen
            copy(source, target);
            if (!delete(source)) {
                throw new IOException("Quelle " + source + " konnte nach dem Kopieren nicht gelöscht werden", e);
            }
        }
    }

    /** Deletes a file or a directory with everything in it; false if something remained. */
    public static boolean delete(File file) {
        return delete(file, false);
    }

    /**
     * Deletes everything in the directory; with contentOnly false the directory itself too.
     * Returns false if something remained.
     */
    public static boolean delete(File file, boolean contentOnly) {
        boolean ok = true;
        // null for a plain file, a missing path or an unreadable directory; the recursion stops
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Keeps deleting the other children after one fails; the result is false if any
                // failed.
                ok &= delete(child, false);
            }
        }
        // A path that does not exist counts as deleted and returns true.
        if (!contentOnly && file.exists() && !file.delete()) {
            LOG.warn("{} konnte nicht gelöscht werden", file);
            ok = false;
        }
        return ok;
    }

    /** Makes sure the directory exists and is writable. */
    public static void checkOrCreateDir(File dir) throws FileUtilsException {
        // mkdirs also creates missing parents. If the path exists but is a file, the isDirectory
        // check below reports it.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileUtilsException("Verzeichnis " + dir.getAbsolutePath() + " konnte nicht angelegt werden");
        }
        if (!dir.isDirectory()) {
            throw new FileUtilsException(dir.getAbsolutePath() + " ist kein Verzeichnis");
        }
        if (!dir.canWrite()) {
            throw new FileUtilsException("Verzeichnis " + dir.getAbsolutePath() + " ist nicht beschreibbar");
        }
    }

    /** True if the directory holds a file of that name, ignoring case. */
    public static boolean fileExistsIgnoreCase(String directory, String fileName) {
        // A null directory, a missing one or an unreadable one gives false.
        String[] names = directory != null ? new File(directory).list() : null;
        if (names != null) {
            for (String name : names) {
                if (name.equalsIgnoreCase(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getFilenameWithoutExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names like ".profile" whole. "a.tar.gz" gives "a.tar", since only the last
        // extension is removed.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Appends the content of source to target. */
    public static void appendFile(Path source, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            Files.copy(source, out);
        }
    }

    /** Zips the content of the directory (paths relative to it) into the archive file. */
    public static void createArchiveFromPath(File directory, File archive) throws IOException {
        Path base = directory.toPath();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(base)) {
            // Files are collected before the archive is opened, and the archive is skipped if it
            // sits inside the directory, so it is never zipped into itself.
            paths.filter(Files::isRegularFile).filter(p -> !p.equals(archive.toPath())).forEach(files::add);
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
            for (Path p : files) {
                // ZIP entry names use '/' whatever the platform separator is.
                zip.putNextEntry(new ZipEntry(base.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }

    /** MD5 and SHA-512 of the file; Whirlpool too where a security provider offers it. */
    public static FileDigest calculateFileDigest(File file) throws IOException {
        MessageDigest md5 = digest("MD5");
        MessageDigest sha512 = digest("SHA-512");
        // null when no installed security provider offers Whirlpool; it is then skipped and left
        // null in the result.
        MessageDigest whirlpool = digest("WHIRLPOOL");
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
                sha512.update(buffer, 0, n);
                if (whirlpool != null) {
                    whirlpool.update(buffer, 0, n);
                }
            }
        }
        // HexFormat.of() writes lower case hex, as FileDigest expects.
        HexFormat hex = HexFormat.of();
        return new FileDigest(hex.formatHex(md5.digest()), hex.formatHex(sha512.digest()),
                whirlpool != null ? hex.formatHex(whirlpool.digest()) : null);
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
