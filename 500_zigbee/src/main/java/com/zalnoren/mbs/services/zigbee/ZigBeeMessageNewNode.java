package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The ZigBeeMessageNewNode is a special subinterface of the {@link ZigBeeMessage ZigBeeMessage} interface
 * describing a node together with its parent.
 */
@ConsumerType
public interface ZigBeeMessageNewNode extends ZigBeeMessage {

	/**
	 * Returns the 16-bit address of the parent of the node.
	 * @return the parent address.
	 */
	public byte[] getParentNetworkAddress();
}
