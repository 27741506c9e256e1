/*
 * Holds a version number as six int parts and orders versions field by field, major first and
 * build last. parseString splits the trimmed text on dots into at most four non-negative numbers
 * and fills missing parts with 0. Phase and phaselevel are never read from text, so they stay 0
 * there. equals is defined through compareTo and hashCode over the same six fields, so equal
 * versions hash alike. toString prints only the first three parts, so versions that differ only in
 * phase, phaselevel or build print the same.
 */
package de.lanvotix.globals;

import java.io.Serializable;
import java.util.Objects;

/**
 * Versionsnummer der Form "major.minor.revision" (z.B. "7.33.0"), dazu Phase, Phasenstufe und
 * Build. Verglichen wird in der Reihenfolge major, minor, revision, phase, phaselevel, build.
 */
public class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	private int major;
	private int minor;
	private int revision;
	private int phase;
	private int phaselevel;
	private int build;

	public Version() {
	}

	public Version(int major, int minor, int revision) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	/**
	 * Copies all six fields, so the copy compares equal to other.
	 */
	public Version(Version other) {
		this(other.major, other.minor, other.revision);
		this.phase = other.phase;
		this.phaselevel = other.phaselevel;
		this.build = other.build;
	}

	/**
	 * Liest eine Version aus "major[.minor[.revision[.build]]]", z.B. "7.33.0" oder "12.2".
	 *
	 * @throws VersionFormatException wenn die Zeichenkette keine solche Version ist
	 */
	public static Version parseString(String s) throws VersionFormatException {
		if (s == null)
			throw new VersionFormatException("Keine Version angegeben");
		// Limit -1 keeps trailing empty parts, so "7.33." yields an empty last part that parseInt
		// rejects. A blank string gives one empty part and fails the same way.
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length > 4)
			throw new VersionFormatException("Ungültige Version: " + s);
		// Parts not given stay 0, so "12.2" becomes 12.2.0 with build 0.
		int[] values = new int[4];
		for (int i = 0; i < parts.length; i++) {
			try {
				values[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new VersionFormatException("Ungültige Version: " + s);
			}
			// parseInt accepts a leading minus sign, as in "7.-1", so negative parts are turned
			// away here.
			if (values[i] < 0)
				throw new VersionFormatException("Ungültige Version: " + s);
		}
		Version v = new Version(values[0], values[1], values[2]);
		v.build = values[3];
		return v;
	}

	@Override
	public int compareTo(Version o) {
		// The first differing field decides. For 7.33.0 against 7.4.9 the loop stops at minor, and
		// since 33 > 4, 7.33.0 is newer despite the lower revision. Integer.compare avoids the
		// overflow a subtraction could cause.
		int[] a = { major, minor, revision, phase, phaselevel, build };
		int[] b = { o.major, o.minor, o.revision, o.phase, o.phaselevel, o.build };
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return Integer.compare(a[i], b[i]);
		}
		return 0;
	}

	/** @return true, wenn diese Version neuer als <code>other</code> ist */
	public boolean isNewer(Version other) {
		return compareTo(other) > 0;
	}

	/** @return true, wenn diese Version älter als <code>other</code> ist */
	public boolean isOlder(Version other) {
		return compareTo(other) < 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Because equality goes through compareTo, it agrees with the ordering and with hashCode
		// over the same fields.
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, revision, phase, phaselevel, build);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revision;
	}

	/** @return "major.minor", z.B. "7.33" */
	public String getShortVersion() {
		return major + "." + minor;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public int getPhaseInt() {
		return phase;
	}

	public void setPhaseInt(int phase) {
		this.phase = phase;
	}

	public int getPhaselevel() {
		return phaselevel;
	}

	public void setPhaselevel(int phaselevel) {
		this.phaselevel = phaselevel;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}
}
