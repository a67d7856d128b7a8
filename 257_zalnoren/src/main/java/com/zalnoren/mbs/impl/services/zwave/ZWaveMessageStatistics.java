/*
 * Callback contract for counting sent, received and failed messages, with a default sampling
 * interval in minutes.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

public interface ZWaveMessageStatistics {
	
	public static final long DEFAULT_SAMPLE_INTERVAL_MINUTES = 5;

	public void messageSent(ZWaveMessage msg);

	public void messageReceived(ZWaveMessage msg);

	public void messageFailed(ZWaveMessage msg);

}
