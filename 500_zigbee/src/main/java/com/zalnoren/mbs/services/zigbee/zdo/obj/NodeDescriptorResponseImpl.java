package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptorResponse;

/**
 * A Node_Desc_rsp: status, network address and the node descriptor set when the status is success.
 */
public class NodeDescriptorResponseImpl extends BaseResponseImpl implements NodeDescriptorResponse {

	/**
	 * Null until setNodeDescriptor is called; the class comment ties this to a success status.
	 */
	private NodeDescriptor descriptor;

	public NodeDescriptorResponseImpl(int status, byte[] networkAddress) {
		super(status, networkAddress);
	}

	public NodeDescriptor getNodeDescriptor() {
		return descriptor;
	}

	/**
	 * The descriptor is kept as given.
	 */
	public void setNodeDescriptor(NodeDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
