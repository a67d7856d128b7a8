package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * The implementation of <code>HomeDeviceConfiguration15</code>.
 */
public class HomeDeviceConfigurationImpl15 implements HomeDeviceConfiguration15 {
	
	/**
	 * The configuration ID.
	 */
	protected ConfigIDImpl15 id;
	
	/**
	 * The configuration data.
	 */
	protected HomeDeviceConfigurationData9[] configurationData;
	
	/**
	 * The child configurations.
	 */
	protected HomeDeviceConfigurationImpl15[] childConfigurations;

	/**
	 * The configuration retry data.
	 */
	protected ConfigurationRetryImpl9 configurationRetryData;

	/**
	 * Default constructor.
	 */
	public HomeDeviceConfigurationImpl15() {
	}
	
	public void init(ConfigIDImpl15 id) {
		this.id = id;
	}

	/**
	 * Shares the parent's ID object instead of copying it.
	 */
	public void init(HomeDeviceConfigurationImpl15 parentConfiguration) {
		this.id = parentConfiguration.id;
	}

	/**
	 * Returns pooled parts and clears references. Every level is released, but only the retry
	 * object is handed back here directly; data entries and children release themselves
	 * recursively. Null slots, possible after a failed read, are skipped.
	 */
	public void release() {
		this.id = null;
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
	public ConfigID15 getConfigurationID() {
		return this.id;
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
	public HomeDeviceConfiguration15[] getChildConfigurations() {
		return this.childConfigurations;
	}

	/**
	 * Creates the array containing child configurations.
	 * 
	 * @param size the size of the array
	 */
	public void createEmptyChildArrays(int size) {
		// Replaces any existing children without releasing them. Call release() first if pooled
		// parts must be returned.
		this.childConfigurations = new HomeDeviceConfigurationImpl15[size];
	}

	/**
	 * Adds a child configuration.
	 * 
	 * @param config the child configuration
	 * @param index the index
	 */
	public void addChildConfiguration(HomeDeviceConfigurationImpl15 config, int index) {
		// Requires createEmptyChildArrays with a size greater than index; otherwise this throws.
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
