package com.zalnoren.mbs.impl.services.da.internal.multicast;

import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;

import java.util.ArrayList;
import java.util.HashMap;

/** Manager methods used by the APIManager for the multicast operations. */
public interface ApiMulticastManager {
	
	/** The system group id. */
	String getSystemGroupID();
	
	/**
	 * Returns a map from a group id to the home devices in that group, for the group named by the
	 * argument.
	 */
	HashMap<String, ArrayList<HomeDeviceInternal>> getGroups(String name);
		
	/** Formats the specified message. */
	String formatMessage(String message);	
}
