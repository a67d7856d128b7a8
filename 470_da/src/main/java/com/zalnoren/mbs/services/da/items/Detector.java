package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents a detector which can register a presence, change or something else.
 */
@Item
@Name("Detector")
@Version("1.0.0")
@Description("Represents a detector that can register a presence, change or something else.")
@ConsumerType
public interface Detector extends FunctionalItem {
	
	/**
	 * Represents the detection result. It should be the same as the
	 * sensor's {@link Sensor#PROPERTY_VALUE property}, if
	 * implemented.
	 */
	@Property
	@Description("Represents the detection result.")
	String PROPERTY_DETECTED = "detected";

	/**
	 * @return whether the respective stimulus has been detected
	 * @throws IOException
	 *             if there is an I/O error getting detection result
	 */
	@Getter("detected")
	boolean isDetected() throws IOException;

}
