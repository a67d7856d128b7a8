package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * The implementation of <code>HomeDeviceConfiguration9</code>.
 */
public class HomeDeviceConfigurationImpl9 implements HomeDeviceConfiguration9 {
	
	/**
	 * The configuration name.
	 */
	protected String configName;
	
	/**
	 * The configuration data.
	 */
	protected HomeDeviceConfigurationData9[] configurationData;
	
	/**
	 * The child configurations.
	 */
	protected HomeDeviceConfiguration9[] childConfigurations;

	/**
	 * The configuration retry data.
	 */
	protected ConfigurationRetryImpl9 configurationRetryData;

	/**
	 * Default constructor.
	 */
	public HomeDeviceConfigurationImpl9() {
	}
	
	/**
	 * Configurations of this type are identified by name only, with no version, unlike
	 * HomeDeviceConfigurationImpl15.
	 */
	public void init(String configName) {
		this.configName = configName;
	}

	/**
	 * Inherits the parent's name so that children report the same configuration name.
	 */
	public void init(HomeDeviceConfigurationImpl9 parentConfiguration) {
		this.configName = parentConfiguration.configName;
	}

	/**
	 * Clears the name and releases pooled parts. The retry object goes back to
	 * ConfigurationPools9, and data entries and children release themselves recursively. Null
	 * slots are skipped, so a partly filled array is acceptable.
	 */
	public void release() {
		this.configName = null;
		if (this.configurationData != null) {
			int i = this.configurationData.length;
			while (i-- > 0) {
				if (this.configurationData[i] != null) {
					this.configurationData[i].release();
				}
			}
			this.configurationData = null;
		}
		if (this.configurationRetryData != null) {
			ConfigurationPools9.release(this.configurationRetryData);
			this.configurationRetryData = null;
		}
		if (this.childConfigurations != null) {
			int i = this.childConfigurations.length;
			while (i-- > 0) {
				if (this.childConfigurations[i] != null) {
					this.childConfigurations[i].release();
				}
			}
			this.childConfigurations = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getConfigurationName() {
		return this.configName;
	}

	/**
	 * {@inheritDoc}
	 */
	public HomeDeviceConfigurationData9[] getConfigurationData() {
		return this.configurationData;
	}

	/**
	 * {@inheritDoc}
	 */
	public HomeDeviceConfiguration9[] getChildConfigurations() {
		return this.childConfigurations;
	}

	/**
	 * Creates the array containing child configurations.
	 * 
	 * @param size the size of the array
	 */
	public void createEmptyChildArrays(int size) {
		// The array is typed as HomeDeviceConfigurationImpl9[], so only that implementation can be
		// stored through addChildConfiguration.
		this.childConfigurations = new HomeDeviceConfigurationImpl9[size];
	}

	/**
	 * Adds a child configuration.
	 * 
	 * @param config the child configuration
	 * @param index the index
	 */
	public void addChildConfiguration(HomeDeviceConfigurationImpl9 config, int index) {
		// Requires createEmptyChildArrays to have been called with a size greater than index.
		this.childConfigurations[index] = config;
	}

	/**
	 * Sets the configuration retry data.
	 * 
	 * @param configRetryImpl the configuration retry data
	 */
	public void setConfigurationRetry(ConfigurationRetryImpl9 configRetryImpl) {
		this.configurationRetryData = configRetryImpl;
	}

	/**
	 * {@inheritDoc}
	 */
	public ConfigurationRetry9 getConfigurationRetry() {
		return this.configurationRetryData;
	}

	/**
	 * Sets the configuration data.
	 * 
	 * @param configurationData the configuration data
	 */
	public void setConfigurationData(HomeDeviceConfigurationData9[] configurationData) {
		this.configurationData = configurationData;
	}
}
