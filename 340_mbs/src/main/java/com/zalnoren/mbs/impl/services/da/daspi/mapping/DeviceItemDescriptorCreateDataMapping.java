/*
 * Carries the data needed to build a device item descriptor for a mapped object: the adapter-side
 * source class, its name and interface set, the API-side target class, and the mapping config and
 * MappingInfoInternal lists. All values are fixed at construction and the getters return the
 * stored references.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingInfoInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigData;

import java.util.ArrayList;

public class DeviceItemDescriptorCreateDataMapping implements DeviceItemDescriptorCreateData
{
	// adapter object properties
	private String													sourceClassName;
	private Class<?>												sourceClass;
	private ClassArray												sourceClassArray;
	
	// target object properties
	private Class<?>												targetClass;
	
	// MappingInfo-s data
	private ArrayList<MappingConfigData>							mappingConfigData;
	private ArrayList<MappingInfoInternal>							mappingInfoInternals;
	
	public DeviceItemDescriptorCreateDataMapping(ClassArrayPool classArrayPool, String sourceClassName, 
			Class<?> sourceClass, Class<?> targetClass, 
			ArrayList<MappingConfigData> mappingConfigData, 
			ArrayList<MappingInfoInternal> mappingInfoInternals)
	{
		this.sourceClassName = sourceClassName;
		this.sourceClass = sourceClass;
		this.targetClass = targetClass;
		// The lists are kept by reference, so later changes by the caller show through the
		// getters.
		this.mappingConfigData = mappingConfigData;
		this.mappingInfoInternals = mappingInfoInternals;
		// The ClassArray is taken from the shared pool and filled in place by getClassInterfaces;
		// sourceClass is assigned above first because that call reads the field.
		this.sourceClassArray = classArrayPool.get();
		CommonUtility.getClassInterfaces(this.sourceClass, this.sourceClassArray, null, true);
	}

	@Override
	public String getAdapterObjectClassName()
	{
		return this.sourceClassName;
	}

	@Override
	public Class<?> getAdapterObjectClass()
	{
		return this.sourceClass;
	}

	@Override
	public ClassArray getAdapterObjectClassArray()
	{
		return this.sourceClassArray;
	}

	@Override
	public String getAdapterObjectClassType()
	{
		// Mapped objects supply no class type string, so callers always receive null.
		return null;
	}

	@Override
	public Class<?> getApiObjectClass()
	{
		return this.targetClass;
	}

	public ArrayList<MappingConfigData> getMappingConfigData()
	{
		return this.mappingConfigData;
	}

	public ArrayList<MappingInfoInternal> getMappingInfoInternals()
	{
		return this.mappingInfoInternals;
	}
}
