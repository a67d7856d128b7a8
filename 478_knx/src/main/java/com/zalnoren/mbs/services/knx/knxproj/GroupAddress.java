package com.zalnoren.mbs.services.knx.knxproj;

import com.zalnoren.mbs.services.knx.dpt.DatapointType;

/**
 * A group address of a KNX project.
 */
public class GroupAddress {

	String id;
	String name;
	/**
	 * Package-private, so only code in this package sets it.
	 */
	int address;
	DatapointType dpt;

	@Override
	public String toString() {
		return "GroupAddress[" + this.id + ", " + this.name + ", " + this.address + "]";
	}
}
