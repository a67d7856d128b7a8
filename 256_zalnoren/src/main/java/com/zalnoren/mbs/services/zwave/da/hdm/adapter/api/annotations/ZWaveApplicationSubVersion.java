package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveApplicationSubVersion</code> annotation is
 * used to declare Z-Wave&reg; Application Subversion of {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveApplicationSubVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveApplicationSubVersion(98)
 * &#064;ZWaveDevicesProvider
 * public class Dimmer extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveApplicationSubVersion {
	/**
	 * The Z-Wave application subversion of the provider's device. RUNTIME retention is required
	 * because the value is read by reflection from the annotated class; with a shorter retention
	 * the annotation would be invisible at runtime.
	 */
	int value();
}
