/*
 * Holds a fixed major.minor.patch and a build number that can still be set later. The build starts
 * at -1, meaning it is not set.
 */
package de.pridanex.api;

/**
 * Versionsangabe des Server-Kerns: Major.Minor.Patch und die Build-Nummer aus dem Manifest.
 */
public final class VERSION {

	private final int major;
	private final int minor;
	private final int patch;
	private int build = -1;

	public VERSION(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	@Override
	public String toString() {
		// With build 57, 3.1.4 prints "3.1.4 (Build 57)". While build is negative, only "3.1.4" is
		// printed.
		return major + "." + minor + "." + patch + (build >= 0 ? " (Build " + build + ")" : "");
	}
}
