package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attributes for the Z-Wave Barrier Operator Command Class used by the service component
 * interfaces of a Z-Wave&reg; service component, i.e SensorGroup, SwitchGroup, and so on.
 */
@ProviderType
public interface BarrierOperatorAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.barrier.operator.";
	
	/**
	 * The subsystem type.
	 */
	String ATTRIBUTE_SUBSYSTEM_TYPE = NAMESPACE + "subsystem.type";

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_SUBSYSTEM_TYPE} should be used for 
	 * unsupported subsystem type.
	 */
	int SUBSYSTEM_TYPE_NOT_SUPPORTED = 0;

	/**
	 * This is the attribute value for {@link #ATTRIBUTE_SUBSYSTEM_TYPE} should be used for 
	 * audible subsystem type.
	 */
	int SUBSYSTEM_TYPE_AUDIBLE = 1;
	
	/**
	 * This is the attribute value for {@link #ATTRIBUTE_SUBSYSTEM_TYPE} should be used for 
	 * visual subsystem type.
	 */
	int SUBSYSTEM_TYPE_VISUAL = 2;
	
	/**
	 * The state of associated sub-system type.
	 */
	String ATTRIBUTE_STATE = NAMESPACE + "state";
}
