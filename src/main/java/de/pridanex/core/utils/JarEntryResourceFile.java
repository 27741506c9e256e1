/*
 * Wraps a jar entry as a resource file: the directory flag, the path and the modification time
 * come straight from the entry, and the file name is cut from the entry's path with a regular
 * expression.
 */
package de.pridanex.core.utils;

import java.nio.file.attribute.FileTime;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zugriff auf eine Resource Datei als Kapselung eines {@link JarEntry}s.
 */
class JarEntryResourceFile implements ResourceFile {


    /**
     * Verpackt ein {@link JarEntry} als Resource Datei.
     * @param file {@link JarEntry}
     * @return Resource Datei
     */
    public static JarEntryResourceFile toResourceFile(JarEntry file) {
        return new JarEntryResourceFile(file);
    }
    
    /// {@inheritDoc}
    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }
    
    /// {@inheritDoc}
    @Override
    public boolean isRegularFile() {
        // Any entry that is not a directory counts as a regular file.
        return !isDirectory();
    }
    
    /// {@inheritDoc}
    @Override
    public String getFileName() {
        Matcher m = fileName.matcher(getPath());
        if(m.matches())
            return m.group(1);
        // Reached when the path has no slash before its last segment, for example the top-level
        // entry "c.txt".
        throw new RuntimeException("Filename konnte nicht ermittelt werden");
    }
    
    /// {@inheritDoc}
    @Override
    public String getPath() {
        return file.getName();
    }
    
    public JarEntry getFile() {
        return file;
    }
    
    /// {@inheritDoc}
    @Override
    public FileTime getLastModifiedTime() {
        return file.getLastModifiedTime();
    }
    
    public String toString() {
        return getFileName();
    }
    
    
    
    /**
     * Group 1 is the last segment, with an optional trailing slash allowed: "a/b/c.txt" gives
     * "c.txt", and "a/dir/" gives "dir".
     */
    private static Pattern fileName = Pattern.compile(".*\\/([^\\/]+)\\/?");
    
    private JarEntry file;
    
    public JarEntryResourceFile(JarEntry file) {
        this.file = file;
    }
    
    
}
