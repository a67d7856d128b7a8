package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * General service properties for service components.
 */
@ProviderType
public interface GeneralAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.";
	
	/**
	 * The command class ID.
	 */
	String ATTRIBUTE_CC_ID = NAMESPACE + "cc.id";
	
	/**
	 * The minimal supported command class version.
	 */
	String ATTRIBUTE_CC_VERSION_MIN = NAMESPACE + "cc.min.supported.version";
	
	/**
	 * The maximal supported command class version.
	 */
	String ATTRIBUTE_CC_VERSION_MAX = NAMESPACE + "cc.max.supported.version";
	
	/**
	 * The current command class version.
	 */
	String ATTRIBUTE_CC_VERSION_CURRENT = NAMESPACE + "cc.version";
}
