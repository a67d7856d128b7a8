package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemoveManualFromApi;

/**
 * Manual remove operation started from the HDM API, looking up home devices through the HDM API device manager.
 */
public class OperationRemoveManualFromHDMApi extends OperationRemoveManualFromApi {
	private HDMApiDeviceManager apiDeviceManager;

	public OperationRemoveManualFromHDMApi(HDMApiDeviceManager apiDeviceManager) {
		// The superclass gets the underlying device manager, so a null apiDeviceManager throws
		// NullPointerException here.
		super(apiDeviceManager.getDeviceManager());
		this.apiDeviceManager = apiDeviceManager;
	}

	@Override
	public HomeDeviceInternal getDeviceInternal(String uid) {
		// Lookups by UID go through the HDM API manager rather than the manager given to the
		// superclass.
		return this.apiDeviceManager.getHomeDeviceInternal(uid);
	}
}
