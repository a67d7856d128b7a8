package com.zalnoren.mbs.services.knx.knxproj;

import java.util.List;
import java.util.Map;

/**
 * A device of a KNX project with its individual address, product, hardware program and
 * communication objects.
 */
public class DeviceInstance {

	String id;
	String name;
	/** The individual address, or -1 when the device has none. */
	int address;
	String productRef;
	int manufacturerId;
	/**
	 * The id from the project. hardware2Prg is the object this id names, and both are set only
	 * from within this package.
	 */
	String hardware2PrgRef;
	Hardware2Program hardware2Prg;
	Map<String, String> properties;
	List<ComObjectInstance> comObjInstances;

	/** @return the project id of the device */
	public String getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "DeviceInstance[" + this.id + ", " + this.name + ", " + this.address + "]";
	}
}
