package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveCommandClassId</code> annotation is
 * used to declare Z-Wave&reg; Command Class with the given ID supported by
 * {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveCommandClassId(0x85)
 * &#064;ZWaveDevicesProvider
 * public class BatteryCommandClass extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveCommandClassId  {
	/**
	 * The Z-Wave command class ID this provider handles, written in hex in the example, such as
	 * 0x85. It is a plain int, so no range check happens at compile time.
	 */
	int value();
}
