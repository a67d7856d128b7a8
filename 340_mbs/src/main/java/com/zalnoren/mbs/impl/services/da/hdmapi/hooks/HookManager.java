/*
 * Owns the four hook trackers and coordinates their start and stop with a small opening/closed
 * state guarded by managerLock. open creates the trackers outside that lock. If close arrives
 * while open is still running, close only sets isClosed and leaves the tracker shutdown to the end
 * of open. The trackers take their snapshots under the device manager's lock, which is reachable
 * only after open has set deviceManager. The security helper exists only when BaseSecurity reports
 * security.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add.DeviceAddHookTracker;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

import org.osgi.framework.BundleContext;

public class HookManager {

	private boolean isClosed;
	private boolean isOpening;
	private Object managerLock;
	
	private Activator activator;
	private HookSecurityImpl secImpl;
	private DeviceManager deviceManager;
	private DCOModifyHookTracker dcoModifyHookTracker;
	private DeviceAddHookTracker deviceAddHooktracker;
	private DeviceValidateHookTracker deviceValidateHookTracker;
	private ZoneValidateHookTracker zoneValidateHookTracker;
	
	public HookManager(Activator activator, CorePoolManager coreManager) {
		this.activator = activator;
		this.managerLock = new Object();
		this.secImpl = BaseSecurity.hasSecurity() ? new HookSecurityImpl(coreManager) : null;
	}
	
	public void open(BundleContext bc, DACore da, HDMApiManager apiManager, HDMApiDeviceManager apiDeviceManager) {
		synchronized (managerLock) {
			// Once closed, the manager never opens again. isOpening tells a concurrent close to
			// leave the tracker shutdown to this method.
			if (isClosed) {
				return;
			}
			this.isOpening = true;
		}
		
		this.deviceManager = da.getDeviceManager();
		try {
			dcoModifyHookTracker = new DCOModifyHookTracker(this, apiDeviceManager, bc);
			deviceAddHooktracker = new DeviceAddHookTracker(this, activator, bc, da, deviceManager, apiManager);
			deviceValidateHookTracker = new DeviceValidateHookTracker(this, bc, da);
			zoneValidateHookTracker = new ZoneValidateHookTracker(this, bc, da);
		} catch (IllegalStateException e) {}
		
		synchronized (managerLock) {
			this.isOpening = false;
		}
		// A close that ran while isOpening was true returned without closing anything, so the
		// trackers are closed here instead.
		if (this.isClosed) {
			closeHookTrackers();
		}
	}
	
	public void close() {
		synchronized (managerLock) {
			isClosed = true;
			if (isOpening) {
				return;
			}
		}
		closeHookTrackers();
	}
	
	private void closeHookTrackers() {
		if (dcoModifyHookTracker != null) {
			dcoModifyHookTracker.close();
		}
		if (deviceAddHooktracker != null) {
			deviceAddHooktracker.close();
		}
		if (deviceValidateHookTracker != null) {
			deviceValidateHookTracker.close();
		}
		if (zoneValidateHookTracker != null) {
			zoneValidateHookTracker.close();
		}
	}
	
	public HookSecurityImpl getSecurityImpl() {
		return secImpl;
	}
	
	/**
	 * Hook snapshots lock on the device manager's lock, not on managerLock. This requires open to
	 * have run, since deviceManager is set there.
	 */
	public Object getLock() {
		return deviceManager.getLock();
	}

	public boolean isClosed() {
		return deviceManager.isClosed();
	}

	public Activator getActivator() {
		return activator;
	}
	
	/**
	 * A String[] value is formatted with CommonUtility.arrayToString and anything else with
	 * String.valueOf, so a null value logs as "null".
	 */
	public static void debugHook(HomeDeviceImpl device, String key, Object value) {
		value = value instanceof String[] ? CommonUtility.arrayToString((String[]) value) : String.valueOf(value);
		HDMApiLog.debugHooks("The device '" + device.getUID() + "' doesn't match to hook with registration property '" + key + "' and property value '" + value +'\'');
	}
	
	/**
	 * Requires open to have created dcoModifyHookTracker.
	 */
	public void deviceAdded(HomeDeviceImpl device) {
		dcoModifyHookTracker.deviceAdded(device);
	}
	
	public void dcoAdded(HomeDeviceImpl device, HomeDeviceInternal deviceInternal, DeviceClassObjectApiImpl dco) {
		dcoModifyHookTracker.dcoAdded(device, deviceInternal, dco);
	}
	
	public void dcoRemoved(HomeDeviceInternal deviceInternal) {
	}
	
	public DeviceAddHookTracker getDeviceAddHookTracker() {
		return deviceAddHooktracker;
	}

	public DeviceValidateHookTracker getDeviceValidateHookTracker() {
		return deviceValidateHookTracker;
	}

	public ZoneValidateHookTracker getHomeZoneValidateHookTracker() {
		return zoneValidateHookTracker;
	}
	
}
