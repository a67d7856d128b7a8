/*
 * Declares what an SPI-backed adapter adds to AdapterInternal: it is bound to a
 * HomeDeviceAdminSpi, reports which remove operations it supports, adds, removes and searches home
 * devices, checks whether a device SPI property may be set, and gives a minimal polling interval.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemove;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SPI adapter internal interface
 * 
 */
public interface AdapterSpiInternal extends AdapterInternal {
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi homeDeviceAdminSpi);
	public boolean hasRemove();
	public boolean hasRemoveParent();
	public boolean hasCancelRemove();
	public boolean isRemoveByUIDSupported();
	public HomeDeviceSpi addHomeDevice(HashMap<String, ?> properties);
	public void validateRemove(OperationRemove operation, String uid, boolean byUser, int numOperations);
	public void removeHomeDevice(HomeDeviceSpi device);
	public void removeHomeDevice(HomeDeviceSpi device, int numOperations);
	/**
	 * Removes by UID rather than by a HomeDeviceSpi reference; isRemoveByUIDSupported reports
	 * whether an implementation supports this.
	 */
	public void removeHomeDevice(String uid);
	public String validateSearch(boolean search, int timeLimit);
	public void searchHomeDevices(Map<String, String> filter);
	/**
	 * Same search as the single-argument overload, plus an int time limit like the one
	 * validateSearch takes.
	 */
	public void searchHomeDevices(Map<String, String> filter, int timeLimit);
	public void cancelRemoveHomeDevice(HomeDeviceSpi device, String appTaskId);
	public boolean hasAccessToSetDeviceSpiProperty(String pid, DAPropertyArray<String> cacheProps, String operationId, String uid, ArrayList<Object> cacheValue);	
	public long getMinimalPollingInterval();
}
