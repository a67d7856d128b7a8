package com.zalnoren.mbs.services.knx.knxproj;

import java.util.Collection;

/**
 * The result of parsing a KNX project archive: its device instances and group addresses.
 */
public class KNXProject {

	/**
	 * Package-private with no getters, so code outside this package cannot read these.
	 */
	Collection<DeviceInstance> deviceInstances;
	Collection<GroupAddress> groupAddresses;
}
