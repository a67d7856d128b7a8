package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The NWK_addr_rsp / IEEE_addr_rsp ZDO response: a device's IEEE and network addresses and, in the
 * extended form, the network addresses of its associated devices.
 */
public interface AddressResponse extends BaseResponse {

	/** @return the IEEE address, most significant byte first */
	byte[] getIEEEAddress();

	/** @return the associated devices' network addresses, or null when the response has none */
	byte[][] getAssociatedDevicesList();
}
