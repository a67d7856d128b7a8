/*
 * Leaf Value subtype that carries its content as a plain string.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ScalarValue extends Value {
	
	public String getValue();

}
