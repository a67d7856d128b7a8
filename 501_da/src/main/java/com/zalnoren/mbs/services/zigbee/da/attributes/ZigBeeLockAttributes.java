package com.zalnoren.mbs.services.zigbee.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Metadata constants for ZigBee Lock Device.
 */
@ProviderType
public interface ZigBeeLockAttributes {
	
	/** <code>string</code>, <b>mandatory</b>, updatable:<code>true</code><br>
	 * The lock type. */
	String ATTRIBUTE_LOCK_TYPE = ZigBeeAttributes.NAMESPACE + "lock.type";
	
	/** Represents lock type.*/
	String TYPE_DEAD_BOLT = "dead-bolt";

	/** Represents lock type.*/
	String TYPE_MAGNETIC = "magnetic";

	/** Represents lock type.*/
	String TYPE_OTHER = "other";

	/** Represents lock type.*/
	String TYPE_MORTISE = "mortise";

	/** Represents lock type.*/
	String TYPE_RIM = "rim";

	/** Represents lock type.*/
	String TYPE_LATCH_BOLT = "latch-bolt";

	/** Represents lock type.*/
	String TYPE_CYLINDRICAL_LOCK = "cylindrical-lock";

	/** Represents lock type.*/
	String TYPE_TUBULAR_LOCK = "tubbular-lock";

	/** Represents lock type.*/
	String TYPE_INTERCONNECTED_LOCK = "interconnected-lock";

	/** Represents lock type.*/
	String TYPE_DEAD_LATCH = "dead-latch";

	/** Represents lock type.*/
	String TYPE_DOOR_FURNITURE = "door-furniture";
}
