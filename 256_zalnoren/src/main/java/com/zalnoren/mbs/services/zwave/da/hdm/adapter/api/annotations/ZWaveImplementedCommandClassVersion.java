package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveImplementedCommandClassVersion</code> annotation is
 * used to declare Z-Wave&reg; Command Class Version implemented by
 * {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveImplementedCommandClassVersion(2)
 * &#064;ZWaveDevicesProvider
 * public class BatteryCommandClass extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveImplementedCommandClassVersion {
	/**
	 * The single command class version this provider implements, unlike the array in
	 * ZWaveCommandClassVersion, which lists every version it supports. In the example, version 2
	 * is implemented.
	 */
	int value();
}
