package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * This device class provides support for camera configuration.
 * 
 */
@Item
@Name ("Camera Configuration")
@Version ("1.0.0")
@Description ("This device class provides support for camera configuration.")
public interface Configuration extends FunctionalItem {

	/**
	 * Operation to update camera configuration properties
	 */
	public static final String OPERATION_UPDATE_PROPERTIES = "updateCameraProperties";

	/**
	 * Operation to update camera credentials
	 */
	public static final String OPERATION_UPDATE_CREDENTIALS = "updateCameraCredentials";

	/**
	 * Operation to update camera address
	 */
	public static final String OPERATION_UPDATE_ADDRESS = "updateCameraAddress";

	/**
	 * This operation update camera configuration properties.
	 * 
	 * @param cameraProperties a {@link Map} representing the new properties which
	 *        user wants to modify.
	 */
	@Operation
	@Description("Operation to update camera properties")
	public void updateCameraProperties(@Description("Camera properties") Map<String, String> cameraProperties);

	/**
	 * This operation update camera user and password.
	 * 
	 * @param user a string representing the new camera user name.
	 * @param password a string representing the new camera password.
	 */
	@Operation
	@Description("Operation to update camera user and password")
	public void updateCameraCredentials(@Description("User name") String user, @Description("Password") String password);

	/**
	 * This operation update camera address.
	 * 
	 * @param address a string representing the new camera address.
	 */
	@Operation
	@Description("Operation to update camera address")
	public void updateCameraAddress(@Description("Address") String address);

}
