package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCancelRemove;

/**
 * This class is responsible for cancellation of removing the devices from HDM.
 * It looks up the devices by UID through the home device manager.
 * 
 */
public class OperationCancelRemoveHDM extends OperationCancelRemove {

	/** The home device manager implementation. */
	private HDMApiDeviceManager apiDeviceManager;

	/**
	 * Creates new instance of the class with received parameters.
	 *
	 * @param apiDeviceManager The home device manager implementation.
	 */
	protected OperationCancelRemoveHDM(final HDMApiDeviceManager apiDeviceManager) {
		// The superclass is given the plain device manager, while UID lookups go through the API
		// manager.
		super(apiDeviceManager.getDeviceManager());
		this.apiDeviceManager = apiDeviceManager;
	}

	@Override
	public HomeDeviceInternal getDeviceInternal(final String uid) {
		// Looks up the device by UID through the API device manager, so only devices that manager
		// knows are found.
		return this.apiDeviceManager.getHomeDeviceInternal(uid);
	}

}
