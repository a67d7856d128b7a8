package com.zalnoren.mbs.services.onvif;

import java.io.IOException;

/**
 * A filter to be used for filtering ONVIF devices before exposing them to the
 * main client.
 */
public interface VerificationPlugin {

	/**
	 * Runs a check of the device through its connection. Throwing IOException marks the device as
	 * failing verification.
	 */
	public void verify(OnvifDevice onvifDevice, ConnectionService onvifCommunicationService)
			throws IOException;

}
