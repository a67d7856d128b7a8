package com.zalnoren.mbs.impl.services.da.internal;

/**
 * Provides constants used by the measurements functionality.
 */
public interface HDMMeasurements {

	/**
	 * Event about setDCOProperty operation start
	 */
	public static final int SET_DCO_PROPERTY_BEGIN = 1;

	/**
	 * Event about setDCOProperty operation end
	 */
	public static final int SET_DCO_PROPERTY_END = 2;

	/**
	 * The DCO operations are scheduled.
	 */
	public static final int DCO_OPERATION_BEGIN = 3;

	/**
	 * The event notifies that all scheduled DCO operations are executed.
	 */
	public static final int DCO_OPERATION_END = 4;

	/**
	 * The event notifies when a DCO property is changed.
	 */
	public static final int DCO_PROPERTY_CHANGED = 5;

	/**
	 * The event notifies when HDM EventAdmin receives an event from HDM.
	 */
	public static final int HDM_POST_EVENT = 6;

	/**
	 * The DA checks the validity of the specified properties.
	 */
	public static final int VALIDATE_DEVICE_ADDING_PROPERTIES_BEGIN = 7;

	/**
	 * The event notifies that the device properties are checked.
	 */
	public static final int VALIDATE_DEVICE_ADDING_PROPERTIES_END = 8;

	/**
	 * The DCO property name and requested access are beeing validated.
	 */
	public static final int VALIDATE_DEVICE_PROPERTY_BEGIN = 9;

	/**
	 * The requested DCO property name and access are validated.
	 */
	public static final int VALIDATE_DEVICE_PROPERTY_END = 10;

	/**
	 * The property modification is being validated.
	 */
	public static final int VALIDATE_DEVICE_DCO_PROPERTY_BEGIN = 11;

	/**
	 * The validation of the property modification is done.
	 */
	public static final int VALIDATE_DEVICE_DCO_PROPERTY_END = 12;

	/**
	 * The DCO operation name and arguments are beeing validated.
	 */
	public static final int VALIDATE_DEVICE_DCO_OPERATION_BEGIN = 13;

	/**
	 * The DCO operation are validated.
	 */
	public static final int VALIDATE_DEVICE_DCO_OPERATION_END = 14;

	/**
	 * The DA checks the validity of the specified properties.
	 */
	public static final int VALIDATE_ZONE_ADDING_PROPERTIES_BEGIN = 15;

	/**
	 * The event notifies that the zone properties are checked.
	 */
	public static final int VALIDATE_ZONE_ADDING_PROPERTIES_END = 16;

	/**
	 * The DCO property name and requested access are beeing validated.
	 */
	public static final int VALIDATE_ZONE_PROPERTY_BEGIN = 17;

	/**
	 * The requested DCO property name and access are validated.
	 */
	public static final int VALIDATE_ZONE_PROPERTY_END = 18;

	/**
	 * The property modification is being validated.
	 */
	public static final int VALIDATE_ZONE_DCO_PROPERTY_BEGIN = 19;

	/**
	 * The validation of the property modification is done.
	 */
	public static final int VALIDATE_ZONE_DCO_PROPERTY_END = 20;

	/**
	 * The DCO operation name and arguments are beeing validated.
	 */
	public static final int VALIDATE_ZONE_DCO_OPERATION_BEGIN = 21;

	/**
	 * The DCO operation are validated.
	 */
	public static final int VALIDATE_ZONE_DCO_OPERATION_END = 22;

	/**
	 * The events notifies for the begin of DA device added request processing.
	 */
	public static final int ADD_DEVICE_AVAILABLE_BEGIN = 23;

	/**
	 * The event notifies for the end of DA device added request processing.
	 */
	public static final int ADD_DEVICE_AVAILABLE_END = 24;

	/**
	 * The DCO property value set to HDM is beeing modified.
	 */
	public static final int MODIFY_DCO_PROPERTY_BEGIN = 25;

	/**
	 * The DCO property value modification was done.
	 */
	public static final int MODIFY_DCO_PROPERTY_END = 26;

	/**
	 * Postprocessing of the current measurements and stopping.
	 */
	public void stop();

	/**
	 * The type argument is one of the int constants above; they are numbered 1 to 26 in begin/end
	 * pairs.
	 */
	void measureNow(int type, String id, Object object1, Object object2);

	void measureNow(int type, String id, String eventName);

	void measureNow(int type, String id, String ao, String propertyName);

	void measureNow(int type, String id, String ao, String propertyName,
			String reason);

	/**
	 * This name identifies the module these measurements belong to.
	 */
	static public final String DA_MEASUREMENTS_MODULE_NAME = "DA";
}
