package com.zalnoren.mbs.services.rest.util.providers;

import javax.ws.rs.ext.Providers;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is a simple decorator for the {@link Providers} interface. The {@link Providers}
 * interface is an injectable JAX-RS type and its implementation will always find all JAX-RS
 * components when this interface is looking for a component. The difference of
 * the {@link ProvidersAccessor} is that it takes into account all providers registered in the
 * OSGi Service Registry, ordered by their priority. It's useful for OSGi JAX-RS runtime 
 * implementations, because it respects the dynamic nature of resource that can become 
 * available/unavailable, started/stopped at any time.<br/><br/>
 * 
 * An implementation of this interface is responsible for accurate tracking of all available providers.<br/><br/>
 * 
 * It is not possible to obtain Context Resolvers or Exception Mappers from this interface.
 *  
 * @see ProvidersAccessorFactory
 *
 */
@ProviderType
public interface ProvidersAccessor extends Providers {
	
	/**
	 * Activates this accessor and tracks the OSGi Service Registry for 
	 * appearance/disappearance of JAX-RS components - Message Body Reader and Message Body Writer.
	 */
	void activate();
	
	/**
	 * Deactivates this accessor. Frees the tracking of the OSGi Service Registry for 
	 * appearance/disappearance of JAX-RS components - Message Body Reader and Message Body Writer.
	 */
	void deactivate();
}
