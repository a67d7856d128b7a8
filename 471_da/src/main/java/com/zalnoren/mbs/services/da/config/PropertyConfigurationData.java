/*
 * Binds a property name to one Value of any subtype.
 */
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface PropertyConfigurationData {

	public String getName();

	public Value getValue();
}
