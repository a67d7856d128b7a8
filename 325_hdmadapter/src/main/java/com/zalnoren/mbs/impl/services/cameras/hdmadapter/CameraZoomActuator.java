package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.ZoomActuator;

/**
 * Proxy ZoomActuator implementation within the CameraAdapter
 * Associated with specific back-end camera
 * 
 */
public final class CameraZoomActuator
	extends CameraDeviceClassObject
	implements ZoomActuator {

	private static final String[] SUPPORTED_OPERATIONS = { "zoomIn", "zoomOut" };
	/**
	 * This actuator declares no properties, so null is passed to the base class.
	 */
	private static final String[] SUPPORTED_PROPERTIES = null; 
	
	private ZoomControl zoomControl; // zoom control within the current back-end camera
	private long cameraID;
	
	/**
	 * Creates ZoomActuator proxy object associated with specific back-end camera
	 * 
	 * @param adapter The function home device proxy is registered to
	 * @param zoomControl The zoom control within the current back-end camera
	 * @param cameraID The ID of the currently processed back-end camera
	 * @param hdp The home device this object belongs to
	 */
	public CameraZoomActuator(CameraAdapter adapter, ZoomControl zoomControl, long cameraID, CameraHomeDevice hdp) {
		super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, hdp);

		this.cameraID = cameraID;
		this.zoomControl = zoomControl;
	}

	
	private static final String MEASURE_CLAZZ = "CameraZoomActuator";
	
	/**
	 * @see ZoomActuator#zoomIn(int)
	 */
	public void zoomIn(int changeValue) throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "zoomIn." + cameraID + "(" + changeValue + ")");
		}
		
		// Called outside the try: its exception skips the status update, but the measurement is
		// still ended.
		checkCamerasManager();
		try {
			zoomControl.zoomIn(changeValue);
			// Success clears the error status; on CameraException the status records the failure
			// and the call returns normally.
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "zoomIn." + cameraID + "(" + changeValue + ")");
			}
		}
	}

	/**
	 * @see ZoomActuator#zoomOut(int)
	 */
	public void zoomOut(int changeValue) throws HomeDeviceException {
		if(Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "zoomOut." + cameraID + "(" + changeValue + ")");
		}
		
		checkCamerasManager();
		try {
			zoomControl.zoomOut(changeValue);
			updateHomeDeviceStatus(null);
		} catch (CameraException ce) {
			updateHomeDeviceStatus(ce);
		} finally {
			if(Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "zoomOut." + cameraID + "(" + changeValue + ")");
			}
		}
	}

	/**
	 * @see DeviceClassObject#getDeviceClass()
	 */
	public String getDeviceClass() {
		return ZoomActuator.class.getName();
	}

	/**
	 * Gives the base class the zoom control of this back-end camera.
	 */
	protected CameraControl getCameraControl() {
		return zoomControl;
	}

}
