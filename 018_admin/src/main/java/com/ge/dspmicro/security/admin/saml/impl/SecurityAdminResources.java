package com.ge.dspmicro.security.admin.saml.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Acts as a facade for supporting the logic to resolve the resource bundle in which the resources a stored.
 * 
 *
 */
public class SecurityAdminResources {
	
	// The name of the bundle containing the resources. The bundle contains the locale extension, therefore
	// the appropriate bundle will be selected by the RBM.
	private static final String BUNDLE = "SecurityAdminSamlResources";
	private static Logger _logger = LoggerFactory.getLogger(SecurityAdminResources.class);
	

	private ResourceBundle resources;
	/**
	 * Lazily created without synchronization; concurrent first calls may build separate instances,
	 * which is harmless because each holds the same bundle.
	 */
	private static SecurityAdminResources _resource;


	/**
	 * A missing bundle is only logged, leaving resources null so lookups fall back to returning
	 * the key.
	 */
	protected SecurityAdminResources() {

		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error( "Missing Resource Bundle " + BUNDLE, ee);
		}
	}

/**
 * Returns an instance of the resources singleton 
 * @return the resources singleton
 */
 	public static SecurityAdminResources getInstance() {
		if (_resource == null) {
			_resource = new SecurityAdminResources();
		}
		return _resource;
	}

	/**
	 * Returns the resource bundle being manage by this class
	 * @return the resource bundle, or null if it could not be loaded
	 */
	public ResourceBundle getResourceBundle() {return resources;}

	/**
	 * @param key the resource key
	 * @return the String in  the resource with the given key, or the key itself if it cannot be resolved. 
	 */
	public String getString(String key) {
		// Logged on every lookup while the bundle is missing.
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}

		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key="+key);
			return key;
		}
	}


	/**
	 * Returns the value keyed by the given key with the arguments inserted into the message. The message 
	 * follows the java.text.MessageFormat supported format.
	 * @param key the resource key
	 * @param args the arguments to insert into the message
	 * @return the formatted message
	 */
	public String getString(String key, Object... args) {
		String msg = getString(key);
		MessageFormat mf = new MessageFormat(msg);
		return mf.format(args);
	}

}
