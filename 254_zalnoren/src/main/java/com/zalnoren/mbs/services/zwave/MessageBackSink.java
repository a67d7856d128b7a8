package com.zalnoren.mbs.services.zwave;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface used by appliation for processing messages coming from devices.
 *
 */
@ProviderType
public interface MessageBackSink {
	/**
	 * Processes the <code>ZWaveMessage</code> received athe applicaton.
	 *
	 * @param message message to process.
	 */
	public void processMessage(ZWaveMessage message);
}
