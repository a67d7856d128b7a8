package com.zalnoren.mbs.services.cameras.spi;

import java.util.Map;

/**
 * Event passed from a driver to a CameraMotionListener: one EVENT_TYPE constant plus a property
 * map keyed by the KEY_ constants. The motion and recording state values overlap, so only the
 * event type tells them apart.
 */
public class CameraMotionEvent {
	
	/*
	 * The event with this type is generated when the motion sensitivity has been changed.
	 * The current level can be obtained from the event property <code>sensitivity</code>
	 * (see <code>KEY_MOTION_SENSITIVITY</code>).
	 */
	public static final int EVENT_TYPE_SENSITIVITY = 5;
	
	/*
	 * The event with this type is generated when a motion detection status has 
	 * been changed. The current status can be obtained from the event property <code>state</code>
	 * (see <code>KEY_MOTION_STATE</code>).
	 */
	public static final int EVENT_TYPE_MOTION = 6;
	
	/*
	 * The event with this type is generated when a camera starts or 
	 * stops recording. The current status can be obtained from the event property <code>recording</code>
	 * (see <code>KEY_RECORDING_STATE</code>).
	 */
	public static final int EVENT_TYPE_RECORDING = 7;
	
	/*
	 * This event property contains the key for motion state.
	 */
	public static final String KEY_MOTION_STATE = "state";
	
	/*
	 * This event property contains the key for motion sensitivity.
	 */
	public static final String KEY_MOTION_SENSITIVITY = "sensitivity";
	
	/*
	 * This event property contains the key for recording state.
	 */
	public static final String KEY_RECORDING_STATE = "recording";

	/*
	 * Motion state value: a motion has started.
	 */
	public static final int MOTION_STARTED = 1;

	/*
	 * Motion state value: the motion has stopped.
	 */
	public static final int MOTION_STOPPED = 2;
	
	/*
	 * Recording state value: the recording has started.
	 */
	public static final int RECORDING_STARTED = 1;

	/*
	 * Recording state value: the recording has stopped.
	 */
	public static final int RECORDING_STOPPED = 2;
	
	private int eventType = 0;
	
	private Map props;

	
	public CameraMotionEvent(int type, Map props) {
		eventType = type;
		this.props = props;
	}

	/**
	 * Returns the motion detection state. The supported values are
	 * defined as a public constants in this class.
	 * 
	 * @return the motion state event property.
	 */
	public int getState() {
		// The state property must be an Integer; a missing value makes intValue throw
		// NullPointerException.
		return ((Integer) props.get(KEY_MOTION_STATE)).intValue();
	}

	/**
	 * Checks if a certain event property is available.
	 * 
	 * @param key - the name of the property whose availability
	 * is being checked.
	 * @return true if the property is present.
	 */
	public boolean hasProperty(String key) {
		// A null map, or a map that rejects the key, yields false instead of an exception.
		try {
			return props.containsKey(key);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Provides values for the specified property.
	 * 
	 * @return a value of the specified property
	 */
	public Object getProperty(String key) {
		try {
			// For the same reasons, failures return null; callers cannot tell a failure from a
			// missing key.
			return props.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retrieves the event type previously set, one of the
	 * EVENT_TYPE constants of this class.
	 * 
	 * @return the event type.
	 */
	public int getEventType() {
		return eventType;
	}
	
}
