package com.zalnoren.mbs.services.application.container;

/**
 * The interface allows access to the metadata of an application, similar to
 * the OSGi ApplicationDescriptor class but exposing the application class and
 * the class loader used to load it.
 */
public interface ApplicationMetadata {
	/**
	 * Gets the application class which should be instantiated when an application
	 * is started.
	 */
	String getApplicationClass();
	
	/**
	 * Gets the service references that the application should/may depend on before
	 * it is started.
	 */
	ApplicationServiceReference[] getServiceReferences();
	
	/**
	 * Gets the ClassLoader which loads the application class.
	 */
	ClassLoader getApplicationClassLoader();
}
