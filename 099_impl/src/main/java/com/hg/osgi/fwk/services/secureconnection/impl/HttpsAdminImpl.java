/*
 * Runs the HTTPS side of the web server as an OSGi declarative-services component. It reads
 * certificate and keystore settings, builds helper objects around the injected services, and
 * switches HTTPS and an HTTP-to-HTTPS redirect filter on or off. Activation reads the properties,
 * then overlays the enabled and redirect flags with the record persisted through the config tree,
 * and finally starts HTTPS on a pool thread or switches it off. setHttpsServiceState generates a
 * self-signed keystore when none exists, registers the SSL socket factory, restarts HTTPS, stores
 * the resulting record and posts an UP or DOWN event. The methods marked @Override are
 * synchronized on this instance, so the pool-thread startup call cannot interleave with them;
 * activation, modification and the plain getters are not synchronized.
 */
package com.hg.osgi.fwk.services.secureconnection.impl;

import com.hg.osgi.fwk.services.secureconnection.CertificateData;
import com.hg.osgi.fwk.services.secureconnection.HttpsAdmin;
import com.hg.osgi.fwk.services.secureconnection.impl.ca.HttpsConfigAdmin;
import com.hg.osgi.fwk.services.secureconnection.impl.db.ConfigurationDBPersistence;
import com.hg.osgi.fwk.services.secureconnection.impl.db.ConfigurationDO;
import com.hg.osgi.fwk.services.secureconnection.impl.db.HttpsConfigurable;
import com.hg.osgi.fwk.services.secureconnection.impl.process.KeyToolCommand;
import com.hg.osgi.fwk.services.secureconnection.impl.ws.HttpRedirectFilter;
import com.hg.osgi.fwk.services.secureconnection.impl.ws.HttpsSSLServerSocketFactory;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REQUIRE policy means the component activates only once a configuration exists under this
 * name. The immediate flag makes it activate as soon as that configuration and all references are
 * satisfied, without waiting for a consumer.
 */
@Component(
        policy = ConfigurationPolicy.REQUIRE,
        metatype = true,
        name = "com.hg.osgi.fwk.services.secureconnection.impl.HttpsAdminImpl",
        immediate = true
   )
@Service
@Properties(
        {
                // These defaults are repeated in readProperties for keys missing from the
                // configuration map, so a change to one place needs the same change in the other.
                @Property(
                        name="httpsadmin.commonname",
                        description = "The common name displayed in the auto-signed certificate.",
                        value = "Examplecorp"
                ),
                @Property(
                        name="httpsadmin.organisation",
                        description = "The organization displayed in the auto-signed certificate.",
                        value = "Examplecorp"
                ),
                @Property(
                        name="httpsadmin.organisationunit",
                        description = "The organization displayed in the auto-signed certificate.",
                        value = "Examplecorp Division"
                ),
                @Property(
                        name="httpsadmin.certificatevalidity",
                        description = "The certificate validity period expressed in days.",
                        intValue = 7300
                ),
                @Property(
                        name="httpsadmin.alias",
                        description = "The alias used to store the certificate into a store.",
                        value = "ZalnorenHttps"
                ),
                @Property(
                        name="httpsadmin.enabled",
                        description = "True the https service is enabled by default, False otherwise.",
                        boolValue = true
                ),
                @Property(
                        name="httpsadmin.redirecthttpstream",
                        description = "True the http stream needs to be redirected, False otherwise.",
                        boolValue = false
                ),
                @Property(
                        name="httpsadmin.keystore.path",
                        description = "Path to the keystore.",
                        value = "/root/data/keystore/keystore.pfx"
                ),
                @Property(
                        name="httpsadmin.keystore.password",
                        description = "Keystore password.",
                        value = "KEYSTORE_PASSWORD"
                ),
                @Property(
                        name="httpsadmin.keystore.type",
                        description = "Keystore type.",
                        value = "pkcs12"
                )
        }
)
public class HttpsAdminImpl implements HttpsAdmin {

	private Logger logger = LoggerFactory.getLogger(HttpsAdminImpl.class);
		
