/*
 * Bundles a mapping source, target and provider with the source and target class names and a tag
 * set, exposing them through MappingCreateDataInternal. The getters return the stored objects,
 * including the caller's tag set, without copying.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.Set;

public class MappingCreateSpi implements MappingCreateDataInternal
{
	// tags
	private Set<String>					tags;
	
	// source/target
	private String						sourceClassName;
	private String						targetClassName;
	
	// mapping source, mapping target, mapping provider
	private MappingSourceImpl			mappingSourceImpl;
	private MappingTargetImpl			mappingTargetImpl;
	private MappingProviderImpl			mappingProviderImpl;
	
	/**
	 * Parameter order is source, target, provider, then source and target class names and tags;
	 * the two names are both Strings, so swapping them still compiles.
	 */
	public MappingCreateSpi(MappingSourceImpl mappingSourceImpl, MappingTargetImpl mappingTargetImpl, MappingProviderImpl mappingProviderImpl, String sourceClassName, String targetClassName, Set<String> tags)
	{
		this.tags = tags;
		this.mappingProviderImpl = mappingProviderImpl;
		
		this.mappingSourceImpl = mappingSourceImpl;
		this.mappingTargetImpl = mappingTargetImpl;
		
		this.sourceClassName = sourceClassName;
		this.targetClassName = targetClassName;
	}

	@Override
	public MappingSourceImpl getMappingSourceInternal()
	{
		return mappingSourceImpl;
	}

	@Override
	public MappingTargetImpl getMappingTargetInternal()
	{
		return mappingTargetImpl;
	}

	@Override
	public MappingProviderImpl getMappingProviderInternal()
	{
		return mappingProviderImpl;
	}

	@Override
	public String getTargetClassName()
	{
		return targetClassName;
	}

	@Override
	public String getSourceClassName()
	{
		return sourceClassName;
	}

	@Override
	public Set<String> getTags()
	{
		return tags;
	}
}
