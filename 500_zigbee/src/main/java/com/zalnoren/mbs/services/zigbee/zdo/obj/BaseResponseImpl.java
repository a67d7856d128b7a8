package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.BaseResponse;

/**
 * A ZDO response's status and the network address it came from.
 */
public class BaseResponseImpl implements BaseResponse {

	private final int status;
	/**
	 * The array is kept as given, so the caller must not change it afterward.
	 */
	private final byte[] networkAddress;

	public BaseResponseImpl(int status, byte[] networkAddress) {
		this.status = status;
		this.networkAddress = networkAddress;
	}

	/**
	 * A ZDO status code, which ZDOStatusEnumeration names.
	 */
	public int getStatus() {
		return status;
	}

	public byte[] getNetworkAddress() {
		return networkAddress;
	}
}
