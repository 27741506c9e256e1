/*
 * A mutable holder for facts about the running system: the core's startup time, version and build,
 * the API build, the DMS name, vendor and version, and the vendor's contact data. Callers fill it
 * through the setters at startup and read it back through the getters. Every field stays 0 or null
 * until it is set, and nothing validates or synchronises the values.
 */
package de.pridanex.core;

import de.pridanex.api.VERSION;
import de.lanvotix.globals.Version;

/**
 * Angaben zum laufenden System (Server-Version, DMS und Hersteller), die beim Start gesetzt werden.
 */
public class SystemInformation {

	/**
	 * Stored as given by the caller. The code applies no unit or conversion to it.
	 */
	private long serverCoreStartupTime;
	private VERSION serverCoreVersion;
	private int serverCoreBuild;
	private int apiBuild;
	private String dmsName;
	private String dmsVendor;
	private Version dmsVersion;
	private String vendor;
	private String vendorMail;
	private String vendorPhone;
	private String vendorFax;
	private String vendorWeb;

	public void setServerCoreStartupTime(long serverCoreStartupTime) {
		this.serverCoreStartupTime = serverCoreStartupTime;
	}

	public void setServerCoreVersion(VERSION serverCoreVersion) {
		this.serverCoreVersion = serverCoreVersion;
	}

	public void setServerCoreBuild(int serverCoreBuild) {
		this.serverCoreBuild = serverCoreBuild;
	}

	public void setApiBuild(int apiBuild) {
		this.apiBuild = apiBuild;
	}

	/**
	 * Returns null if setDmsName has not been called yet.
	 */
	public String getDmsName() {
		return dmsName;
	}

	public void setDmsName(String dmsName) {
		this.dmsName = dmsName;
	}

	public void setDmsVendor(String dmsVendor) {
		this.dmsVendor = dmsVendor;
	}

	public Version getDmsVersion() {
		return dmsVersion;
	}

	public void setDmsVersion(Version dmsVersion) {
		this.dmsVersion = dmsVersion;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVendorMail() {
		return vendorMail;
	}

	public void setVendorMail(String vendorMail) {
		this.vendorMail = vendorMail;
	}

	public String getVendorPhone() {
		return vendorPhone;
	}

	public void setVendorPhone(String vendorPhone) {
		this.vendorPhone = vendorPhone;
	}

	public void setVendorFax(String vendorFax) {
		this.vendorFax = vendorFax;
	}

	public void setVendorWeb(String vendorWeb) {
		this.vendorWeb = vendorWeb;
	}

}
