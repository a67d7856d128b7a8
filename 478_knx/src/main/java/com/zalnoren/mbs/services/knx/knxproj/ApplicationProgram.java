package com.zalnoren.mbs.services.knx.knxproj;

import java.util.List;

/**
 * An application program of a KNX product with its communication object definitions.
 */
public class ApplicationProgram {

	String id;
	String name;
	/**
	 * The definitions of this program. Like the other fields, it is set only from within this
	 * package.
	 */
	List<ComObject> comObjects;

	@Override
	public String toString() {
		return "ApplicationProgram[" + this.id + ", " + this.name + "]";
	}
}
