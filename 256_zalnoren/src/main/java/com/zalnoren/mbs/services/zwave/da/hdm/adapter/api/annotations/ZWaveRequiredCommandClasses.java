package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveRequiredCommandClasses</code> annotation is
 * used to set the Z-Wave&reg; Command Classes on which the Z-Wave&reg; device 
 * corresponding to a {@link ZWaveDevicesProvider} depends.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveRequiredCommandClasses({0x25, 0x20})
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveRequiredCommandClasses {
	/**
	 * The command class IDs the device depends on, for example {0x25, 0x20}. An empty array
	 * compiles without error, and duplicate entries are not rejected by the compiler.
	 */
	int[] value();
}
