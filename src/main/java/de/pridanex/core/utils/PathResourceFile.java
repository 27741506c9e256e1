package de.pridanex.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * Zugriff auf eine Resource Datei als Kapselung eines echten {@link Path Pfades}.
 * Diese Klasse wird verwendet, wenn sich die Resourcen als normale Dateien auf
 * dem Dateisystem befinden.
 */
class PathResourceFile implements ResourceFile {

    /**
     * Verpackt einen {@link Path Pfad} als Resource Datei.
     * @param p Zu verarbeitender Pfad
     * @return Verpackter Pfad als Resource Schnittstelle
     */
    public static ResourceFile toResourceFile(Path p) {
        return new PathResourceFile(p);
    }


    /// {@inheritDoc}
    @Override
    public boolean isDirectory() {
        return Files.isDirectory(file);
    }
    
    /// {@inheritDoc}
    @Override
    public boolean isRegularFile() {
        // Unlike the jar variant, a path can be neither directory nor regular file, for example
        // when it does not exist.
        return Files.isRegularFile(file);
    }
    
    /// {@inheritDoc}
    @Override
    public String getFileName() {
        // Throws a NullPointerException for a root path, whose file name is null.
        return file.getFileName().toString();
    }
    
    /// {@inheritDoc}
    @Override
    public String getPath() {
        return file.toString();
    }
    
    public Path getFile() {
        return file;
    }

    /// {@inheritDoc}
    @Override
    public FileTime getLastModifiedTime() {
        try {
            // Returns null when the time cannot be read, so callers must handle a missing time.
            return Files.getLastModifiedTime(file);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public String toString() {
        return getFileName();
    }
    
    
    
    private Path file;
    
    public PathResourceFile(Path path) {
        this.file = path;
    }
}
