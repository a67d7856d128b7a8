package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.DriverInfo;

import java.util.Map;

/**
 * Abstraction of a service for managing network cameras.
 *
 */
public interface CameraDriver extends DriverInfo {

	/**
	 * Creates a new camera that will be controlled by this {@link CameraDriver} instance.
	 * <p> The given {@code props} may contain various connection properties, including key/value pairs defined in
	 * {@link DriverInfo}. Clients shall provide sufficient configuration properties, based in the type of the camera.
	 * Typically these are implemented as "mandatory" and "optional" properties, and the concrete driver will provide a
	 * valid validation of the values and require mandatory properties to be present.
	 *
	 * @param id the ID of the camera
	 * @param properties connection information (for example address, username and password, could be anything needed
	 * for accessing the camera, as defined by the camera driver implementation)
	 * @return a new {@link Camera} instance
	 * @throws CameraException
     *             <ul>
     *             <li>with error code {@link CameraException#SERVICE} as a caused exception if an system wide error
     *             occurs (like resources error - OutOfMemoryError, or unexpected system-wide error - NullPointerExc}</li>
     *             <li>with error code {@link CameraException#INVALID_CONFIGURATION} as a caused exception if a
     *             configuration error occurs (it points where does the error is located) - invalid properties are
     *             provided (required property is missing, address of unexisting device is given)</li>
     *             </ul>
	 * @throws IllegalArgumentException if the given properties are invalid
	 */
	Camera createCamera(long id, Map properties) throws CameraException;

	/**
	 * Removes the given camera.
	 * @param cid the ID of the camera to be removed
	 */
	void removeCamera(long cid);
	
	/**
	 * Updates the given camera with new properties. The implementation will replace properties map in driver 
	 * camera so it will nod be consistent with generic camera map. However the new properties will be 
	 * pushed to driver record - external service one. It is transparent mechanism for generic camera service.
	 * After calling this method the cameras, returned after creation, by {@link Camera#getProperties()} - 
	 * will returns the new camera properties. The old properties (original version), passed to driver, 
	 * will not be valid. 
	 *  
	 * @param cid the ID of the camera to be updated
	 * @param properties the new properties for the camera
	 */
	void updateCamera(long cid, Map properties);
}
