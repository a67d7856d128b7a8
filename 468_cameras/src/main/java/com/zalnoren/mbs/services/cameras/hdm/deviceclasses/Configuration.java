package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import java.util.Map;

/**
 * Specifies the camera configuration device class to be supported by
 * {@code CameraAdapter}. The operations are invoked on camera adapter update.
 */
@Deprecated
public interface Configuration {

	/**
	 * Specifies updateCameraProperties operation used for updating the camera
	 * properties.
	 */
	static final String OPERATION_UPDATE_PROPERTIES = "updateCameraProperties";

	/**
	 * Specifies updateCameraCredentials operation used for updating the credentials.
	 */
	static final String OPERATION_UPDATE_CREDENTIALS = "updateCameraCredentials";

	/**
	 * Specifies updateCameraAddress operation used for updating the address.
	 */
	static final String OPERATION_UPDATE_ADDRESS = "updateCameraAddress";

	/**
	 * Update configuration properties.
	 *
	 * @param properties a map of properties
	 */
	void updateCameraProperties(Map<String, String> properties);

	/**
	 * Update material for the camera login.
	 *
	 * @param login camera login.
	 * @param password camera password.
	 */
	void updateCameraCredentials(String login, String password);

	/**
	 * Update base url address of camera.
	 *
	 * @param address the camera address.
	 */
	void updateCameraAddress(String address);

}
