package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * One network protocol of a device, with its enabled state and port.
 */
@ProviderType
public interface NetworkProtocol {
	/**
	 * <p>
	 * NetworkProtocolType represents network protocol types.
	 */
	public static enum NetworkProtocolType {
		/**
		 * HTTP
		 */
		HTTP,
		/**
		 * HTTPS
		 */
		HTTPS,
		/**
		 * RTSP
		 */
		RTSP
	}

	/**
	 * Network protocol type.
	 *
	 * @return the network protocol type
	 */
	NetworkProtocolType getType();

	/**
	 * Indicates whether or not this protocol is enabled.
	 *
	 * @return 'True' if this protocol is enabled.
	 */
	boolean isEnabled();

	/**
	 * The port that is used by these protocol.
	 *
	 * @return the port
	 */
	int getPort();
}
