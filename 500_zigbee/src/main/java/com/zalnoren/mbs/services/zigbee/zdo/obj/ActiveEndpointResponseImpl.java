package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.ActiveEndpointResponse;

/**
 * An Active_EP_rsp: status, network address and the active endpoints set when the status is success.
 */
public class ActiveEndpointResponseImpl extends BaseResponseImpl implements ActiveEndpointResponse {

	/**
	 * Null until setActiveEndpoints is called, so check the status before use.
	 */
	private int[] activeEndpoints;

	public ActiveEndpointResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public int[] getActiveEndpoints() {
		return activeEndpoints;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setActiveEndpoints(int[] activeEndpoints) {
		this.activeEndpoints = activeEndpoints;
	}
}
