/*
 * Describes one file touched by a DMS update: its location, name, date and whether it is new or
 * modified, rendered by toString for log output.
 */
package de.pridanex.core.update.dms;

import java.util.Date;

/**
 * Eine durch ein DMS-Update neu angelegte oder geänderte Datei.
 */
public class FileInfo {

    public enum FileAttribute {
        New, Modified
    }

    private final String path;
    private final String name;
    private final Date date;
    private FileAttribute attribute;

    /**
     * Defaults to New; setAttibute can change the attribute later.
     */
    public FileInfo(String path, String name, Date date) {
        this(path, name, date, FileAttribute.New);
    }

    public FileInfo(String path, String name, Date date, FileAttribute attribute) {
        this.path = path;
        this.name = name;
        this.date = date;
        this.attribute = attribute;
    }

    public void setAttibute(FileAttribute attribute) {
        this.attribute = attribute;
    }

    @Override
    public String toString() {
        // A null path drops both the directory and the slash, e.g. path null and name "a.txt" give
        // "a.txt (New, <date>)".
        return (path != null ? path + "/" : "") + name + " (" + attribute + ", " + date + ")";
    }
}
