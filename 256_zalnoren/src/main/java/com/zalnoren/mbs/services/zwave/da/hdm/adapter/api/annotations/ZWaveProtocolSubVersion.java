package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveProtocolSubVersion</code> annotation is
 * used to declare Z-Wave&reg; Protocol Subversion of {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProtocolSubVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveProtocolSubVersion(98)
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveProtocolSubVersion {
	/**
	 * The Z-Wave protocol subversion of the provider's device. Like its sibling annotations, it is
	 * kept at runtime and may be placed only on a type, never on a method or field.
	 */
	int value();
}
