package com.hg.osgi.fwk.services.applicationcapability;

import java.util.List;
import java.util.Map;

/**
 * OSGi service that manages all the Application Providers.
 * 
 */
public interface ApplicationAdmin {
	/**
	 * Returns the application having the id specified as argument.
	 * 
	 * @param id
	 *            The id of the application to be returned.
	 * @return The application having the id specified or null if it could not
	 *         be found.
	 */
	Application getById(String id);

	/**
	 * Returns the applications matching the filter criteria specified.
	 * 
	 * @param filter
	 *            A Map of attributes names to search for.
	 * @return Returns the list of the applications matching the filter.
	 */
	List<Application> get(Map<String, String> filter);

	/**
	 * Returns true if the application having the id specified is available.
	 * Otherwise returns false.
	 * 
	 * @param id
	 *            The id of the application.
	 * @return Returns true if the application having the id specified is
	 *         available. Otherwise returns false.
	 */
	boolean isAlive(String id);
}
