/*
 * A plain holder for software version details, filled field by field through its setters and read
 * back through its getters. Nothing links one field to another, and no value is checked, trimmed
 * or defaulted.
 */
package com.hg.osgi.fwk.services.platform;

/**
 * The versions of the software the gateway runs: operating system, board support package, JVM,
 * application, and the vendor's name, information and URL.
 */
public class SoftwareVersion {

	/**
	 * All nine fields start null. The only constructor is the implicit no-argument one, so a field
	 * stays null until its setter is called, and a getter then returns null.
	 */
	private String osName;

	private String osVersion;

	private String bspVersion;

	private String jvmVersion;

	private String softwareName;

	private String softwareVersion;

	private String vendor;

	private String vendorInfo;

	/**
	 * Kept as plain text. Nothing here checks that the value parses as a URL or is non-empty.
	 */
	private String vendorURL;

	/**
	 * Each getter returns the stored reference as it is, so a caller sees the last value set,
	 * including null.
	 */
	public String getOsName() {
		return osName;
	}

	public void setOsName(final String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(final String osVersion) {
		this.osVersion = osVersion;
	}

	public String getBspVersion() {
		return bspVersion;
	}

	public void setBspVersion(final String bspVersion) {
		this.bspVersion = bspVersion;
	}

	public String getJvmVersion() {
		return jvmVersion;
	}

	public void setJvmVersion(final String jvmVersion) {
		this.jvmVersion = jvmVersion;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public void setSoftwareName(final String softwareName) {
		this.softwareName = softwareName;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(final String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(final String vendor) {
		this.vendor = vendor;
	}

	public String getVendorInfo() {
		return vendorInfo;
	}

	public void setVendorInfo(final String vendorInfo) {
		this.vendorInfo = vendorInfo;
	}

	public String getVendorURL() {
		return vendorURL;
	}

	public void setVendorURL(final String vendorURL) {
		this.vendorURL = vendorURL;
	}
}
