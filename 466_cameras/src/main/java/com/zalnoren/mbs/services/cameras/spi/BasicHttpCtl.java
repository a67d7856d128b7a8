package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;

import java.util.Map;

/**
 *  A basic HTTP connector.
 *
 */
public class BasicHttpCtl implements BasicHttpControl {

	private final Cam camera;

    /**
     * Creates a new {@link BasicHttpCtl} instance based on the given camera.
     *
     * @param camera the camera with which this connector should work with.
     */
	BasicHttpCtl(Cam camera) {
		this.camera = camera;
	}

    /**
     * @see com.zalnoren.mbs.services.cameras.control.BasicHttpControl#sendGetRequest(String, Map)
	 */
	public String sendGetRequest(String uri, Map props) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure("BasicHttpCtl", "sendGetRequest." + camera.getCameraID() + "()");
		}
		try {
			// Delegates to the driver, which copies the props and appends them as an encoded query
			// string.
			return camera.driver.sendGetHttpRequest(camera, uri, props);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure("BasicHttpCtl", "sendGetRequest." + camera.getCameraID()
						+ "()");
			}
		}
	}
}
