package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveProtocolVersion</code> annotation is
 * used to declare Z-Wave&reg; Protocol Version of {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProtocolVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveProtocolVersion(3)
 * &#064;ZWaveDevicesProvider
 * public class Lock extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveProtocolVersion {
	/**
	 * The Z-Wave protocol version of the provider's device. RUNTIME retention lets the provider
	 * class be inspected reflectively, and the annotation is allowed only on types.
	 */
	int value();
}
