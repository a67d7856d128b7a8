package com.zalnoren.mbs.services.knx.knxproj;

/**
 * The link of a KNX product's hardware to its application program.
 */
public class Hardware2Program {

	String id;
	/**
	 * The id of the program; appPrg is the object it names.
	 */
	String appPrgRef;
	ApplicationProgram appPrg;

	@Override
	public String toString() {
		return "Hardware2Program[" + this.id + ", " + this.appPrgRef + "]";
	}
}
