package com.hg.osgi.fwk.services.secureconnection.impl.ca;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handle a connection with the configuration admin,
 * in order to start, stop and restart the https service.
 *
 */
public class HttpsConfigAdmin {

	private Logger logger = LoggerFactory.getLogger(HttpsConfigAdmin.class);
	/**
	 * Only the first configuration whose factory PID matches this filter is used, in getConfig.
	 */
	protected static final String CONFIGURATION_FILTER = "(service.factoryPid=mbs.https.secure)";
	protected static final String ON_PROPERTY = "on";
	protected static final String FILTER_PROPERTY = "filter";
	protected static final String FILTER_VALUE = "(httpsadmin.sslfactory=1)";
	
	private ConfigurationAdmin configAdmin;
	Configuration httpsCfg;
	
	public HttpsConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
		// The configuration is looked up once here; if none exists, httpsCfg stays null and every
		// later call does nothing.
		getConfig();
	}
	
	/**
	 * Checks if the https service is enabled.
	 * 
	 * @return true if the https service is enabled, else false.
	 */
	public boolean isHttpsServiceEnabled() {
		boolean res = false;
		if (httpsCfg != null) {
			@SuppressWarnings("rawtypes")
			Dictionary props = httpsCfg.getProperties();
			Object on = props.get(ON_PROPERTY);
			// Only a Boolean true counts as enabled; a String "true" or any other value reads as
			// disabled.
			if (on != null && on.equals(true)) {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Update the state of the https service.
	 * 
	 * @param state <code>true</code> if the https service should be enabled, else <code>false</code>
	 */
	public void setHttpsService(boolean state) {
		logger.debug("HttpsConfigAdmin: change the state of the https service to: " + state);
		if (httpsCfg != null) {
			@SuppressWarnings("rawtypes")
			Dictionary props = httpsCfg.getProperties();
			// The filter property is written on every update, so it is present after any state
			// change, including disabling.
			props.put(ON_PROPERTY, state);
			props.put(FILTER_PROPERTY, FILTER_VALUE);
			try {
				httpsCfg.update(props);
			} catch (IOException e) {
				logger.error("HttpsConfigAdmin: an error occured while trying to change the https service state.", e);
			}
		}
	}
	
	/**
	 * Restart the https service.
	 */
	public void restartHttpsService() {
		// Setting the state to false first makes the service go through a real off/on change; when
		// it is already off, only the enable step runs.
		if (isHttpsServiceEnabled()) {
			setHttpsService (false);
		}
		setHttpsService (true);
	}
	
	/**
	 * Initialization to get the configuration of the https service.
	 */
	private void getConfig() {
		try {
			
			// A null result means no matching configuration, which is handled the same way as an
			// empty array.
			Configuration[] cfgs =  configAdmin.listConfigurations(CONFIGURATION_FILTER);
			if (cfgs != null && cfgs.length > 0) {
				httpsCfg = cfgs[0];
			} else {
				logger.error("HttpsConfigAdmin: failed to find a https configuration.");
			}
		} catch (IOException | InvalidSyntaxException e) {
			logger.error("HttpsConfigAdmin: an error occured while trying to get the state of the https service.", e);
		}
	}
}
