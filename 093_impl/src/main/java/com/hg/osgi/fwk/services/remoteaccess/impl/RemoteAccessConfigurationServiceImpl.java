package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationDAO;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationService;
import com.hg.osgi.fwk.services.remoteaccess.TunnelDaemonManager;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationExceptionCode;
import com.hg.osgi.fwk.services.remoteaccess.validation.impl.RemoteAccessConfigurationValidator;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;
import com.hg.osgi.fwk.utils.file.FileUtils;
import com.hg.osgi.fwk.utils.scr.PropertiesUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfigurationService.pid", immediate = true, metatype = true, label = "RemoteAccess")
@Service(RemoteAccessConfigurationService.class)
@Properties({ @Property(name = "DefaultLogin", value = "", label = "DefaultLogin", description = "Default Login for remote access"),
		@Property(name = "DefaultPassword", value = "", label = "DefaultPassword", description = "Default Password for remote access"),
		@Property(name = "isEnabledByDefault", boolValue = false, description = "true the ngrok tunnel is activated on first start, false otherwise"),
		@Property(name = org.osgi.service.event.EventConstants.EVENT_TOPIC, value = { "com/welvera/server/frontswitch/CHANGED",
				"com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_DOWN", "com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_UP" }) })
public class RemoteAccessConfigurationServiceImpl extends AbstractEventHandlerProxy implements RemoteAccessConfigurationService {

	/** The Constant TOPIC_FRONTSWITCH_CHANGED. */
	static final String TOPIC_FRONTSWITCH_CHANGED = "com/welvera/server/frontswitch/CHANGED";

	/** logger. */
	private Logger logger = LoggerFactory.getLogger(RemoteAccessConfigurationServiceImpl.class);

	private static final String HOSTNAME_PATTERN = "{0}.{1}";

	@Reference()
	private RemoteAccessConfigurationDAO remoteAccessConfigurationDao;

	@Reference()
	private PlatformManager platformManager;

	@Reference()
	private InputsOutputsManager ioManager;

	@Reference
	protected TunnelDaemonManager tunnelDaemonManager;

	private NgrokConfigurationFileManager configurationFileManager;

	@Reference
	protected EventAdmin eventAdmin;

	/** The file utils service. */
	@Reference
	private FileUtils fileUtils;

	/** The DefaultLogin property. */
	private String defaultLogin = "";

	/** The DefaultPassword property. */
	private String defaultPassword = "";

	/** The isEnabledByDefault property. */
	private boolean isEnabledByDefault = false;

	/**
	 * The ngrok domain name to use for the connection. Overriden through
	 * property "remoteaccess.tunnel.domainname".
	 */
	private String domainName;

	/**
	 * The public ngrok domain name to use for the connection. Overriden through
	 * property "remoteaccess.tunnel.publicdomainname".
	 */
	private String publicDomainName;

	/**
	 * The authentication token to use for the connection. Read from
	 * property "remoteaccess.tunnel.authtoken".
	 */
	private String authToken;

	/**
	 * The path to configuration file. Read from property
	 * "remoteaccess.tunnel.config".
	 */
	private String pathToConfigurationFile;

	/**
	 * The customizable ngrok autostart configuration file from bundle resources.
	 */
	private URL ymlTemplateUrl;

	/** The default autostart configuration file from bundle resources. */
	private URL defaultYmlTemplateUrl;

	/** The delay in days to use to compute expiration time. */
	private Integer expirationDelayInDays;

	/** The executor service to handle scheduled shutdowns. */
	private ScheduledExecutorService executorService;

	/** flag indicating if wan is available. */
	private boolean wanup = false;

	/**
	 * OSGi activate.
	 *
	 * @param componentContext
	 *            ctx
	 * @param properties
	 *            properties
	 */
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		configurationFileManager = new NgrokConfigurationFileManager(fileUtils);
		// The bundle context values are read first, so that config admin properties in
		// initProperties can override the domain names.
		initializeVariables(componentContext);
		initializeExpirationDelay(componentContext);

		// Properties must be read before readRemoteAccessConfiguration, because a missing stored
		// configuration is created from the default login, password and enabled flag.
		initProperties(properties);