	// Name passed to the thread pool for the task that enables HTTPS at startup.
	private static final String HTTPS_GEN_THREAD="https management thread";

	// Standard JSSE system property names for the default keystore location, password and type.
	protected static final String KEYSTORE_PATH_JAVA_PROPERTY = "javax.net.ssl.keyStore";                      //$NON-NLS-1$
    protected static final String KEYSTORE_PASS_JAVA_PROPERTY = "javax.net.ssl.keyStorePassword";              //$NON-NLS-1$
    protected static final String KEYSTORE_TYPE_JAVA_PROPERTY = "javax.net.ssl.keyStoreType";                  //$NON-NLS-1$

	// Injected by the component runtime through the bind and unbind methods at the end of the
	// class.
	@Reference
    private DBManager dbManager;
	
	@Reference
    private ConfigurationAdmin configAdmin;

	@Reference
    private FiltersManager filtersManager;

	@Reference
    private ThreadPoolManager threadPoolManager;

	@Reference
    private EventAdmin eventAdmin;

	@Reference
    private ConfigTreeAdmin configTree;
	
	// Set by registerConfigurable during activation. deactivated checks it for null, so it skips
	// unregistering if activation failed before registration.
	private ServiceRegistration<?> configurableServiceRegistration = null;
	
	private String commonName;
	private String organization;
	private String organizationUnit;
	// Validity in days, handed straight to keytool when a keystore is generated.
	private int certificateValidity; 
	private String certificateAlias;

	// These flags start from the configuration-admin values and are then overwritten by the
	// persisted record in initializeUserParameters. setHttpsServiceState, redirectHttp and reset
	// also change them.
	private boolean httpsEnabled;
	private boolean httpRedirect;

	// The keystore settings are used for every keytool operation and for the SSL server socket
	// factory. The factory receives them only once, at activation, so a later modified call
	// updates these fields but not the factory.
	private String keyStorePath;
	private String keyStorePass;
	private String keyStoreType;
	
	// Helpers built in activated from the injected services. They stay null until activation, so
	// every method that uses them depends on activation having run.
	private HttpsConfigAdmin httpsConfigAdmin;
	private ConfigurationDBPersistence configurationDBPersistence;
	private HttpRedirectFilter httpRedirectFilter;
	private KeyToolCommand keytoolCommand; 
	private HttpsSSLServerSocketFactory httpsSSLServerSocketFactory;

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.secureconnection.HttpsAdmin#getCommonName()
	 */
	public String getCommonName() {
		return commonName;
	}

