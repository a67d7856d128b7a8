package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveProductId</code> annotation is
 * used to declare the Z-Wave&reg; Product Identifier for a
 * given {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveProductId(0x0820)
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveProductId {
	/**
	 * The product identifier of the device this provider serves, for example 0x0820. The compiler
	 * does not restrict its range, because the element type is a plain int.
	 */
	int value();
}
