package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemoveManualFromCore;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;

/**
 * Manual remove operation in the core, looking up home devices through the HDM API device manager.
 */
public class OperationRemoveManualFromHDMCore extends OperationRemoveManualFromCore {
	private HDMApiDeviceManager apiDeviceManager;
	
	
	/**
	 * The core device manager passed to the superclass is taken from the API device manager, so
	 * both work on the same devices.
	 */
	public OperationRemoveManualFromHDMCore(HDMApiDeviceManager apiDeviceManager, SpiDeviceManager spiDeviceManager) {
		super(apiDeviceManager.getDeviceManager(), spiDeviceManager);
		
		this.apiDeviceManager = apiDeviceManager;
	}
	
	
	/**
	 * Gets the internal home device for the specified UID.
	 * 
	 * @param uid the UID of the home device
	 * @return the internal home device for the specified UID
	 */
	@Override
	public HomeDeviceInternal getDeviceInternal(String uid) {
		return this.apiDeviceManager.getHomeDeviceInternal(uid);
	}
}
