package com.zalnoren.mbs.services.application.container;

/**
 * An ApplicationContainer instance represents a container from which application
 * instances can be run. 
 */
public interface ApplicationContainer {

	/**
	 * Notifies dependent services about install and uninstall of the
	 * application.
	 * @param metadata The application metadata
	 * @param installed True if this is install event and false if its an
	 * uninstall event.
	 */
	void notifyDependentServices(ApplicationMetadata metadata, boolean installed);
	
	/**
	 * Request that the specified application instance should be stopped in the
	 * container to which the application belongs. 
	 * 
	 * @param application The application object that should be stopped.
	 */
	void requestStopApplication(Object application);

}
