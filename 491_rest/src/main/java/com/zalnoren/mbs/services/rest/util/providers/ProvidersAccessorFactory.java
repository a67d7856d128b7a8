package com.zalnoren.mbs.services.rest.util.providers;

import org.osgi.framework.BundleContext;

/**
 * This factory creates a {@link ProvidersAccessor}. The {@link ProvidersAccessor} is an OSGi aware decorator 
 * interface for the {@link Providers} interface. Implementations of this interface will track the OSGi
 * Service Registry and will hold all available Message Body Readers and Message Body Writers. 
 * They have the necessary means for accurate tracking of the OSGi Service Registry.<br/><br/>
 * 
 * The factory usually delivers an instance to the {@link ProvidersAccessor}, if another instance is
 * needed another call to the {@link #getProvidersAccessor(BundleContext)} is necessary - new instance
 * will be delivered.<br/><br/>
 * 
 * The clients are responsible for the activation/deactivation of the delivered implementation.
 *
 */
public final class ProvidersAccessorFactory {
	
	/**
	 * Not instantiable; use the static factory method.
	 */
	private ProvidersAccessorFactory() {
	}
	
	/**
	 * Creates a new, not yet activated accessor.
	 * 
	 * @param pContext the bundle context used to track the OSGi Service Registry
	 * @return a new {@link ProvidersAccessor} instance
	 */
	public static ProvidersAccessor getProvidersAccessor(BundleContext pContext) {
		// Each call returns a separate accessor with its own tracker and sets. The caller must
		// call activate before lookups and deactivate when finished.
		return new DefaultProvidersAccessor(pContext);
	}
}
