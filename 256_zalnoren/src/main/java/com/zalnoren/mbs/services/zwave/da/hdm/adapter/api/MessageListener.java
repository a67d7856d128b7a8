package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A listener for Z-Wave messages, registered through
 * {@link ZWaveNetworkAccess#setListener(MessageListener, MessageListenerConfiguration)}.
 */
@ConsumerType
public interface MessageListener {

	/**
	 * Called with the received {@link ZWaveMessage} objects.
	 * 
	 * @param messages
	 *            the received messages
	 * @param context
	 *            the context in which the listener was invoked
	 */
	public void messagesReceived(Set<ZWaveMessage> messages, Object context);

}
