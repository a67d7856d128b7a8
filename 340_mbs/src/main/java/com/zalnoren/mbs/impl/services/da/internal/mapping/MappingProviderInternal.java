/*
 * Exposes the provider behind a mapping as an untyped Object.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

public interface MappingProviderInternal {

	public Object getMappingProvider();
}
