/*
 * Value subtype holding an ordered list of nested Value elements.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ListValue extends Value {

	public List<Value> getValue();
	
}
