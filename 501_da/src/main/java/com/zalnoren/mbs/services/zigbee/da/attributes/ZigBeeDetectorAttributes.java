package com.zalnoren.mbs.services.zigbee.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Metadata constants for ZigBee Detector Devices.
 */
@ProviderType
public interface ZigBeeDetectorAttributes {

	/** <code>string</code>, <b>mandatory</b>, updatable:<code>true</code><br>
	 * The detection state. */
	String ATTRIBUTE_DETECTS = ZigBeeAttributes.NAMESPACE + "da.detector.detects";

	/** Represents test mode state. */
	String DETECTS_TEST_MODE = "test-mode";
}
