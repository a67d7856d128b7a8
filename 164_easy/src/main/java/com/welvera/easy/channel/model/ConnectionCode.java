package com.welvera.easy.channel.model;

/**
 * A connection code of a datapoint: two datapoints can be linked when they share a code. Codes
 * are equal when their numbers are.
 */
public class ConnectionCode {

	private int code;

	/** Creates code 0; set it with {@link #setCode(int)}. */
	public ConnectionCode() {
	}

	/**
	 * @param code the code number
	 */
	public ConnectionCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the number, and the number can be changed. Changing it while
		// the code sits in a hash set, or serves as a map key, makes that entry unreachable.
		return obj instanceof ConnectionCode && ((ConnectionCode) obj).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}
}
