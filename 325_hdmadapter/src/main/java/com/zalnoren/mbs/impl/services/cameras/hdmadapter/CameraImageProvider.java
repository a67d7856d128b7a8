/*
 * Adapts a camera's still-image control to the home device ImageProvider interface. Each getter
 * wraps one call to the control between optional Logger measurements and reports the outcome to
 * updateHomeDeviceStatus, passing null on success or the caught CameraException. When the control
 * fails, the getter returns null instead of throwing. getImageURL either asks the control directly
 * or, in proxy mode, asks the adapter's CamerasManager for a proxy URL, and there it turns
 * failures into HomeDeviceException.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider;

import java.net.URL;
import java.util.Map;

/**
 * ImageProvider implementation backed by a camera's StillImageControl.
 */
public final class CameraImageProvider extends CameraDeviceClassObject
		implements ImageProvider {
		
	/**
	 * Handed to the superclass constructor; the operation names match getImageURL and
	 * getImageResolutions, and the property names match getImageFormats and getImageProtocols.
	 */
	private static final String[] SUPPORTED_OPERATIONS = { "getImageURL", "getImageResolutions" };
	private static final String[] SUPPORTED_PROPERTIES = { "imageFormats", "imageProtocols" };
	/**
	 * The adaptee {@link StillImageControl} for this {@link ImageProvider}
	 * implementation.
	 */
	private final StillImageControl imageControl;
	/**
	 * The underlying camera id.
	 */
	private final long cameraID;

	/**
	 * Measurement label; every method pairs it with a key built from the method name and cameraID,
	 * for example "getImageFormats.42()" for camera 42, and the begin and end calls must use the
	 * same key.
	 */
	private static final String MEASURE_CLAZZ = "CameraImageProvider";

	/**
	 * Creates a new CameraImageProvider instance.
	 * 
	 * @param imageControl underlying image control.
	 */
	public CameraImageProvider(CameraAdapter adapter, StillImageControl imageControl, long cameraID, CameraHomeDevice device) {
		super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
		this.imageControl = imageControl;
		this.cameraID = cameraID;
	}
	
	@Override
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider#getImageFormats()
	 */
	public String[] getImageFormats() throws HomeDeviceException {
		if( Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getImageFormats." + cameraID + "()");
		}
		// Stays null if the control throws, so the caller gets null and the failure shows up only
		// in the device status.
		String [] formats = null;
		try {
			formats = imageControl.getSupportedFormats();
			// Passing null records that the control answered.
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			// In finally so the measurement is closed on every exit from the try block.
			if( Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getImageFormats." + cameraID + "()");
			}
		}
		return formats;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider#getImageProtocols()
	 */
	public String[] getImageProtocols() throws HomeDeviceException {
		if( Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getImageProtocols." + cameraID + "()");
		}
		String [] protocols = null;
		try {
			protocols = imageControl.getSupportedProtocols();
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if( Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getImageProtocols." + cameraID + "()");
			}
		}
		return protocols;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider#getImageResolutions(java.lang.String)
	 */
	public int[] getImageResolutions(String format) throws HomeDeviceException {
		if( Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getImageResolutions." + cameraID + "(" + format + ")" );
		}
		// Unlike the format and protocol getters, this one checks the cameras manager before
		// asking the control.
		checkCamerasManager();
		int [] resolutions = null;
		try {
			resolutions = imageControl.getSupportedResolutions(format);
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if( Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getImageResolutions." + cameraID + "(" + format + ")" );
			}
		}
		return resolutions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider#getImageURL(boolean,
	 *      java.util.Map)
	 */
	public String getImageURL(boolean proxy, Map props)
			throws HomeDeviceException {
		if( Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getImageURL." + cameraID + "(" + proxy + ", " + props + ")" );
		}
		try {
			checkCamerasManager();
			// The caller's map goes through CameraUtil first, and both branches below use the
			// parsed result.
			Map properties = CameraUtil.parseImageURLInputMap(props);
			if (!proxy) {
				URL url = null;
				try {
					url = imageControl.getImageURL(properties);
					updateHomeDeviceStatus(null);
				} catch (CameraException ce) {
					updateHomeDeviceStatus(ce);
				}
				// Gives null both when the control threw and when it returned no URL.
				return url == null ? null : url.toString();
			} else {
				CamerasManager cm = adapter.getCamerasManager();
				// Proxy mode needs the manager, and a missing one raises HomeDeviceException with
				// code 5 instead of updating the device status.
				if (cm == null) {
					throw new HomeDeviceException("CamerasManager is not available!",
							5, null);
				}
				try {
					return cm.getProxyURL(2, cameraID, properties);
				} catch (CameraException ce) {
					// Unlike the direct branch, a proxy failure reaches the caller as
					// HomeDeviceException with code 5 and the cause attached.
					throw new HomeDeviceException(ce.getMessage(),
							5, ce);
				}
			}
		} finally {
			// Runs whether either branch returns or throws, so the measurement begun above is
			// always ended.
			if( Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getImageURL." + cameraID + "(" + proxy + ", " + props + ")" );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.hdm.deviceclasses.av.ImageProvider#getDeviceClass()
	 */
	public String getDeviceClass() {
		return ImageProvider.class.getName();
	}

	@Override
	protected CameraControl getCameraControl() {
		// Lets the superclass reach the adapted still-image control.
		return imageControl;
	}
}
