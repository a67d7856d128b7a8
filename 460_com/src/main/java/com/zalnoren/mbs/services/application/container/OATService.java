package com.zalnoren.mbs.services.application.container;

import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The OATService defines the API contract for registration of application
 * metadata. 
 */
public interface OATService {

	/**
	 * Registers an application and returns its metadata.
	 * @param applicationClass The application class that will be run as an 
	 * application.
	 * @param bundle The bundle that contains the application.
	 * @param pid The service pid for this application.
	 * @param container The container that runs the application.
	 */
	ApplicationMetadata registerApplication(String applicationClass, Bundle bundle, String pid, ApplicationContainer container);
	
	/**
	 * Unregisters a previously registered metadata object.
	 * @param metadata The metadata to unregister from application admin.
	 */
	void unregisterApplication(ApplicationMetadata metadata);
	
	/**
	 * This method should be invoked when a supported application is started (i.e. has 
	 * an instance provided) in the container.
	 * @param metadata The metadata associated with the running application.
	 * @param instance The running instance of the application.
	 * @param pid The pid of the application descriptor for this application 
	 * instance.
	 * @param parameters If the application is started by a launch request this 
	 * parameter should specify the appropriate parameters for the launch.
	 */
	void addInstance(ApplicationMetadata metadata, Object instance, String pid, Map parameters);
	
	/**
	 * This method should be invoked when the application is stopped in the
	 * container.
	 * @param metadata The metadata associated with the running application.
	 * @param instance The running instance of the application.
	 */
	void removeInstance(ApplicationMetadata metadata, Object instance);
		
	/**
	 * Informs that the applications of the given bundle are "un-available".
	 * @param bundle The bundle that contains the application.
	 * @param container The container which the applications belong to.
	 */
	void removeBundle(Bundle bundle, ApplicationContainer container);
	
}
