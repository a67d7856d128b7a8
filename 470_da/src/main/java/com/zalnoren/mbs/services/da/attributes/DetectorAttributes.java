package com.zalnoren.mbs.services.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Bundles commonly used detector attributes.
 */
@ProviderType
public interface DetectorAttributes {

	/** Namespace of the (non-interface) detector attributes. */
	String NAMESPACE = Attributes.NAMESPACE + "detector.";
	
	/** The attribute for the type of detected entity. */
	String ATTRIBUTE_DETECTS = NAMESPACE + "detects";
	
	/** The value that indicates the motion. */
	String DETECTS_MOTION = "motion";
	/** The value that indicates the glass breakage. */
	String DETECTS_BREAKAGE = "breakage";
	/** The value that indicates the smoke. */
	String DETECTS_SMOKE = "smoke";
	/** The value that indicates carbon monoxide. */
	String DETECTS_CO = "carbon-monoxide";
	/** The value that indicates carbon dioxide. */
	String DETECTS_CO2 = "carbon-dioxide";
	/** The value that indicates water. */
	String DETECTS_WATER = "water";
	/** The value that indicates tamper. */
	String DETECTS_TAMPER = "tamper";
	/** The value that indicates that remote operation is allowed. */
	String DETECTS_REMOTE_OPERATION_ALLOWED = "remote-operation-allowed";
	/** The value that indicates remote start is allowed. */
	String DETECTS_REMOTE_START_ALLOWED = "remote-start-allowed";
	/** The value that indicates local control. */
	String DETECTS_LOCAL_CONTROL = "local-control";
	/** The value that indicates that it is opened. */
	String DETECTS_OPEN = "open";
	/** The value that indicates that it is locked. */
	String DETECTS_LOCKED = "locked";
	/** The value that indicates low battery level. */
	String DETECTS_BATTERY_LOW = "battery-low";
	/** The value that indicates problems with the battery. */
	String DETECTS_BATTERY_DEFECT = "battery-defect";
	/** The value that indicates panic button. */
	String DETECTS_PANIC = "panic";
	/** The value that indicates trouble. */
	String DETECTS_TROUBLE = "trouble";
	/** The value that indicates alarm. */
	String DETECTS_ALARM = "alarm";

}
