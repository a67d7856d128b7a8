/*
 * Marker base type that declares no methods; each subtype declares its own getValue with its own
 * return type.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface Value {
	
}
