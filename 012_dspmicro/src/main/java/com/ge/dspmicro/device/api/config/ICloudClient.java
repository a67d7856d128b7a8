package com.ge.dspmicro.device.api.config;

/**
 * The Interface ICloudClient.
 */
public interface ICloudClient {

	/**
	 * Push the current config folder contents to the cloud.
	 *
	 * @throws ConfigsPushException the configs push exception
	 */
	public void pushConfigFolders() throws ConfigsPushException;

}
