package com.ge.dspnet.datariver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created shared accessor for the DataRiverResources message bundle.
 */
public class DataRiverResources {
	private static final String BUNDLE = "DataRiverResources";

	private static Logger _logger = LoggerFactory.getLogger(DataRiverResources.class);

	private static DataRiverResources _resource;
	private ResourceBundle resources;

	/**
	 * A missing bundle is logged, not thrown; resources stays null and getString then returns
	 * keys.
	 */
	protected DataRiverResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	/**
	 * Not synchronized; concurrent first calls may build two instances, which only load the same
	 * bundle.
	 */
	public static DataRiverResources getInstance() {
		if (_resource == null) {
			_resource = new DataRiverResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	/**
	 * <p>
	 * Use this to return String value in the Resource Bundle. Also consider using the getString(String key, Object...
	 * args) variant if the String value has parameters
	 * </p>
	 * 
	 * @param key
	 *            The String key value in resource bundle properties file
	 * @return String value of resource, or the key itself if it cannot be found
	 */
	public String getString(String key) {
		// Falls back to the key so messages stay readable when the bundle could not load.
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}

		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * <p>
	 * Use this to return String value in the Resource Bundle that may contain parameters in it. These are in the format
	 * '{0}', '{1}', etc. where the number represents the position of the Object parameter. E.g. for the text
	 * "{0} of {1} done" and the parameters {"3", "5"}, getString("key", "3", "5") will return "3 of 5 done"
	 * </p>
	 * 
	 * @param key
	 *            The String key value in resource bundle properties file
	 * @return String value of resource The String returned to client
	 */
	public String getString(String key, Object... args) {
		// Missing keys are formatted as patterns; a single quote in the text escapes braces under
		// MessageFormat rules.
		MessageFormat formatter = new MessageFormat(this.getString(key));
		return formatter.format(args);
	}

}
