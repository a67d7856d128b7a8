package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The <code>&#064;ZWaveApplicationVersion</code> annotation is
 * used to declare Z-Wave&reg; Application Version of {@link ZWaveDevicesProvider}.
 * 
 * Example of usage:
 * <pre>
 * 
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveApplicationVersion;
 * import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveDevicesProvider;
 * 
 * &#064;ZWaveApplicationVersion(3)
 * &#064;ZWaveDevicesProvider
 * public class Lock extends HdmDevicesProvider {
 * }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConsumerType
public @interface ZWaveApplicationVersion {
	/**
	 * The Z-Wave application version of the provider's device. It must keep RUNTIME retention,
	 * since the annotated class is inspected reflectively and a CLASS or SOURCE policy would drop
	 * the value.
	 */
	int value();
}
