package com.zalnoren.mbs.services.rest.doc;

import org.json.JSONObject;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Service that generates the API documentation of a REST API.
 */
@ProviderType
public interface DocGeneratorService {

	/**
	 * Getter for the description of a REST API doc this
	 * {@link DocGeneratorService} object retrieves.
	 * 
	 * @return The description for all apis this {@link DocGeneratorService} object
	 *         handle.
	 */
	String getDescription();

	/**
	 * Getter for the path of a REST API doc this {@link DocGeneratorService} object retrieves.
	 * 
	 * @return The path of this {@link DocGeneratorService} object API doc.
	 */
	String getPath();

	/**
	 * Returns the complete API document, for example one assembled with DocGeneratorBuilder and
	 * returned by its end() method.
	 */
	JSONObject generate();

}
