package com.zalnoren.mbs.services.zigbee.zcl.app.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Administration over methods for accepting or refusing OTA Upgrades.
 * <p>
 * This service can be used by control logic to accept or refuse OTA Upgrades and take control over when the download automatically begins and delegates.
 * </p>
 * 
 */
@ProviderType
public interface OTAUpgradeAdmin {
	/**
	 * Available fields in Upgrade parameters.
	 */
	/**
	 * Epoch (in seconds) when the upgrade should be started. Only applicable for Client with pushed upgrades.
	 */
	public static final String PARAMETER_UPGRADE_TIME = "upgrade.time";
	/**
	 * The value of the delay param is of type Long and it indicates when the upgrade should start in seconds. 
	 * If the value is 0 the upgrade should be started right away, 
	 * but if the value is 0xFFFFFFFF the upgrade should be a manual upgrade. 
	 * In that case the upgrade should not start automatically but it should wait for a user to 
	 * find and manually start the upgrade. Any other value should be a delay in seconds
	 * before the upgrade should start.
	 */
	public static final String PARAMETER_DELAY_TIME = "delay.time"; 
	/**
	 * Used to limit the maximum size of data blocks sent and received only for Client.
	 * <p>
	 * Defaults to device's preference.
	 * </p>
	 */
	public static final String PARAMETER_MAXIMUM_DATA_SIZE = "maximum.data.size";
	/**
	 * Used as flag to allow overwriting image type only for Server or when forcing upgrade.
	 * <p>
	 * Defaults to type 0x0000.
	 * </p>
	 */
	public static final String PARAMETER_OVERWRITE_IMAGE_TYPE = "overwrite.image.type";
	/**
	 * Used as flag to allow overwriting Manufacturer Id only for force upgrade only .
	 * <p>
	 * Defaults to corresponding Manufacturer Id.
	 * </p>
	 */	
	public static final String PARAMETER_OVERWRITE_MANUFACTURER_ID = "overwrite.manufacturer.id";
	/**
	 * Used as flag to disable header readout via the bound local control that is providing the upgrade with static or dynamic header in {@link #start(byte[], int, URL, java.util.Map)} method.
	 * <p>
	 * Defaults to false.
	 * </p>
	 */		
	public static final String PARAMETER_READOUT_DISABLED = "readout.disabled";
	/**
	 * Used as flag to obligate Client in force upgrade to force timeout on a currently running action when the state machine is stuck making use of the default implementation timescale given by the implementation itself.
	 * <p>
	 * Defaults to false.
	 * </p>
	 */			
	public static final String PARAMETER_TIMEOUT_STATE = "timeout.state";
	
	/**
	 * Default delay specific value to indicate manual upgrade
	 */
	public static final Long DELAY_TIME_MANUAL = 0xFFFFFFFFL;
		
	
	/**
	 * Start upgrade on specified location.
	 * <p>
	 * Actual upgrade process will be delegated to Client or Server
	 * implementations depending on the provided parameters.
	 * </p>
	 * 
	 * @param deviceIEEEAddress the zigbee device address
	 * @param destEndPoint the destination end-point to request on
	 * @param upgradeImage the upgrade image URI
	 * @param params upgrade parameters
	 * @throws IOException 
	 * @throws IllegalArgumentException when a parameter does not match it's type or fetching failed for specified URL
	 */
	public void start(byte[] deviceIEEEAddress, int destEndPoint, URL upgradeImage, Map<String, ?> params) throws IOException;
	
	/**
	 * Send new set of parameters
	 * 
	 * @param deviceIEEEAddress the zigbee device address
	 * @param params upgrade parameters
	 * @throws IOException
	 * @throws IllegalArgumentException when a parameter does not match it's type
	 * 
	 * @see #PARAMETER_UPGRADE_TIME
	 * @see #PARAMETER_DELAY_TIME
	 */
	public void updateParamters(byte[] deviceIEEEAddress, Map<String, ?> params) throws IOException;
	
	/**
	 * Retrieve an OTA Upgrades status for specified zigbee device.
	 * 
	 * @param deviceIEEEAddress the zigbee device address
	 * @return OTA Upgrade status, or null if upgrade state is not tracked
	 */
	public OTAUpgradeStatus getStatus(byte[] deviceIEEEAddress);

	
	/**
	 * Cancel any active OTA upgrade for specified zigbee device.
	 * 
	 * @param deviceIEEEAddress the zigbee device address
	 * @throws IOException if the upgrade was not successfully canceled or no active upgrade was found
	 */
	public void cancel(byte[] deviceIEEEAddress) throws IOException;
	
}
