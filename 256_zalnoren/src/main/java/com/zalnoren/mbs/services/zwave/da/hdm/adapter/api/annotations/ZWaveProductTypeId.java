package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveProductTypeId</code> annotation is
 * used to declare the Z-Wave&reg; Product Type Identifier supported
 * by {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveProductTypeId(0x1012)
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveProductTypeId {
	/**
	 * The product type identifier, for example 0x1012. It pairs with the manufacturer and product
	 * ID annotations to describe one device model, and no range is enforced on the int.
	 */
	int value();
}