	public String getOrganization() {
		return organization;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public int getCertificateValidity() {
		return certificateValidity;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

    public String getKeystorePath() {
        return keyStorePath;
    }

	public String getKeystorePass() {
		return keyStorePass;
	}

    public String getKeystoreType() {
		return keyStoreType;
	}

	public boolean getHttpsEnabled() {
		return httpsEnabled;
	}

	public boolean getHttpRedirect() {
		return httpRedirect;
	}

	// Order matters here. Properties must be read before the socket factory is built, because it
	// takes the keystore fields. The persistence helper must exist before initializeUserParameters
	// reads the stored record. setHttpsOnStartup comes last because it acts on the final flags.
	@Activate public void activated(ComponentContext componentContext,Map<String, Object> properties) {
		logger.debug("HttpsAdmin service activated.");
		
		registerConfigurable(componentContext);
		
		readProperties(properties);
		
		// The keytool location comes from a framework property, not from the component
		// configuration. If it is unset, getProperty returns null and that null is passed to
		// KeyToolCommand.
		final String pathToKeytool = componentContext.getBundleContext().getProperty("secureconnection.keytool.path");
        logger.debug("Full path to keytool : " + pathToKeytool);

		httpsConfigAdmin = new HttpsConfigAdmin(configAdmin);
		configurationDBPersistence = new ConfigurationDBPersistence(configTree);
		httpRedirectFilter = new HttpRedirectFilter(filtersManager);
		keytoolCommand = new KeyToolCommand(eventAdmin, pathToKeytool);
		httpsSSLServerSocketFactory = new HttpsSSLServerSocketFactory(componentContext.getBundleContext(), keyStorePath, keyStorePass, keyStoreType);

		initializeUserParameters();
		
		setHttpsOnStartup();
	}

	/**
	 * Register the @link HttpsConfigurable as a @link Configurable to allow https management through config-tree
	 * @param componentContext
	 */
	private void registerConfigurable(ComponentContext componentContext) {
		Dictionary<String, Object> regProps = new Hashtable<String, Object>();
		// Adds a type value to the registration that service filters can match.
		regProps.put("configurable_type", "HttpConfigurable");
		
		// A new HttpsConfigurable is registered under the Configurable interface name. The handle
		// is kept so deactivated can unregister it.
		configurableServiceRegistration = componentContext.getBundleContext().registerService(Configurable.class.getName(), 
				new HttpsConfigurable(), regProps);
	}

	// Rereads properties and reapplies the persisted flags, but does not call setHttpsOnStartup or
	// refreshHttpRedirect. Changing the enabled or redirect setting here alters only the fields,
	// not the running HTTPS service or the filter.
	@Modified public void modified(Map<String, Object> properties) {
		logger.debug("HttpsAdmin service modified.");

		readProperties(properties);
		
		initializeUserParameters();
	}

	// Undoes activation, but leaves the persisted record in place, so the next activation restores
	// the same enabled and redirect state.
	@Deactivate public void deactivated() {
		logger.debug("HttpsAdmin service deactivated.");
		if (configurableServiceRegistration != null) {
			configurableServiceRegistration.unregister();
		}

		httpsSSLServerSocketFactory.unregisterService();
		httpsConfigAdmin.setHttpsService(false);
		httpRedirectFilter.unregisterFilter();
		configurationDBPersistence.close();
	}

	// A stored record wins over the configuration-admin flags. With no record, as on first start
	// or after reset, the values just read from properties stay.
	protected void initializeUserParameters() {
		final ConfigurationDO config = configurationDBPersistence.getConfiguration();
		if (config != null) {
			httpsEnabled= config.isHttpsEnabled();
			httpRedirect = config.isHttpRedirect();
		}

		logger.debug("HttpsAdminImpl: httpsEnabled:{0}, httpRedirect:{1}.", httpsEnabled, httpRedirect);
	}

	/**
	 * If Https is enabled, enable the https service in a pool thread,
	 * otherwise switch the https service off.
	 */
    protected void setHttpsOnStartup() {
    	// Enabling may run keytool to generate a keystore, so it is handed to a pool thread and
    	// activation returns without waiting. The task enters setHttpsServiceState, which is
    	// synchronized.
    	if(this.httpsEnabled) {
    		logger.debug("HttpsAdmin: Https is activated by default, generate certificate on start up.");
    		threadPoolManager.execute(new Runnable() {
				@Override
				public void run() {
					setHttpsServiceState(true);
				}
			}, HTTPS_GEN_THREAD);
    	} else {
    	    // The disabled path runs inline and only switches the HTTPS service off; it persists
    	    // nothing and posts no event.
    	    httpsConfigAdmin.setHttpsService(false);
    	}
    }

	@SuppressWarnings("unchecked")
	private void readProperties(final Map<String, Object> properties) {
		// Each default here matches the @Property annotation above.
		commonName = CollectionUtils.getValue(properties, "httpsadmin.commonname", "Examplecorp");
		organization = CollectionUtils.getValue(properties, "httpsadmin.organisation", "Examplecorp"); 
		organizationUnit = CollectionUtils.getValue(properties, "httpsadmin.organisationunit", "Examplecorp Division");
		// The Integer and Boolean casts require the stored values to have those types; a String
		// such as "7300" would fail the cast and abort activation. The default 20 * 365 gives 7300
		// days.
		certificateValidity = (Integer) CollectionUtils.getValue(properties, "httpsadmin.certificatevalidity", 20 * 365);
		certificateAlias = CollectionUtils.getValue(properties, "httpsadmin.alias", "ZalnorenHttps");
		httpsEnabled = (Boolean) CollectionUtils.getValue(properties, "httpsadmin.enabled", true);
		httpRedirect = (Boolean) CollectionUtils.getValue(properties, "httpsadmin.redirecthttpstream", false);
		
		keyStorePath = CollectionUtils.getValue(properties, "httpsadmin.keystore.path", "/root/data/keystore/keystore.pfx");
		keyStorePass = CollectionUtils.getValue(properties, "httpsadmin.keystore.password", "KEYSTORE_PASSWORD");
		keyStoreType = CollectionUtils.getValue(properties, "httpsadmin.keystore.type", "pkcs12");

		logger.debug("HttpsAdmin service properties: commonName: {0}, organization:{1}, organizationUnit:{2}, certificateValidity:{3}, certificateAlias:{4}, httpsEnabled:{5}, httpsRedirect:{6}.", 
				commonName, organization, organizationUnit, certificateValidity, certificateAlias, httpsEnabled, httpRedirect);
	}

	@Override
	public synchronized String exportPublicKey() {
		// Reads the current keystore with the configured alias and does not check first whether a
		// keystore has been generated.
		return keytoolCommand.getPublicKey(keyStorePath, keyStorePass, certificateAlias);
	}

	@Override
	public synchronized CertificateData getCertificateData() {
		return keytoolCommand.getCertificateData(keyStorePath, keyStorePass, certificateAlias);
	}

	@Override
	public synchronized boolean isHttpsServiceEnabled() {
		// Reports the live service state, which can differ from the httpsEnabled field, for
		// example while the startup task is still queued.
		return httpsConfigAdmin.isHttpsServiceEnabled();
	}

	// Returns the record to persist. With no record but an existing keystore file, the leftover
	// keystore is deleted and then regenerated. With no keystore, a new self-signed one is
	// generated and a new record replaces any old one. With both present, the existing record is
	// reused.
	private ConfigurationDO enableHttpsService(ConfigurationDO configuration) {
		ConfigurationDO res = configuration;
		if (configuration==null && keytoolCommand.isKeystoreAvailable(keyStorePath)) {
		    // remove the old keystore if it still exists
		    logger.debug("HttpsAdmin no configuration has been found but a keystore exists, remove it.");
		    keytoolCommand.removeKeyStore(keyStorePath);
        }
		
		if (!keytoolCommand.isKeystoreAvailable(keyStorePath)) {
			// generate a random password
			String pwd = PasswordGenerator.generate();
			keytoolCommand.executeKeyToolCommand(new CertificateData(commonName, organization, organizationUnit), certificateValidity, certificateAlias, keyStorePath, keyStorePass, pwd);
			// The new record starts enabled with the current redirect flag; the caller may later
			// overwrite that flag with the result of refreshHttpRedirect.
			res = new ConfigurationDO("selfsigned", pwd, true, httpRedirect);
		} 

		// register the SSL socket factory and restart https
		httpsSSLServerSocketFactory.registerService();
		httpsConfigAdmin.restartHttpsService();
		// Marks a reused record enabled again after an earlier disable.
		res.setHttpsEnabled(true);
		
		return res;
	}

	// Reverses the last two steps of enableHttpsService, in the opposite order.
	private void disableHttpsService() {
		// unregister the SSL socket factory and switch https off
		httpsSSLServerSocketFactory.unregisterService();
        httpsConfigAdmin.setHttpsService(false);
	}

	@Override
	public synchronized CertificateData importCertificate(byte[] certificate,
			Map<String, String> parameters) {
		return null;
	}

	@Override
	public synchronized boolean isHttpRedirected() {
		// Returns the cached request, not whether the filter is registered; the filter is active
		// only while HTTPS is also enabled.
		return httpRedirect;
	}

	/**
	 *  Update the https redirect stream filter
	 */
	@Override
	public synchronized void redirectHttp(boolean redirect) {
		// Does nothing when no record is stored, that is before HTTPS was ever enabled or after
		// reset, so the flag cannot be preset then.
		ConfigurationDO configuration = configurationDBPersistence.getConfiguration();
		
		if (configuration != null) {
			httpRedirect = redirect;
			configuration.setHttpRedirect(redirect);

			// This must follow the field update, because refreshHttpRedirect reads httpRedirect.
			// The record keeps the requested value even when HTTPS is off and the filter gets
			// unregistered.
			refreshHttpRedirect();
			
			configurationDBPersistence.setConfiguration(configuration);
		}
	}

	// Returns whether the filter ended up registered. Enabled true with redirect true gives true.
	// Enabled false with redirect true gives false and removes the filter.
	private boolean refreshHttpRedirect() {
		boolean res = false;
		if (httpsEnabled && httpRedirect) {
			httpRedirectFilter.registerFilter();
			res = true;
		} else {
			httpRedirectFilter.unregisterFilter();
		}
		
		return res;
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.secureconnection.HttpsAdmin#reset()
	 */
	@Override
	public synchronized void reset() {
		// remove data
		logger.debug("httpsAdmin: reset the data");
		// switch https off and disable the SSL socket factory
		httpsConfigAdmin.setHttpsService(false);
		// HTTPS goes off before the socket factory is unregistered and reset. Then the filter, the
		// stored record and the keystore file are removed. The next enable therefore finds neither
		// a record nor a keystore and generates a fresh one.
		httpsSSLServerSocketFactory.unregisterService();
		// reset the socket factory
		httpsSSLServerSocketFactory.resetSSLSocketFactory();
		// disable the redirect stream
		httpRedirectFilter.unregisterFilter();
		// remove the configuration
		configurationDBPersistence.setConfiguration(null);
		// remove the stored keys
		keytoolCommand.removeKeyStore(keyStorePath);

		// Both flags are cleared to match the removed record; unlike setHttpsServiceState, reset
		// posts no event.
		httpRedirect = false;
		httpsEnabled = false;
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.secureconnection.HttpsAdmin#setHttpsServiceState(boolean)
	 */
	@Override
	public synchronized void setHttpsServiceState(boolean state) {
		// The record can be null. When state is false and no record exists, nothing is marked, and
		// null is stored again below.
		ConfigurationDO configuration = configurationDBPersistence.getConfiguration();
		
		if (state) {
			configuration = enableHttpsService(configuration);
		} else {
		    disableHttpsService();
            if (configuration != null) {
                configuration.setHttpsEnabled(false);
            }
		}
		
		// Set before refreshHttpRedirect, which reads it to decide on the filter.
		httpsEnabled = state;
		boolean redirect = refreshHttpRedirect();
		if (configuration != null) {
			// The record gets the effective redirect state. After a disable it stores false, while
			// the httpRedirect field keeps the requested value until the next activation reloads
			// it from the record.
			configuration.setHttpRedirect(redirect);
		}
		
		// store the value
		configurationDBPersistence.setConfiguration(configuration);

		// send events
		eventAdmin.postEvent(new Event("com/hg/osgi/fwk/services/securemanagemnt/HttpsEvent/" + (state ? "UP" : "DOWN"),(Map<String, ?>) null));	    
	}

	/********************************************************
	 * Service bindings
	 ********************************************************/
	
	protected void bindDbManager(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	protected void unbindDbManager(DBManager dbManager) {
		// Each unbind clears its field only when it holds the same instance, so a late unbind of a
		// replaced service does not wipe the newer binding.
		if (this.dbManager == dbManager) {
			this.dbManager = null;
		}
	}

	protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	protected void unbindConfigAdmin(ConfigurationAdmin configAdmin) {
		if (this.configAdmin == configAdmin) {
			this.configAdmin = null;
		}
	}

	protected void bindFiltersManager(FiltersManager filtersManager) {
		this.filtersManager = filtersManager;
	}

	protected void unbindFiltersManager(FiltersManager filtersManager) {
		if (this.filtersManager == filtersManager) {
			this.filtersManager = null;
		}
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		if (this.threadPoolManager == threadPoolManager) {
			this.threadPoolManager = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindConfigTree(ConfigTreeAdmin configTree) {
		this.configTree = configTree;
	}

    protected void unbindConfigTree(ConfigTreeAdmin configTree) {
        if (this.configTree == configTree) {
            this.configTree = null;
        }
    }

}
