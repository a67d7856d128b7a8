/*
 * Single-method callback that receives a service value and returns a result.
 */
package com.zalnoren.mbs.services.scripting.bindings;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ScriptCallback<V, R> {
	
	R call(V service);

}
