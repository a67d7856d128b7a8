package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;

/**
 * This class is subclass of
 * <code>HomeDeviceSpiPropertyChange</code>
 * that realize the operation for device status change.
 * 
 */
public class HomeDeviceSpiStatusChange extends HomeDeviceSpiPropertyChange<StatusInternal> {
	private boolean hasToStopStatusSet;
	private boolean hasToRefresh;

	public HomeDeviceSpiStatusChange(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceSpiCache,
			StatusInternal spiStatus, boolean hasToRefresh, boolean isSetSpiByHDM) {
		super(deviceSpiImpl, deviceSpiCache, spiStatus, isSetSpiByHDM);
		this.hasToRefresh = hasToRefresh;
		hasToStopStatusSet = false;
	}

	/**
	 * Get whether setting of the status has to stop
	 * 
	 * @return <code>{@link #hasToStopStatusSet}</code>
	 */
	public boolean hasToStopStatusSet() {
		return hasToStopStatusSet;
	}

	@Override
	protected boolean isCachePropertyUpdatedByAdapter() {
		return deviceSpiCache.isStatusUpdatedByAdapter();
	}

	public StatusInternal getCurrentValue() {
		return deviceSpiImpl.getSpiStatus();
	}

	public void setValue() {
		StatusInternal status = HDMSpiDeviceManager.getDeviceStatus(deviceSpiImpl);
		// A device already reported as REMOVED gets no further status changes.
		if (status != null && status.getCode() == StatusCodeInternal.REMOVED) {
			hasToStopStatusSet = true;
			return;
		}
		// set the status only if it differs from the cached one
		if (Utility.isStatusDifferent(deviceSpiCache.getSpiStatus(), value)) {
			deviceSpiCache.setSpiStatus(value, hasToRefresh, isSetSpiByHDM);
		} else {
			// The status is unchanged, so setting stops here. When the adapter started the change,
			// the cache is still marked as updated by it.
			hasToStopStatusSet = true;
			if (isSetSpiByHDM) {
				return;
			}
			// the operation is spawned by the adapter, so mark the status as updated by it
			deviceSpiCache.statusUpdatedByAdapter();
		}
	}

	public boolean equals(StatusInternal oldSpiStatus, StatusInternal newSpiStatus) {
		// Once setting has stopped, this change is treated as no change, so no event is fired.
		return hasToStopStatusSet ||
				oldSpiStatus == newSpiStatus || oldSpiStatus != null && !Utility.isStatusDifferent(oldSpiStatus, newSpiStatus);
	}

	public void fireEvent(StatusInternal oldSpiStatus, StatusInternal newSpiStatus) {
		// Only the old status is passed on; the manager takes the new one from the device.
		deviceSpiImpl.getSpiDeviceManager().deviceSpiStatusChanged(deviceSpiImpl, oldSpiStatus);
	}

	/**
	 * Returns always <code>null</code>.
	 */
	public final HomeDeviceInternal getConfiguringDeviceInternal() {
		return null;
	}
}
