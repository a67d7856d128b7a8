package com.zalnoren.mbs.impl.services.da.internal.multicast;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

import java.util.ArrayList;
import java.util.HashMap;

/** Public interface of the multicast package. */ 
public interface SpiMulticastManager {
	
	/** Internal method for checking whether the trackers are open. */
	boolean isTrackerOpened();
	
	/** Internally method for adding a multicast group. */
	void addGroup(String groupName, HashMap<String, ArrayList<HomeDeviceInternal>> group);

	/** Internal method for removing a multicast group. */
	void removeGroup(String groupName);

	/** Internal method for adding a device into a given group. */
	void addDevice(String groupID, ArrayList<HomeDeviceInternal> group,	HomeDeviceInternal device, String deviceID);

	/** Internal method for removing a device from a given group. */
	void removeDevice(String str, HomeDeviceInternal device);

	/** Internal method for performing a property change operation over a set of home devices. */
	Object setDCOProperty(String groupName, String dcoName, String propName, Object value, boolean followMC,
			ArrayList<String> groupIDs, ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groups, 
			ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> systemGroups, 
			ArrayList<ArrayList<HomeDeviceInternal>> homeDeviceInternals);
	
	/** Internal method for performing a operation invocation over a set of home devices. */
	Object invokeDCOOperation(String opr, String dcoName, String targetDeviceName, Object[] arguments,
			boolean followMC,
			ArrayList<String> groupIDs,
			ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> groups, 
			ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> systemGroups, 
			ArrayList<ArrayList<HomeDeviceInternal>> homeDeviceInternals);
	
	/** Internal method for waiting the completion of a group operation. */
	void waitGroupOperations(Object ret);
	
	
}
