package com.zalnoren.mbs.services.onvif.data;

/**
 * Network host given as an address with its type; the address string is stored without checking
 * that it matches the type.
 */
public class NetworkHost {
	/**
	 * <p>
	 * AddressType represents possible types for Gateway Address
	 */
	public static enum AddressType {
		/**
		 * IPv4 address
		 */
		IP_V4,
		/**
		 * IPv6 address
		 */
		IP_V6,
		/**
		 * DNS name
		 */
		DNS
	}

	/**
	 * Protected so subclasses can read these fields; no setter is shown.
	 */
	protected AddressType addressType;
	protected String address;

	public NetworkHost(AddressType type, String address) {
		super();
		this.addressType = type;
		this.address = address;
	}

	/**
	 * Get address type. Returned value of this method can be one of following
	 * values: {@link AddressType#IP_V4}, {@link AddressType#IP_V6},
	 * {@link AddressType#DNS}
	 *
	 * @return Address type
	 */
	public AddressType getAddressType() {
		return addressType;
	}

	public String getAddress() {
		return address;
	}
}
