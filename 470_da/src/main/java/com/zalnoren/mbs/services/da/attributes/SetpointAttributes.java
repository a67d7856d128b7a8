package com.zalnoren.mbs.services.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Bundles commonly used setpoint attributes.
 */
@ProviderType
public interface SetpointAttributes {
	
	/** The namespace of the (non-interface) setpoint attributes. */
	String NAMESPACE = Attributes.NAMESPACE + "setpoint.";
	
	/** The attribute for the type of desired physical property. */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";

	/** The value that indicates the heating desired value. */
	String TYPE_HEATING = "heating";
	/** The value that indicates the cooling desired value. */
	String TYPE_COOLING = "cooling";
	/** The value that indicates the humidity desired value. */
	String TYPE_HUMIDITY = "humidity";
	/** The value that indicates the anti-frost desired value. */
	String TYPE_ANTI_FROST = "anti-frost";
	/** The value that indicates the duration desired value. */
	String TYPE_DURATION = "duration";
	/** The value that indicates the delayed-start desired value. */
	String TYPE_DELAYED_START = "delayed-start";
	/** The value that indicates the delayed-finish desired value. */
	String TYPE_DELAYED_FINISH = "delayed-finish";
	/** The value that indicates the spin-speed desired value. */
	String TYPE_SPIN_SPEED = "spin-speed";
	/** The value that indicates the fill-level desired value. */
	String TYPE_FILL_LEVEL = "fill-level";
	/** The value that indicates the delay desired value. */
	String TYPE_DELAY = "delay";
	/** The value that indicates the counter desired value. */
	String TYPE_COUNTER = "counter";
	/** The value that indicates the furnace desired value. */
	String TYPE_FURNACE = "furnace";
	/** The value that indicates the dry-air desired value. */
	String TYPE_DRY_AIR = "dry-air";
	/** The value that indicates the moist-air desired value. */
	String TYPE_MOIST_AIR = "moist-air";
	/** The value that indicates the auto-changeover desired value. */
	String TYPE_AUTO_CHANGEOVER = "auto-changeover";
	/** The value that indicates the full-power desired value. */
	String TYPE_FULL_POWER = "full-power";

}
