/*
 * Represents a node in a tree of home device configurations: an ID, data entries, child
 * configurations and optional retry settings. A child made with init(parent) shares the parent's
 * ID object. Child slots are created by createEmptyChildArrays and then filled by index with
 * addChildConfiguration. release hands the node to ConfigurationPools, and releaseByPool calls
 * release on each data entry and child and passes the retry settings to the pool.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.ConfigurationID;
import com.zalnoren.mbs.services.hdm.config.ConfigurationRetry;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigurationData;

/**
 * <code>HomeDeviceConfiguration</code> implementation class.
 * 
 * @see com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration
 *
 */
public class HomeDeviceConfigurationImpl implements HomeDeviceConfiguration {
	
  protected ConfigurationIDImpl              			   id;
  protected HomeDeviceConfigurationData[]    			   configurationData;    
  protected HomeDeviceConfiguration[]		      		   childConfigurations;
  protected ConfigurationRetryImpl               		   configurationRetryData;
  
	public void init(ConfigurationIDImpl id) {
		this.id = id;
	}
	
	/**
	 * The ID reference is shared, not copied; releaseByPool only nulls this field, so a child
	 * never releases the shared ID.
	 */
	public void init(HomeDeviceConfigurationImpl parent) {
		this.id = parent.id;
	}
	
	public void release() {
		ConfigurationPools.release(this); // release by pool
	}

	/**
	 * This method is called when pool return configuration back to its pool.
	 */
	public void releaseByPool() {
		id            = null;
		if (configurationData != null) {
			//release children references
			int i = configurationData.length;
			while( i-- > 0 ) {
				if (configurationData[i] != null) {
					configurationData[i].release();
				}
			}
			configurationData = null;
		}
		
		if (configurationRetryData != null) {
			ConfigurationPools.release(configurationRetryData);
			configurationRetryData = null;
		}
		
		if (childConfigurations != null) {
			int i = childConfigurations.length;
			// Null slots are skipped, since createEmptyChildArrays leaves every slot null until
			// addChildConfiguration fills it.
			while (i-- > 0 ) {
				if (childConfigurations[i] != null) {
					childConfigurations[i].release();
				}
			}
			childConfigurations = null;
		}
	}
	
	public ConfigurationID getConfigurationID() {
		return id;
	}

	public HomeDeviceConfigurationData[] getConfigurationData() {
		return configurationData;
	}

	public HomeDeviceConfiguration[] getChildConfigurations() {
		return childConfigurations;
	}
	
	/**
	 * Must be called before addChildConfiguration; for n = 3 the valid indexes are 0 to 2, and
	 * index 3 throws ArrayIndexOutOfBoundsException.
	 */
	public void createEmptyChildArrays(int n) {
		childConfigurations = new HomeDeviceConfigurationImpl[n];
	}
	
	public void addChildConfiguration(HomeDeviceConfigurationImpl configuration, int index) {
		childConfigurations[index] = configuration;
	}
	
	public void setConfigurationRetry(ConfigurationRetryImpl configurationRetry) {
		this.configurationRetryData = configurationRetry;
	}
	
	public ConfigurationRetry getConfigurationRetry() {
		return configurationRetryData;
	}	
		
	public void setConfigurationData(HomeDeviceConfigurationData[] configurationData) {
		this.configurationData = configurationData;
	}
	
}
