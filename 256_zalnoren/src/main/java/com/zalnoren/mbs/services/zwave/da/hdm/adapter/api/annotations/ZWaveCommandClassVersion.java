package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveCommandClassVersion</code> annotation is
 * used to declare Z-Wave&reg; Command Class versions of ZWaveDevicesProvider.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveCommandClassVersion({1, 2, 7})
 * &#064;ZWaveDevicesProvider
 * public class SimpleOnOffSwitch extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveCommandClassVersion {
	
	/**
	 * The <code>ALL</code> signifies that all command class versions are supported.
	 */
	public static final int ALL = -2147483648;

	/**
	 * The annotation element value is used to set the versions of Z-Wave&reg; Command Class that are supported by
	 * {@link ZWaveDevicesProvider}.
	 *  
	 */
	int[] value();
}
