package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.MotionControl;

/**
 * Motion control for one camera. It caches the last motion state, sensitivity and recording state
 * reported by the driver and passes each change back to the driver; repeated values are dropped.
 */
public class MotionCtl implements MotionControl, CameraMotionListener {

	private final Cam camera;
	
	private static final String MEASURE_CLAZZ = "MotionCtl";
	
	/**
	 * Starts false, so an initial stopped event is dropped as unchanged.
	 */
	private boolean motionState;
	
	/**
	 * Starts at 0, so a first reported sensitivity of 0 is not forwarded.
	 */
	private int motionSensitivity;
	
	/**
	 * Starts at 0, so a first reported recording state of 0 is not forwarded.
	 */
	private int recordingState;

	public MotionCtl(Cam camera) throws CameraException {
		this.camera = camera;
		
		// Registration happens during construction, so the constructor throws whenever addListener
		// does.
		addListener();
	}
	
	/**
	 * Registers this control as a motion listener at the camera driver.
	 * 
	 * @throws CameraException.
	 */
	public void addListener() throws CameraException {
		if (Logger.hasMeasurements()) {
			// Uses the same "start." label as start(), so measurements of the two calls cannot be
			// told apart.
			Logger.beginMeasure(MEASURE_CLAZZ, "start."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			camera.driver.control(camera, 18007, this);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "start."+camera.getCameraID());
			}
		}
		
	}
	
	
	
	/**
	 * Starts the motion detection process.
	 * 
	 * @throws CameraException.
	 */
	public void start() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "start."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			camera.driver.control(camera, 18001, null);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "start."+camera.getCameraID());
			}
		}
		 
	}		
	
	/**
	 * Stops the motion detection process.
	 * 
	 * @throws CameraException.
	 */
	public void stop() throws CameraException {
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "stop."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			camera.driver.control(camera, 18002, null);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "stop."+camera.getCameraID());
			}
		}
	}		

	
 	/**
	 * Checks the last reported motion state.
	 * 
	 * @return true if a motion is currently detected
	 */
	public boolean getState() throws CameraException {
		// Cached from the last motion event; unlike getSensitivityLevel, the driver is not
		// queried.
		return motionState;
	}
	
	/*
	 * Minimum time to pass between two consecutive motion detect events.
	 *
	 * @return <code>int</code> contains the current period
	 * @throws CameraException.
	 */		
	public int getResetPeriod() throws CameraException {	
		// Always throws; reset period is supported in neither direction.
		throw new CameraException("Reset period not supported.", 9, null);
	}

	/*
	 * Returns the current movement sensitivity of the device.
	 *
	 * @return <code>int</code> contains the current sensitivity level.
	 * @throws CameraException.
	 */		
	public int getSensitivityLevel() throws CameraException {	
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "getSensitivityLevel."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// Read from the driver, not from motionSensitivity, which only follows events.
			return ((Integer)camera.driver.control(camera, 18004, null)).intValue();
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "getSensitivityLevel."+camera.getCameraID());
			}
		}
	}

	/*
	 * Sets the minimum time to pass between two consecutive motion detect events.
	 *
	 * @param <code>int</code> contains the new period
	 * @throws CameraException.
	 */		
	public void setResetPeriod(int newPeriod) throws CameraException {	
		throw new CameraException("Reset period not supported.", 9, null);
	}

	/*
	 * Sets the movement sensitivity of the device.
	 *
	 * @param <code>int</code> contains the sensitivity level
	 * @throws CameraException.
	 */		
	public void setSensitivityLevel(int newLevel) throws CameraException {	
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "setSensitivityLevel."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// motionSensitivity is not updated here; it changes only when the driver reports a
			// sensitivity event.
			camera.driver.control(camera, 18003, new Integer(newLevel));
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "setSensitivityLevel."+camera.getCameraID());
			}
		}
	}


	public void motion(CameraMotionEvent event) throws CameraException {
		int eventType = event.getEventType();
		
		// Events of any other type are ignored.
		if (eventType == CameraMotionEvent.EVENT_TYPE_MOTION) {
			handleMotionState(event);
		} else if (eventType == CameraMotionEvent.EVENT_TYPE_SENSITIVITY) {
			handleMotionSensitivity(event);
		} else if (eventType == CameraMotionEvent.EVENT_TYPE_RECORDING) {
			handleRecording(event);
		}
	}
	
	private void handleMotionState(CameraMotionEvent event) throws CameraException {
		// Any state other than MOTION_STARTED counts as stopped.
		boolean newMotionState = event.getState() == CameraMotionEvent.MOTION_STARTED;
		
		if (newMotionState == motionState) {
			return;
		}
		
		// The cache is updated before the driver call, so if forwarding throws, the same state is
		// not forwarded again.
		motionState = newMotionState;
		
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "motionStateChanged."+camera.getCameraID());
		}
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			camera.driver.control(camera, 18005, event);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "motionStateChanged."+camera.getCameraID());
			}
		}
	}
	
	private void handleMotionSensitivity(CameraMotionEvent event) throws CameraException {
		// Events without the property are ignored. A value that is not an Integer throws
		// ClassCastException.
		if (!event.hasProperty(CameraMotionEvent.KEY_MOTION_SENSITIVITY)) {
			return;
		}
		
		int currentSensitivity = ((Integer)event.getProperty(CameraMotionEvent.KEY_MOTION_SENSITIVITY)).intValue();
		if (currentSensitivity == motionSensitivity) {
			return;
		}
		
		motionSensitivity = currentSensitivity;
		
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "sensitivityChanged."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			// All three handlers pass the event back to the driver under the same code, 18005.
			camera.driver.control(camera, 18005, event);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "sensitivityChanged."+camera.getCameraID());
			}
		}
	}
	
	private void handleRecording(CameraMotionEvent event) throws CameraException {
		if (!event.hasProperty(CameraMotionEvent.KEY_RECORDING_STATE)) {
			return;
		}
		
		int currentRecordingState = ((Integer)event.getProperty(CameraMotionEvent.KEY_RECORDING_STATE)).intValue();
		// Compares the raw int value, whereas handleMotionState first reduces the state to a
		// boolean.
		if (recordingState == currentRecordingState) {
			return;
		}
		
		recordingState = currentRecordingState;
		
		if (Logger.hasMeasurements()) {
			Logger.beginMeasure(MEASURE_CLAZZ, "recordingChanged."+camera.getCameraID());
		}
		
		try {
			//check if the connection is available and the camera is initialized
			AbstractCameraDriver.checkCameraConnection(camera);
			
			camera.driver.control(camera, 18005, event);
		} finally {
			if (Logger.hasMeasurements()) {
				Logger.endMeasure(MEASURE_CLAZZ, "recordingChanged."+camera.getCameraID());
			}
		}
	}
}
