/*
 * Attribute entry pairing one Value with the list of strings from getClasses.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface AttributeValue {

	public Value getValue();
	
	public List<String> getClasses();
}
