package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * This is provide the ability to manage call of {@link CameraDriver#createCamera(long, Map)} or
 * creation of wrapper for the created camera. Be attached to every created camera and
 * any call to the created camera will pass through this wrapper.
 *
 */
public interface CameraCustomizer {

	/**
	 * Creates new camera on this customizer.
	 *
	 * @param camera the created camera
	 * @return if {@code null} is returned the given camera will be used, otherwise this value will be used as camera.
	 * @throws CameraException if failed to create camera
	 */
	Camera getCamera(Camera camera) throws CameraException;
}
