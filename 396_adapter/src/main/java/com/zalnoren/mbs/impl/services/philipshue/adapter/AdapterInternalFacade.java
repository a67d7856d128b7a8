/*
 * Gives device and DCO objects a narrow handle on the adapter: each method forwards directly to
 * the AdapterImpl passed in. Lookups go by driver type, device id and bridge MAC, by adapter UID
 * filtered by device kind, or by group name.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;

import java.util.Set;

public class AdapterInternalFacade {
	private AdapterImpl adapterImpl;
	public AdapterInternalFacade(AdapterImpl adapterImpl){
		this.adapterImpl=adapterImpl;
	}
	public HomeDeviceAdminSpi getHomeDeviceAdminSpi(){
		return adapterImpl.getHomeDeviceAdminSpi();
	}
	public DeviceSpiImpl findAdapterDeviceSpi(PhilipsHueDevice.Type type, String driverDeviceId,String bridgeMacAddr){
		return adapterImpl.findAdapterDeviceSpi(type, driverDeviceId,bridgeMacAddr);
	}
	public DeviceSpiImpl findAdapterDeviceSpi(String adapterDeviceUID,boolean controller,boolean bridges,boolean lights,boolean groups){
		// The four flags are passed unchanged to findAdapterSpi and choose which kinds of device
		// the UID is matched against.
		return adapterImpl.findAdapterSpi(adapterDeviceUID,controller,bridges,lights,groups);
	}
	public Set<GroupDeviceSpi> findAdapterGroupSpisByName(String name){
		return adapterImpl.findAdapterGroupSpisByName(name);
	}
}
