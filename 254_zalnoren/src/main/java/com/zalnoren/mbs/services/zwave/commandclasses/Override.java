/*
 * Holds a thermostat setback override as a type byte and a setback byte, with value equality on
 * both and a readable text form.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

public final class Override {

	public static final int TYPE_NO_OVERRIDE = 0x00;
	public static final int TYPE_TEMPORARY_OVERRIDE = 0x01;
	public static final int TYPE_PERMANENT_OVERRIDE = 0x02;

	/**
	 * toString indexes this array by the type byte, so only types 0 to 2 have a label.
	 */
	public static final String [] TYPES = new String[] {
		"No override",
		"Temporary override",
		"Permanent override"
	};

	public static final int STATE_FROST_PROTECTION = 0x79;
    public static final int STATE_ENERGY_SAVING_MODE = 0x7A;
    public static final int STATE_UNUSED_STATE = 0x7F;

    /** The type of override. Defines how long it will be kept */
	public byte type;

	/**
	 * Setback in 0.1 Kelvin degrees;
	 * 121 frost protection, 122 energy saving mode, 127 unused.
	 */
	public byte setback;

	public Override() {
	};

	public Override(byte type, byte setback) {
		this.type = type;
		this.setback = setback;
	}

	@java.lang.Override
	public boolean equals(Object obj) {
		if (obj instanceof Override) {
			return (this.type == ((Override)obj).type) && (this.setback == ((Override)obj).setback);
		}

		return false;
	}

	@java.lang.Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes both bytes that equals compares, so equal objects always get equal hashes.
		result = prime * result + this.type;
		result = prime * result + this.setback;
		return result;
	}

	@java.lang.Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Setback counts tenths of a Kelvin degree, so dividing by 10.0 gives degrees; for
		// example, setback 25 prints 2.5.
		double stateKelvinDegrees = this.setback/10.0;
		sb.append("type: ").append(Override.TYPES[this.type]).append("(").append(this.type).append(")");
		sb.append(", setback: ").append(stateKelvinDegrees).append(" Kelvin degr.");
		return sb.toString();
	}
}
