package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveManufacturerId</code> annotation is
 * used to declare the Z-Wave&reg; Manufacturer Identifier for a
 * given {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveManufacturerId(0x0010)
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 *     ...
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveManufacturerId {
	/**
	 * The manufacturer identifier used together with the product type and product ID annotations.
	 * It is a plain int, so values such as 0x0010 are not bounded or validated by the compiler.
	 */
	int value();
}
