package com.zalnoren.mbs.impl.services.remote.backup;

/**
 *Container for information about BackupProvider (Bundle(symbolic name and version) and Data version)
 *</p>
 */
public class BackupProviderInfo {

	/**
	 * Values are kept as plain text. The version is parsed into an OSGi Version only when
	 * Activator.getBundle matches it against installed bundles.
	 */
	private String symbolicName;
	/**
	 * Bundle version, not data version. Serializer writes it under "version", and dataVersion
	 * under "data-version".
	 */
	private String version;
	private String dataVersion;

	/**Creates a new <code>BackupProviderInfo</code>
	 * @param symbolicName symbolic name of Bundle that service which is provided by BackupProvider
	 * @param version version of the Bundle
	 * @param dataVersion version of data that can be processed by BackupProvider
	 */
	public BackupProviderInfo(String symbolicName, String version,
			String dataVersion) {
		super();
		this.symbolicName = symbolicName;
		this.version = version;
		this.dataVersion = dataVersion;
	}

	/**
	 * Retrieves symbolic name - the Bundle-SymbolicName
	 * @return symbolic name
	 */
	public String getSymbolicName() {
		return symbolicName;
	}
	/**
	 * Retrieves the bundle version
	 * @return bundle version
	 */
	public String getBundleVersion() {
		return version;
	}
	/**
	 * Retrieves the data version
	 * @return data version
	 */
	public String getDataVersion() {
		return dataVersion;
	}
}
