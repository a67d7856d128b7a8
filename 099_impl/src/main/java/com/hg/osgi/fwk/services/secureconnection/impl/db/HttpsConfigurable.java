package com.hg.osgi.fwk.services.secureconnection.impl.db;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

/**
 * HttpsConfigurable based on {@link BaseConfigurable}, it enables to authorize the access to the configuration tree.
 *
 */
public class HttpsConfigurable extends BaseConfigurable {

	/**
	 * Lookups in ConfigurationDBPersistence depend on this exact name, which is also passed to the
	 * base class.
	 */
	public final static String CONFIGURABLE_NAME = "HttpConfigurable";
	
	/**
	 * Construct a new HttpConfigurable with a given configurable name.
	 */
	public HttpsConfigurable() {
		super (HttpsConfigurable.CONFIGURABLE_NAME);
	}

}
