/*
 * Value subtype mapping string keys to nested Value entries.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface MapValue extends Value {

	public Map<String, Value> getValue();
	
}
