package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.StreamingProtocol;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The MediaSubService for each ONVIF Profile.
 */
@ProviderType
public interface MediaSubService extends OnvifService {

	/**
	 * A token of {@link Profile} this MediaSubService is created from.
	 *
	 * @return a token of Profile that this MediaSubService is representing.
	 */
	String getProfileToken();

	/**
	 * Get JPEG snapshot URI from the device. The device shall support the retrieval of still images from this URI. To
	 * obtain image from this address {@link ConnectionService#open(String)} method could be used.
	 *
	 * @return the Snapshot URI.
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	String getSnapshotUri() throws OnvifException;

	/**
	 * Get Stream URI for a specified profile. The stream URI is accessed by the Ethernet. The client could use
	 * {@link ConnectionService#open(String)} method to connect to it. The returned URI shall remain valid indefinitely
	 * even if the profile is changed. The fallbackProtocols parameter specifies a preference list by which the stream
	 * should be sent from the device. The first value is for the first preference etc.
	 *
	 * @param multicast
	 *            whether a multicast stream is requested.
	 * @param preferredProtocol
	 *            a streaming protocol that is preferred by the client.
	 * @param fallbackProtocols
	 *            streaming protocols that are substitute of the preferred.
	 * @return Stream URI
	 * @throws OnvifException
	 *             in case of fault or error.
	 */
	String getStreamUri(boolean multicast, StreamingProtocol preferredProtocol,
			StreamingProtocol... fallbackProtocols) throws OnvifException;

}
