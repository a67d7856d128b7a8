/*
 * Maps between the enum constants and their byte codes; fromByte reverses getType for each
 * constant, so a code can be stored and read back.
 */
package com.hg.osgi.fwk.utils.fim.enums;

public enum PropertyAsFieldMetadata {

	NONE((byte)0),

	ONLY_NAME((byte)1),

	ONLY_ANNOTATED_PROPERTY((byte)2),

	ALL_PROPERTY((byte)15);

	private final byte type;

	private PropertyAsFieldMetadata(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}
	
	public static PropertyAsFieldMetadata fromByte(byte type) {

		switch(type) {
		case 0 :
			return NONE;
		case 1 :
			return ONLY_NAME;
		case 2 :
			return ONLY_ANNOTATED_PROPERTY;
		// Any byte other than 0, 1 or 2 yields ALL_PROPERTY, including its own code 15.
		default:
			return ALL_PROPERTY;
		}
	}
}
