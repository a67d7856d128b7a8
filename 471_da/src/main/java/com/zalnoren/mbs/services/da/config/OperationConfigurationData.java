/*
 * Names an operation and supplies its parameters as an ordered Value list.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface OperationConfigurationData {
	
	public String getName();

	public List<Value> getParameters();
}
