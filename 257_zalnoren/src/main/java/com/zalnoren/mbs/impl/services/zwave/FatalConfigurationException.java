package com.zalnoren.mbs.impl.services.zwave;

import org.osgi.service.cm.ConfigurationException;

/**
 * <p>
 * A fatal config exception thrown if it is impossible to configure some property
 * </p>
 */
public class FatalConfigurationException extends ConfigurationException {
	/**
	 * Used for serialization/de-serialization.
	 */
	private static final long serialVersionUID = -6696832066867656934L;

	/**
	 * <p>
	 * Create a FatalConfigurationException.
	 * </p>
	 * 
	 * @param property	The offending property
	 * @param reason	The reason for the failure
	 */
	public  FatalConfigurationException(String property, String reason) {
		// Property name and reason are passed unchanged to the OSGi ConfigurationException
		// constructor.
		super(property, reason);
	}
}
