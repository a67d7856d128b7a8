package com.hg.osgi.fwk.services.secureconnection.impl.db;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the persistence of the certificate configuration. 
 * 
 *
 */
public class ConfigurationDBPersistence {
	
	private Logger logger = LoggerFactory.getLogger(ConfigurationDBPersistence.class);
	private HttpsConfigurable configurable;
	
	public ConfigurationDBPersistence (ConfigTreeAdmin configTree) {
		// The cast fails with ClassCastException if the configurable registered under this name is
		// not an HttpsConfigurable.
		configurable = (HttpsConfigurable) configTree.getConfigurable(HttpsConfigurable.CONFIGURABLE_NAME);
	}
	
	/**
	 * Get {@link ConfigurationDO} from database. 
	 * If there is no configuration found, the method return null.
	 * 
	 * @return {@link ConfigurationDO} from database.
	 */
	public synchronized ConfigurationDO getConfiguration() {
		ConfigurationDO res = null;
		ConfigNode node = configurable.getConfig();
		if (node != null) {
			String certificateKind = (String) node.getProperty(ConfigurationDO.CERTIFICATE_KIND_KEY);
			String password = (String) node.getProperty(ConfigurationDO.CERTIFICATE_PASS_KEY);
			// Auto-unboxing into the ConfigurationDO constructor throws NullPointerException if
			// either Boolean property is missing from the node.
			Boolean httpsEnabled = (Boolean) node.getProperty(ConfigurationDO.HTTPS_ENABLED_KEY);
			Boolean httpRedirect = (Boolean) node.getProperty(ConfigurationDO.HTTP_REDIRECT_KEY);
			
			res = new ConfigurationDO (certificateKind, password, httpsEnabled, httpRedirect);
		}
		return res;
	}
	
	/**
	 * Sets the {@link ConfigurationDO} into the database.<br/>
	 * If {@link ConfigurationDO} instance is not found in the database,
	 * a new one is created.
	 * 
	 * @param configuration to store into the database.
	 */
	public synchronized void setConfiguration (ConfigurationDO configuration) {
		// A null configuration is not ignored: it clears the stored node entirely.
		if (configuration != null) {
			// The message uses {0} placeholders, which SLF4J does not substitute; it only fills {}
			// markers.
			logger.debug ("ConfigurationDBPersistence: configuration to set, kind:{0}.", configuration.getCertificateKind());
			addConfiguration(configuration);
		} else {
			logger.debug ("ConfigurationDBPersistence: there is no configuration in parameter so remove configuration node.");
			deleteConfiguration();
		}
	}
	
	/**
	 * Add configuration into the database.
	 * 
	 * @param configuration the {@link ConfigurationDO} to add.
	 */
	@SuppressWarnings("rawtypes")
	private void addConfiguration (ConfigurationDO configuration) {
		ConfigNode configNode = configurable.getConfig ();
        // When nothing is stored yet, a fresh node named CONFIGURATION_NODE is created, so the
        // first save and later saves share one path.
        if (configNode == null) {
        	configNode = new ConfigNode (ConfigurationDO.CONFIGURATION_NODE);
        }
        
        configNode.setProperty (ConfigurationDO.CERTIFICATE_KIND_KEY, configuration.getCertificateKind());
        configNode.setProperty (ConfigurationDO.CERTIFICATE_PASS_KEY, configuration.getPassword());
        configNode.setProperty (ConfigurationDO.HTTPS_ENABLED_KEY, configuration.isHttpsEnabled());
        configNode.setProperty (ConfigurationDO.HTTP_REDIRECT_KEY, configuration.isHttpRedirect());
        
        configurable.setConfig (configNode);
	}
	
	/**
	 * Deletes all configuration nodes.
	 */
	@SuppressWarnings("rawtypes")
	private void deleteConfiguration() {
		// Storing null removes the whole configuration, so a later getConfiguration returns null.
		configurable.setConfig((ConfigNode) null);
	}
	
	public void close () {
		logger.debug ("ConfigurationDBPersistence closed.");
	}
}
