package com.zalnoren.mbs.services.knx.knxproj;

import java.util.List;
import java.util.Map;

/**
 * A communication object reference of a device instance: the id of its definition, the
 * attributes set on the instance and its group addresses (ids while parsing, then the parsed
 * {@link GroupAddress} objects, the sending one first).
 */
public class ComObjectInstance {

	String comObjId;
	Map<String, String> comObjAttrs;
	/**
	 * The element type is Object because entries turn from id strings into GroupAddress objects.
	 * Readers must check which kind they hold.
	 */
	List<Object> groupAddresses;
	ComObject comObject;

	@Override
	public String toString() {
		return "ComObjectInstance[" + this.comObjId + ", " + this.groupAddresses + "]";
	}
}
