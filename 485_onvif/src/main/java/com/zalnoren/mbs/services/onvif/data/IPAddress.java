package com.zalnoren.mbs.services.onvif.data;

/**
 * An IP address in text form together with its version.
 */
public class IPAddress {

	/** The IP version of an address. */
	public enum Type {
		IP_V4, IP_V6
	}

	private final Type type;
	private final String address;

	/**
	 * The type comes from the caller and is not derived from the text; nothing checks that the two
	 * agree.
	 */
	public IPAddress(Type type, String address) {
		this.type = type;
		this.address = address;
	}

	public Type getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return address;
	}
}
