/*
 * Wraps a DefaultDriverElementInfo by copying its UID, type, vendor and required version, and asks
 * the driver delegate for the runtime version.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DefaultDriverElementInfo;

/**
 * <code>DriverElementInfo</code> implementation. 
 * It is used internally by the Peripheral Admin service.
 */
public class DriverElementInfoImpl extends DefaultDriverElementInfo {
	//delegate for getRuntimeVersion
	private DriverInfoDelegate diDelegate;

	public DriverElementInfoImpl() {
	}

	public DriverElementInfoImpl(DefaultDriverElementInfo elInfo, DriverInfoDelegate diDelegate) {
		this.diDelegate = diDelegate;
		setUID(elInfo.getUID());
		setType(elInfo.getType());
		setVendor(elInfo.getVendor());
		setRequiredVersion(elInfo.getRequiredVersion());
	}

	public String getRuntimeVersion() {
		// Without a delegate, as after the no-argument constructor, the inherited runtime version
		// is returned.
		return diDelegate != null ? diDelegate.getRuntimeVersion(this) : super.getRuntimeVersion();
	}
}
