package com.zalnoren.mbs.impl.services.da.internal.config;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

/**
 * Provides methods for managing the configuration of HomeDevices.
 */
public interface ApiConfigurationManager {


  	/**
  	 * Called once per api manager by the ConfigurationManager constructor; the result is collected
  	 * into the list handed to ConfigurationFailManager.
  	 */
  	public ApiConfigurationFailManager getApiConfigurationFailManager();


  	/**
     * Requests the implementor of spiID to supply the configuration list of its bundles.
     */
    public void spiAvailable(String spiID);


  	/**
     * Removes the configurationIDs supplied to this handler of spiID.
     */
    public void spiUnavailable(String spiID);


    /**
     * Returns true if this handler contains a configuration newer than configurationID for deviceInternal.
     */
    public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal, Object configurationID);


    /**
     * If there is a configuration for this deviceInternal returns true, otherwise false.
     */
    public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal);


    /**
     * Removes configuration for this deviceInternal;
     */
    public void removeConfigurationID(HomeDeviceInternal deviceInternal);



    /**
     * Returning null lets ConfigurationManager try the next api manager and finally fall back to
     * the class name.
     */
    public String toString(Object localConfigurationID);


  	/**
  	 * Only a result of 1 or more is taken by ConfigurationManager; anything lower passes to the
  	 * next api manager.
  	 */
  	public byte compare(Object queueConfigurationID, Object localConfigurationID);



  	/**
  	 * Called for every api manager in turn, from the last in the list to the first.
  	 */
  	public void performDeviceConfiguring(HomeDeviceInternal deviceInternal);
}
