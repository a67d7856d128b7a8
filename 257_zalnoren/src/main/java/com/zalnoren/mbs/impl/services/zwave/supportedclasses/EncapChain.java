/*
 * Declares a chain that sends single messages through the encapsulators added to it.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

public interface EncapChain {
	
	public void encapsulateAndSend(ZWaveMessage msg);
	
	public void addEncapsulator(MessageEncapsulator encapsulator);

}
