package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.AddressResponse;

/**
 * An address response: status, network and IEEE addresses, and the start index and list of
 * associated devices of the extended form.
 */
public class AddressResponseImpl extends BaseResponseImpl implements AddressResponse {

	/**
	 * Null until setIEEEAddress is called.
	 */
	private byte[] ieeeAddress;
	private int startIndex;
	/**
	 * Null until set; only the extended response form carries this list.
	 */
	private byte[][] associatedDeviceList;

	public AddressResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	/**
	 * The array is kept as given, not copied, so later changes to it show through the getter.
	 */
	public void setIEEEAddress(byte[] ieeeAddress) {
		this.ieeeAddress = ieeeAddress;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public byte[][] getAssociatedDevicesList() {
		return associatedDeviceList;
	}

	public void setAssociatedDeviceList(byte[][] associatedDeviceList) {
		this.associatedDeviceList = associatedDeviceList;
	}
}
