/*
 * Exposes one back-end camera's video control as a home-device VideoProvider. Each query wraps the
 * control call in optional begin/end measurements and reports the outcome to the inherited device
 * status, passing null on success or the caught CameraException on failure. Format, protocol and
 * resolution queries then return whatever the control produced, or null after a failure, instead
 * of throwing. getVideoURL turns the caller's parameters into control properties and then either
 * asks the control directly or, in proxy mode, asks the adapter's CamerasManager.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.VideoProvider;

import java.net.URL;
import java.util.Map;

/**
 * Proxy VideoProvider implementation within the CameraAdapter
 * Associated with specific back-end camera
 * 
 */
public final class CameraVideoProvider
	extends CameraDeviceClassObject
	implements VideoProvider {
	
	/**
	 * Handed to the base constructor; the two property names correspond to the getVideoFormats and
	 * getVideoProtocols getters below.
	 */
	private static final String[] SUPPORTED_OPERATIONS = { "getVideoURL", "getVideoResolutions" };
	private static final String[] SUPPORTED_PROPERTIES = { "videoFormats", "videoProtocols" };

    private VideoControl videoControl; // video control within the current back-end camera
	/**
	 * Used both in measurement labels and as the camera key for the proxy URL lookup.
	 */
	private long cameraID;
	
	/**
	 * Creates VideoProvider proxy object associated with specific back-end camera
	 * 
	 * @param adapter The function home device proxy is registered to
	 * @param videoControl The video control within the current back-end camera
	 * @param cameraID The ID of the currently processed back-end camera
	 * @param hdp The home device this object belongs to
	 */
	public CameraVideoProvider(CameraAdapter adapter, VideoControl videoControl, long cameraID, CameraHomeDevice hdp) {
		super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, hdp);
		
		this.videoControl = videoControl;
		this.cameraID = cameraID;
	}

	/**
	 * Returns 0 for every property name, whatever the name.
	 */
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}
	
	/**
	 * Begin and end labels are built from identical strings so they pair up; for camera 7 the
	 * begin text becomes "begin.CameraVideoProvider.getVideoFormats.7.()".
	 */
	private static final String MEASURE_CLAZZ = "CameraVideoProvider";
	
	/**
	 * @see VideoProvider#getVideoFormats()
	 */
	public String[] getVideoFormats() throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVideoFormats." + cameraID + ".()");
		}
		
		// Stays null when the control throws, so a failed lookup returns null to the caller.
		String[] formats = null;
		try {
			formats = videoControl.getSupportedFormats();
			// Passing null records a successful call in the base class's device status.
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			// Runs on every exit path, so each begin measurement recorded in the try gets its end.
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVideoFormats." + cameraID + ".()");
			}
		}
		return formats;
	}

	/**
	 * @see VideoProvider#getVideoProtocols()
	 */
	public String[] getVideoProtocols() throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVideoProtocols." + cameraID + ".()");
		}
		
		String[] protocols = null;
		try {
			protocols = videoControl.getSupportedProtocols();
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVideoProtocols." + cameraID + ".()");
			}
		}
		return protocols;
	}

	/**
	 * @see VideoProvider#getVideoResolutions(String)
	 */
	public int[] getVideoResolutions(String videoFormat)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVideoResolutions." + cameraID + "(" + videoFormat + ")");
		}
		
		// Checked before the control is queried, unlike the formats and protocols getters.
		checkCamerasManager();
		int[] resolutions = null;
		try {
			resolutions = videoControl.getSupportedResolutions(videoFormat);
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVideoResolutions." + cameraID + "(" + videoFormat + ")");
			}
		}
		
		return resolutions;
	}

	/**
	 * @see VideoProvider#getVideoURL(boolean, Map)
	 */
	public String getVideoURL(boolean proxy, Map videoParameters)
			throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getVideoURL." + cameraID + "(" + proxy + ", " + videoParameters + ")");
		}
		
		try {
			checkCamerasManager();
			
			// Parsed once and shared by the direct and the proxy branch.
			Map properties = CameraUtil.parseVideoURLInputMap(videoParameters);
			
			if (!proxy) {
				URL url = null;
				try {
					url = videoControl.getVideoURL(properties);
					updateHomeDeviceStatus(null);
				} catch (CameraException ce) {
					updateHomeDeviceStatus(ce);
				}
				// A failed control call leaves url null, which is returned as a null string rather
				// than an exception.
				return (url == null) ? null : url.toString();
			} else {
				// In proxy mode, errors are thrown as HomeDeviceException code 5 instead of being
				// reported through the device status.
				CamerasManager cm = adapter.getCamerasManager();
				if (cm == null) {
					throw new HomeDeviceException("CamerasManager is not available!", 5, null);
				}
				try {
					return cm.getProxyURL(1, cameraID, properties);
				} catch (CameraException ce) {
					throw new HomeDeviceException(ce.getMessage(), 5, ce);
				}
			}
		} finally {
			// This outer finally covers both branches, including their early returns and throws.
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getVideoURL." + cameraID + "(" + proxy + ", " + videoParameters + ")");
			}
		}
	}

	
	/**
	 * @see DeviceClassObject#getDeviceClass()
	 */
	public String getDeviceClass() {
		return VideoProvider.class.getName();
	}

	/**
	 * Hands the base class the same control that this object's operations use.
	 */
	protected CameraControl getCameraControl() {
		return videoControl;
	}

}