		// Can be null if the DAO throws a PersistenceException; remote access then stays inactive.
		RemoteAccessConfiguration configuration = this.readRemoteAccessConfiguration();
		if (configuration != null && configuration.isActive()) {
			activeRemoteAccess(configuration);
		}
	}

	/**
	 * Active remote access
	 * @param configuration
	 */
	private void activeRemoteAccess(RemoteAccessConfiguration configuration) {
		this.writeConfigurationToFile(configuration);
		// On activation an active configuration is checked against its expiration date. The
		// shutdown is rescheduled from the stored date, because the executor does not survive a
		// restart.
		if (this.checkActivationExpirationData(configuration)) {
			if (this.expirationDelayInDays != null) {
				scheduleActivationShutdown(configuration.getExpirationDate());
			}
			if (FrontSwitchState.ONLINE.equals(ioManager.getFrontSwitchState())) {
				this.startTunnel();
			}
		} else {
			logger.debug("Since activation expiration Date is over, update configuration accordingly and do not start tunnel.");
			// In this case, cancel defined expiration date and set activation
			// status to false.
			configuration.setActive(false);
			configuration.setExpirationDate(null);
			try {
				this.storeRemoteAccessConfiguration(configuration);
			} catch (RemoteAccessConfigurationException e) {
				logger.error("Unable to update configuration configtree, when activation param is expired.", e);
			}
		}
	}

	/**
	 * Update configuration file when remote tunnel is activated.
	 *
	 * @param configuration
	 */
	private void writeConfigurationToFile(RemoteAccessConfiguration configuration) {
		try {
			Map<String, String> configurationProperties = buildPropertiesMap(configuration);
			configurationFileManager.writeConfigurationFile(pathToConfigurationFile, getYmlTemplateUrl(), configurationProperties);
		} catch (RemoteAccessConfigurationException e1) {
			logger.error("A validation error occured while trying to process remote access configuration update.", e1);
		}
	}

	/**
	 * initialize variables required to compute ngrok.yml autostart files (from
	 * resources and properties)
	 * 
	 * @param componentContext
	 *            : the current component context in which variables should be
	 *            initialized.
	 */
	private void initializeVariables(ComponentContext componentContext) {
		this.wanup = false;
		this.defaultYmlTemplateUrl = componentContext.getBundleContext().getBundle().getResource("default_ngrok.yml");
		this.ymlTemplateUrl = componentContext.getBundleContext().getBundle().getResource("ngrok.yml");
		this.pathToConfigurationFile = componentContext.getBundleContext().getProperty("remoteaccess.tunnel.config");
		this.authToken = componentContext.getBundleContext().getProperty("remoteaccess.tunnel.authtoken");
		this.domainName = componentContext.getBundleContext().getProperty("remoteaccess.tunnel.domainname");
		this.publicDomainName = componentContext.getBundleContext().getProperty("remoteaccess.tunnel.publicdomainname");
	}

	/**
	 * Inits expiration delay.
	 * 
	 * @param componentContext
	 *            the component context
	 */
	private void initializeExpirationDelay(ComponentContext componentContext) {
		String paramExpirationDays = componentContext.getBundleContext().getProperty("remoteaccess.tunnel.expirationdelay.days");
		// Reset on each activation. Only a strictly positive integer enables expiration; zero,
		// negative or unparsable values disable it.
		this.expirationDelayInDays = null;
		if (paramExpirationDays != null) {
			try {
				Integer paramExpirationDaysInt = Integer.parseInt(paramExpirationDays);
				if (paramExpirationDaysInt > 0) {
					this.expirationDelayInDays = paramExpirationDaysInt;
				}
			} catch (NumberFormatException e) {
				logger.warn("Invalid expiration delay parameter: {}", paramExpirationDays);
			}
		}
	}

	/**
	 * 
	 * @param remoteAccessConfiguration
	 * @return true if no expiration delay is configured or the expiration date
	 *         is not reached yet. Return false otherwise.
	 */
	private boolean checkActivationExpirationData(RemoteAccessConfiguration remoteAccessConfiguration) {
		// Returns true whenever no delay is configured, so expiration is ignored entirely in that
		// mode. With a delay, a missing expiration date counts as expired, which turns remote
		// access off on the next activation.
		return (this.expirationDelayInDays == null) || (remoteAccessConfiguration.getExpirationDate() != null && DateTime.now().isBefore(remoteAccessConfiguration.getExpirationDate()));
	}

	/**
	 * Start tunnel.
	 */
	private void startTunnel() {
		try {
			tunnelDaemonManager.startTunnel();
		} catch (RemoteAccessConfigurationException e) {
			logger.error("Unable to start tunnel on service startup", e);
		}
	}

	/**
	 * OSGi deactivate. On deactivate, stop tunnel.
	 */
	@Deactivate
	protected void deactivate() {
		// A null check guards against the reference having been unbound before deactivation; a
		// stop failure is only logged at debug level.
		if (tunnelDaemonManager != null) {
			try {
				tunnelDaemonManager.stopTunnel();
			} catch (RemoteAccessConfigurationException e) {
				logger.debug("Unable to stop tunnel from RemoteAccessConfigurationServiceImpl#deactivate()", e);
			}
		}
		if (this.executorService != null) {
			this.executorService.shutdownNow();
		}
	}

	/**
	 * OSGi modified.
	 *
	 * @param properties
	 *            properties
	 */
	@Modified
	protected void modified(Map<String, Object> properties) {
		initProperties(properties);
	}

	/**
	 * Set the extender properties from the OSGi config admin.
	 *
	 * @param properties
	 *            properties
	 */
	private void initProperties(Map<String, Object> properties) {
		defaultLogin = PropertiesUtils.toString((String) properties.get("DefaultLogin"), "");
		defaultPassword = PropertiesUtils.toString((String) properties.get("DefaultPassword"), "");
		isEnabledByDefault = PropertiesUtils.toBoolean(properties.get("isEnabledByDefault"), false);
		// Only non-null values override, so a config update without these keys keeps the values
		// from the bundle context.
		String propertyDomain = (String) properties.get("remoteaccess.tunnel.domainname");
		if (null != propertyDomain) {
			this.domainName = propertyDomain;
		}
		String propertyPublicDomainName = (String) properties.get("remoteaccess.tunnel.publicdomainname");
		if (null != propertyPublicDomainName) {
			this.publicDomainName = propertyPublicDomainName;
		}
	}

	@Override
	public RemoteAccessConfiguration readRemoteAccessConfiguration() {

		RemoteAccessConfiguration configuration = null;
		try {
			configuration = remoteAccessConfigurationDao.getRemoteAccessConfiguration();
			// On first start nothing is stored, so the defaults are persisted at once. Later
			// changes to the default properties then no longer apply.
			if (null == configuration) {
				configuration = createDefaultRemoteAccessConfiguration();
				remoteAccessConfigurationDao.storeRemoteAccessConfiguration(configuration);
			}
			// Hostnames and protocol are recomputed on every read rather than taken from storage,
			// so they follow the current serial number and domain.
			configuration.setRemoteHostname(buildRemoteHostName());
			configuration.setPublicRemoteHostname(buildPublicRemoteHostName());
			configuration.setPublicProtocol("https://");
		} catch (PersistenceException e) {
			logger.error("An error occured while reading remote configuration...", e);
		}
		return configuration;
	}

	private RemoteAccessConfiguration createDefaultRemoteAccessConfiguration() {
		RemoteAccessConfiguration configuration = new RemoteAccessConfiguration();
		configuration.setLogin(this.defaultLogin);
		configuration.setPassword(this.defaultPassword);
		configuration.setActive(this.isEnabledByDefault);
		if (this.isEnabledByDefault && this.expirationDelayInDays != null) {
			configuration.setExpirationDate(computeExpirationDate());
		}
		return configuration;
	}

	@Override
	public void updateRemoteAccessConfiguration(RemoteAccessConfiguration remoteAccessConfiguration) throws RemoteAccessConfigurationException {

		try {
			RemoteAccessConfigurationValidator validator = new RemoteAccessConfigurationValidator();
			validator.validate(remoteAccessConfiguration);

			// A null reference is passed to valuesAreEquals when the DAO read fails. Equal values
			// return early, so the file is not rewritten, the tunnel is not restarted and no event
			// is posted.
			RemoteAccessConfiguration referenceConfiguration = getRemoteAccessConfigurationWithErrorHandling();
			if (remoteAccessConfiguration.valuesAreEquals(referenceConfiguration)) {
				return;
			}

			// Order matters here. The file is written before the tunnel restarts, so the new
			// tunnel reads the new login, password and hostname. The store comes after
			// updateDaemon, so a failure to start the tunnel leaves the old stored configuration
			// in place.
			writeConfigurationToFile(remoteAccessConfiguration);
			// now update tunnel according to (de)activation and front switch
			// state.
			updateDaemon(remoteAccessConfiguration);
			storeRemoteAccessConfiguration(remoteAccessConfiguration);
			postRemoteAccessStateEvent(remoteAccessConfiguration.isActive());

		} catch (ValidationException e) {
			logger.error("A validation error occured while trying to process remote access configuration update.", e);
			throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.VALIDATION_ERROR);
		}
	}

	/**
	 * Build map containing properties for autostart configuration file
	 * initialization.
	 * 
	 * @param remoteAccessConfiguration
	 *            : the configuration
	 * @return a map with properties
	 */
	private Map<String, String> buildPropertiesMap(RemoteAccessConfiguration remoteAccessConfiguration) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("login", remoteAccessConfiguration.getLogin());
		map.put("password", remoteAccessConfiguration.getPassword());
		map.put("ipAddress", remoteAccessConfiguration.getLocalIpAddress());
		map.put("tunnelActivated", String.valueOf(remoteAccessConfiguration.isActive()));
		map.put("authtoken", this.authToken);
		map.put("hostname", buildRemoteHostName());
		return map;
	}

	private void postRemoteAccessStateEvent(boolean remoteAccessConfigurationState) {
		Map<String, Object> eventProps = new HashMap<String, Object>();
		// Listeners read the new active state from this key; postEvent delivers it asynchronously.
		eventProps.put("remote.active.label", remoteAccessConfigurationState);
		Event event = new Event("com/hg/osgi/fwk/system/remoteAccessEvent/UPDATED", eventProps);
		eventAdmin.postEvent(event);
	}

	private URL getYmlTemplateUrl() {
		// Falls back to the default template when the bundle has no customizable ngrok.yml
		// resource.
		return (this.ymlTemplateUrl == null) ? this.defaultYmlTemplateUrl : this.ymlTemplateUrl;
	}

	private RemoteAccessConfiguration getRemoteAccessConfigurationWithErrorHandling() {
		RemoteAccessConfiguration referenceConfiguration = null;
		try {
			referenceConfiguration = remoteAccessConfigurationDao.getRemoteAccessConfiguration();
		} catch (PersistenceException e) {
			logger.warn("Unable to fetch remote access configuration from dao, considering it null.", e);
		}
		return referenceConfiguration;
	}

	private void storeRemoteAccessConfiguration(RemoteAccessConfiguration remoteAccessConfiguration) throws RemoteAccessConfigurationException {
		try {
			RemoteAccessConfiguration ref = getRemoteAccessConfigurationWithErrorHandling();
			if (ref != null) {
				// Expiration is touched only when the active flag changes against the stored copy.
				// Re-saving an already active configuration keeps its existing date and does not
				// schedule again.
				if (ref.activationChanged(remoteAccessConfiguration)) {
					if (remoteAccessConfiguration.isActive()) {
						// if activated, define expiration date
						if (this.expirationDelayInDays != null) {
							DateTime expirationDate = computeExpirationDate();
							remoteAccessConfiguration.setExpirationDate(expirationDate);
							scheduleActivationShutdown(expirationDate);
						}
					} else {
						// if stopped, cancel expiration date if defined.
						remoteAccessConfiguration.setExpirationDate(null);
						unscheduleActivationShutdown();
					}
				}
			} // else configuration tree does not contain reference.
			// Stored even when no reference exists, but then no expiration date is set, even if a
			// delay is configured.
			remoteAccessConfigurationDao.storeRemoteAccessConfiguration(remoteAccessConfiguration);
		} catch (PersistenceException e) {
			logger.error("An error occured while updating remote configuration.", e);
			throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.UPDATE_ERROR);
		}
	}

	private DateTime computeExpirationDate() {
		DateTime now = DateTime.now();
		return now.plusDays(this.expirationDelayInDays);
	}

	private ScheduledExecutorService getExecutorService() {
		// Recreates the executor after unscheduleActivationShutdown has shut it down, so a later
		// activation can still schedule its expiry.
		if (this.executorService == null || this.executorService.isShutdown() || executorService.isTerminated()) {
			this.executorService = Executors.newSingleThreadScheduledExecutor();
		}
		return this.executorService;
	}

	private void scheduleActivationShutdown(DateTime expirationDate) {
		if (expirationDate != null) {
			// The delay can be negative if the expiration date has already passed; the scheduled
			// executor then runs the shutdown at once. Example: expiration at 10:00 and now 10:05
			// gives -300000 ms, which runs immediately.
			long delayInMillisec = expirationDate.getMillis() - DateTime.now().getMillis();
			getExecutorService().schedule(new Runnable() {
				@Override
				public void run() {
					activationShutdown();
				}
			}, delayInMillisec, TimeUnit.MILLISECONDS);
		}
	}

	private void unscheduleActivationShutdown() {
		// shutdownNow cancels every pending shutdown task, not just the latest one.
		// getExecutorService then builds a fresh executor on the next schedule call.
		getExecutorService().shutdownNow();
	}

	/**
	 * Update daemon.
	 * 
	 * @param remoteAccessConfiguration
	 * @throws RemoteAccessConfigurationException
	 */
	private void updateDaemon(RemoteAccessConfiguration remoteAccessConfiguration) throws RemoteAccessConfigurationException {
		// restart tunnel in order to take properties changes into account.
		tunnelDaemonManager.stopTunnel();
		// start new tunnel if active remote access is requested and front
		// switch is online.
		if (remoteAccessConfiguration.isActive() && FrontSwitchState.ONLINE.equals(ioManager.getFrontSwitchState())) {
			tunnelDaemonManager.startTunnel();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String buildRemoteHostName() {
		// Gives "serial.domain" in lower case; for example serial "AB12" and domain "Example.net"
		// give "ab12.example.net". A null domain gives the text "null" in its place.
		return MessageFormat.format(HOSTNAME_PATTERN, this.platformManager.getSerialNumber(), this.domainName).toLowerCase();
	}

	/** Builds the public remote host name from serial number and public domain name. */
	private String buildPublicRemoteHostName() {
		return MessageFormat.format(HOSTNAME_PATTERN, this.platformManager.getSerialNumber(), this.publicDomainName).toLowerCase();
	}

	@Override
	public void doHandleEvent(Event intent) {
		logger.debug("EVENT!! " + intent.getTopic() + " : " + intent.getPropertyNames().length + " property(ies).");
		// WAN events only set the flag that isWanUp reports; they never start or stop the tunnel.
		if (TOPIC_FRONTSWITCH_CHANGED.equals(intent.getTopic())) {
			handleFrontSwitchChangedEvent();
		} else if ("com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_DOWN".equals(intent.getTopic())) {
			wanup = false;
		} else if ("com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_UP".equals(intent.getTopic())) {
			wanup = true;
		}
	}

	/**
	 * Handle changes in front switch. If frontswitch is online and remote access
	 * is activated, then start tunnel. Otherwise stop tunnel.
	 */
	private void handleFrontSwitchChangedEvent() {
		// The front switch is ignored while remote access is inactive, so the tunnel is never
		// started from here in that case.
		if (readRemoteAccessConfiguration().isActive()) {
			try {
				if (FrontSwitchState.ONLINE.equals(this.ioManager.getFrontSwitchState())) {
					this.tunnelDaemonManager.startTunnel();
				} else {
					this.tunnelDaemonManager.stopTunnel();
				}
			} catch (RemoteAccessConfigurationException rae) {
				logger.error("Unable to change tunnel state accordingly to Front switch state.", rae);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWanUp() {
		return this.wanup;
	}

	/** {@inheritDoc} */
	@Override
	public String getHeartbeatMessage() {
		return String.format("%s:OK", platformManager.getSerialNumber());
	}

	/**
	 * Activate shutdown when expiration date is reached. Simply unactivate
	 * remote access.
	 */
	void activationShutdown() {
		// Runs on the executor thread when the delay expires. It stops the tunnel before storing
		// the inactive state; storing then cancels the executor, this task included.
		try {
			tunnelDaemonManager.stopTunnel();
			// Reads the stored configuration again, so any change made since scheduling is kept
			// apart from the active flag and date.
			RemoteAccessConfiguration configuration = readRemoteAccessConfiguration();
			configuration.setExpirationDate(null);
			configuration.setActive(false);
			storeRemoteAccessConfiguration(configuration);
		} catch (RemoteAccessConfigurationException e) {
			logger.error("Unable to perform automatic tunnel deactivation after expiration delay.", e);
		}
	}

	// ------------------------------------------------------------------------
	// Bind / unbind methods
	// ------------------------------------------------------------------------
	/**
	 * Bind remote access configuration dao.
	 *
	 * @param remoteAccessConfigurationDao
	 *            the new remote access configuration dao
	 */
	protected void bindRemoteAccessConfigurationDao(RemoteAccessConfigurationDAO remoteAccessConfigurationDao) {
		this.remoteAccessConfigurationDao = remoteAccessConfigurationDao;
	}

	/**
	 * Unbind remote access configuration repository.
	 *
	 * @param repository
	 *            the remote access configuration repository to remove
	 */
	protected void unbindRemoteAccessConfigurationDao(RemoteAccessConfigurationDAO repository) {
		// Cleared only when the departing service is the one held, so an unbind arriving after a
		// rebind does not drop the new reference.
		if (this.remoteAccessConfigurationDao == repository) {
			this.remoteAccessConfigurationDao = null;
		}
	}

	/**
	 * Bind platform manager.
	 *
	 * @param platformManager
	 *            the new platform manager
	 */
	protected void bindPlatformManager(PlatformManager platformManager) {
		this.platformManager = platformManager;
	}

	/**
	 * Unbind platform manager.
	 *
	 * @param platformManager
	 *            the platform manager to remove
	 */
	protected void unbindPlatformManager(PlatformManager platformManager) {
		if (this.platformManager == platformManager) {
			this.platformManager = null;
		}
	}

	/**
	 * Bind io manager.
	 *
	 * @param ioManager
	 *            the new io manager
	 */
	protected void bindIoManager(InputsOutputsManager ioManager) {
		this.ioManager = ioManager;
	}

	/**
	 * Unbind io manager.
	 *
	 * @param ioManager
	 *            the io manager to remove
	 */
	protected void unbindIoManager(InputsOutputsManager ioManager) {
		if (this.ioManager == ioManager) {
			this.ioManager = null;
		}
	}

	/**
	 * Bind tunnel daemon manager.
	 *
	 * @param tunnelDaemonManager
	 *            the new tunnel daemon manager
	 */
	protected void bindTunnelDaemonManager(TunnelDaemonManager tunnelDaemonManager) {
		this.tunnelDaemonManager = tunnelDaemonManager;
	}

	/**
	 * Unbind tunnel daemon manager.
	 *
	 * @param tunnelDaemonManager
	 *            the tunnel daemon manager to remove
	 */
	protected void unbindTunnelDaemonManager(TunnelDaemonManager tunnelDaemonManager) {
		if (this.tunnelDaemonManager == tunnelDaemonManager) {
			this.tunnelDaemonManager = null;
		}
	}

	/**
	 * Bind event admin.
	 *
	 * @param eventAdmin
	 *            the new event admin
	 */
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Removes the event admin.
	 *
	 * @param eventAdmin
	 *            the event admin to remove
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	/**
	 * Sets the file utils service.
	 *
	 * @param fileUtils
	 *            the fileUtils to set
	 */
	protected void bindFileUtils(FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	/**
	 * Unsets the file utils service.
	 *
	 * @param fileUtils
	 *            the fileUtils to remove
	 */
	protected void unbindFileUtils(FileUtils fileUtils) {
		if (this.fileUtils == fileUtils) {
			this.fileUtils = null;
		}
	}
}
