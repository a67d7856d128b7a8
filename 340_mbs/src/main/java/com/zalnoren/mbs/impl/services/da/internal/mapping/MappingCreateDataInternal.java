/*
 * Read-only accessors for the inputs of one mapping: the internal source, target and provider,
 * both class names, and a tag set.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import java.util.Set;

public interface MappingCreateDataInternal {

	public MappingSourceInternal getMappingSourceInternal();
	
	public MappingTargetInternal getMappingTargetInternal();
	
	public MappingProviderInternal getMappingProviderInternal();
	
	public String getTargetClassName();
	
	public String getSourceClassName();
	
	public Set<String> getTags();
}
