package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;

import java.net.URL;
import java.util.Map;

/**
 * Still-image control. Each call checks the camera connection, then forwards to the driver with a
 * fixed control code. The result is cast to the method's return type, so the driver must return
 * that type for each code, or a ClassCastException follows.
 */
final class ImgCtl implements StillImageControl {
	
	private final Cam camera;
	
	private static final String MEASURE_CLAZZ = "ImgCtl";
	
	/**
	 * Constructs a new instance of this class with a given camera.
	 * @param camera
	 */
	ImgCtl(Cam camera) {
		this.camera = camera;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.control.StillImageControl#getImageURL(java.util.Map)
	 */
	public URL getImageURL(Map props) throws CameraException {
		if (Logger.hasMeasurements()) {
			// The label includes the map's toString, so the begin and end labels match only if the
			// map is not changed during the call.
			Logger.beginMeasure(MEASURE_CLAZZ, "getImageURL."+camera.getCameraID()+"("+props+")");
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			return (URL)camera.driver.control(camera, 1, props);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getImageURL."+camera.getCameraID()+"("+props+")");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.control.StillImageControl#getSupportedFormats()
	 */
	public String[] getSupportedFormats() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedFormats."+camera.getCameraID() + "()");
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// null is passed because this query takes no argument.
			return (String[])camera.driver.control(camera, 256, null);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getSupportedFormats."+camera.getCameraID() + "()");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.control.StillImageControl#getSupportedResolutions(java.lang.String)
	 */
	public int[] getSupportedResolutions(String format) throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedResolutions."+camera.getCameraID() + "(" + format + ")");
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// The format string is passed to the driver unchanged.
			return (int[])camera.driver.control(camera, 8192, format);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getSupportedResolutions."+camera.getCameraID() + "(" + format + ")");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.cameras.control.StillImageControl#getSupportedProtocols()
	 */
	public String[] getSupportedProtocols() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getSupportedProtocols."+camera.getCameraID() + "()");
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			return (String[])camera.driver.control(camera, 4096, null);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getSupportedProtocols."+camera.getCameraID() + "()");
			}
		}
	}

}
