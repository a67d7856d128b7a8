package com.hg.osgi.fwk.services.platform.impl;

import com.hg.osgi.fwk.file.services.watchservice.WatchServiceEvents;
import com.hg.osgi.fwk.services.platform.HostnameEvents;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.platform.ProcessInfo;
import com.hg.osgi.fwk.services.platform.ProcessName;
import com.hg.osgi.fwk.services.platform.ServiceState;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;
import com.hg.osgi.fwk.services.platform.WatchdogState;
import com.hg.osgi.fwk.services.platform.exception.PlatformException;
import com.hg.osgi.fwk.services.platform.impl.util.AbstractPlatformPath;
import com.hg.osgi.fwk.services.platform.impl.util.AbstractProcessParser;
import com.hg.osgi.fwk.services.platform.system.configuration.SystemConfigurationDAOService;
import com.hg.osgi.fwk.services.platform.system.configuration.entity.SystemConfiguration;
import com.hg.osgi.fwk.services.platform.system.configuration.exception.SystemConfigurationException;
import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;
import com.hg.osgi.fwk.utils.file.FileUtils;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractPlatformManager implements PlatformManager.
 */
public abstract class AbstractPlatformManager extends AbstractEventHandlerProxy implements PlatformManager {

	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Only application versions ending with this suffix get the build date appended in
	 * initOSVersion.
	 */
	private static final String MAVEN_DEV_SUFFIX = "SNAPSHOT";

	/** The eventadmin TOPIC. */
	protected final static String TOPIC = "com/welvera/file/services/watchservice/WatchServiceEvent/"
			+ WatchServiceEvents.FILE_MODIFIED;

	/** The file utils. */
	protected FileUtils fileUtils = new FileUtils();

	/** The platform paths. */
	protected AbstractPlatformPath platformPaths;

	/** The process parser. */
	protected AbstractProcessParser processParser;

	/** The versions infos. */
	protected SoftwareVersion versions;

	/** Hostname pattern. */
	private String hostnameFormat = "^[a-zA-Z0-9-]{1,15}$";

	/** EventHandler registration. */
	private ServiceRegistration eventRegistration;

	/**
	 * Get the EventAdmin.
	 * @return EventAdmin
	 */
	protected abstract EventAdmin getEventAdmin();

	/**
	 * Get the SystemConfigurationDAOService.
	 * @return SystemConfigurationDAOService
	 */
	protected abstract SystemConfigurationDAOService getSystemConfigurationDAOService();

	/**
	 * Write additional system hostname properties in the sub implementation of the platform manager.
	 * @param oldHostname
	 *            the old hostname
	 * @param newHostname
	 *            the new hostname
	 * @throws PlatformException
	 */
	protected abstract void writeAdditionalHostnameProperties(String oldHostname, String newHostname)
			throws PlatformException;

	/**
	 * Register EventHandler for the platform manager.
	 * @param bc
	 *            the bundlecontext
	 */
	protected void registerEventHandler(BundleContext bc) {
		// The topic filter limits delivery to file-modified events from the watch service. The
		// registration is kept so unRegisterEventHandler can withdraw it, and a registration left
		// from an earlier activation is withdrawn first.
		unRegisterEventHandler();
		Dictionary dict = new Hashtable();
		dict.put(EventConstants.EVENT_TOPIC, TOPIC);
		eventRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	/**
	 * UnRegister EventHandler for the platform manager.
	 */
	protected void unRegisterEventHandler() {
		// The null check and reset let this be called more than once, or before
		// registerEventHandler, without error.
		if (eventRegistration != null) {
			eventRegistration.unregister();
			eventRegistration = null;
		}
	}

	/**
	 * Init the software versions.
	 * @param bundleContext
	 *            the bundlecontext
	 */
	protected void initOSVersion(BundleContext bundleContext) {
		// Sets the version
		versions = new SoftwareVersion();
		// These values come from framework properties and are stored as returned, so any of them
		// may be null.
		versions.setOsName(bundleContext.getProperty(Constants.FRAMEWORK_OS_NAME));
		versions.setOsVersion(bundleContext.getProperty(Constants.FRAMEWORK_OS_VERSION));
		versions.setJvmVersion(bundleContext.getProperty("java.specification.version"));

		// Init Other properties from the project
		versions.setSoftwareName(bundleContext.getProperty("com.welvera.application.name"));

		// recalculate the version if it contains "SNAPSHOT" key
		String applicationVersion = PropertyUtils.getProperty(bundleContext, "com.welvera.application.version");
		// A development build is told apart by its date. For example, "1.2.0-SNAPSHOT" with date
		// "20240101" gives "1.2.0-SNAPSHOT-20240101". Release versions are kept unchanged.
		if ((applicationVersion != null) && applicationVersion.endsWith(MAVEN_DEV_SUFFIX)) {
			// get the build date of the application.
			String applicationDate = PropertyUtils.getProperty(bundleContext, "com.welvera.application.date");
			applicationVersion = applicationVersion + "-" + applicationDate;
		}
		versions.setSoftwareVersion(applicationVersion);

		versions.setVendor(bundleContext.getProperty("com.welvera.application.vendor"));
		versions.setVendorInfo(bundleContext.getProperty("com.welvera.application.info"));
		versions.setVendorURL(bundleContext.getProperty("com.welvera.application.vendorURL"));
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#setHostname(java.lang.String)
	 */
	@Override
	public void setHostname(String hostname) throws PlatformException {
		// The order matters here. The default is applied before validation, so a null or empty
		// argument resets to the persisted default. The default is persisted before the hostname
		// file is overwritten, so the first call records the hostname the device had before any
		// change.
		hostname = setDefaultHostnameValue(hostname);
		verifyHostname(hostname);
		persistDefaultHostname();

		// The old name must be read before writeHostNameToFile, because getHostname reads that
		// same file.
		String oldHostname = getHostname();
		// The steps run in a fixed order: file, hostname command, subclass properties, then samba.
		// Because of the && short-circuit, samba is not restarted when the hostname command
		// reports failure. The subclass properties are still written in that case.
		try {
			// update the hostname file
			writeHostNameToFile(hostname);
			// call hostname command
			boolean success = callHostNameCommand(hostname);
			// write additional system hostname properties
			writeAdditionalHostnameProperties(oldHostname, hostname);
			// restart samba daemon
			success = success && restartSambaDaemon();

			// if anything fails
			if (!success) {
				// Earlier steps are not undone here, so the hostname file may already hold the new
				// name when this is thrown.
				throw new PlatformException("SetHostname : Error while executing hostname change");
			}
		} catch (IOException e) {
			throw new PlatformException("SetHostname : Error while editing Hostname", e);
		}
		// This is reached only when every step succeeded, so listeners are told only of a complete
		// change. postEvent delivers asynchronously.
		sendEventOnHostnameChange(hostname);
	}

	/**
	 * Set the hostename to the default value if the string parameter is {@code null} or empty.
	 * @param hostname
	 *            the hostname to test
	 * @return the correct hostname
	 * @throws PlatformException
	 *             throw a {@link PlatformException} if the default hostname cannot be reached in the persistence
	 */
	private String setDefaultHostnameValue(String hostname) throws PlatformException {
		try {
			// If no default is persisted either, the null passes through and verifyHostname
			// rejects it as empty.
			if (hostname == null || hostname.isEmpty()) {
				hostname = getSystemConfigurationDAOService().getDefaultHostname();
			}
			return hostname;
		} catch (SystemConfigurationException e) {
			throw new PlatformException("Impossible to set default value to hostname", e);
		}
	}

	/**
	 * Verify if the string parameter is a hostname.
	 * @param hostname
	 *            the string to test
	 * @throws PlatformException
	 *             throw a {@link PlatformException} if the string is empty or not a valid hostname
	 */
	private void verifyHostname(String hostname) throws PlatformException {
		// Names must be 1 to 15 letters, digits or hyphens. For example, "box-01" is accepted,
		// while "my.host" (dot) and a 16-character name are rejected.
		if (hostname == null || hostname.length() == 0) {
			throw new PlatformException("SetHostname : Hostname to set is empty");
		} else if (!hostname.matches(hostnameFormat)) {
			throw new PlatformException("SetHostname : Hostname is not valid, it must conform to the regexp "
					+ hostnameFormat);
		}
	}

	/**
	 * Persist the current hostname as default hostname if no default hostname is persisted yet.
	 * @throws PlatformException
	 *             throw a {@link PlatformException} if the current hostname cannot be set as default name in the
	 *             persistence
	 */
	private void persistDefaultHostname() throws PlatformException {
		try {
			SystemConfigurationDAOService systemConfigurationDAOService = getSystemConfigurationDAOService();
			String defaultHostname = systemConfigurationDAOService.getDefaultHostname();
			// The default is written only once. Later calls leave the first recorded hostname in
			// place.
			if (defaultHostname == null) {
				String currentHostname = getHostname();
				systemConfigurationDAOService.updateSystemConfiguration(new SystemConfiguration(currentHostname));
			}
		} catch (SystemConfigurationException e1) {
			throw new PlatformException("Impossible to init default hostname in persistence", e1);
		}
	}

	/**
	 * Send an event to signify that the hostname have changed.
	 * @param hostname
	 *            the new hostname
	 */
	private void sendEventOnHostnameChange(String hostname) {
		Map<String, String> props = new HashMap<String, String>();
		props.put("name", hostname);
		// Listeners get the new name under the "name" property.
		Event event = new Event("com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED,
				props);
		getEventAdmin().postEvent(event);
	}

	/**
	 * Execute the restart samba command
	 * @return result of this command
	 * @throws IOException
	 */
	private boolean restartSambaDaemon() throws IOException {
		// The command line is "<daemon name> <restart command>", run in the daemons directory
		// through the configured shell. The exec result becomes part of setHostname's success
		// flag.
		return processParser.exec(platformPaths.getDaemonsPath(),
				platformPaths.getSambaDaemonName() + " " + platformPaths.getSambaRestartCommand(),
				platformPaths.getShellCommand(), platformPaths.getShellOption());
	}

	/**
	 * Execute the hostname command
	 * @param hostname
	 *            the new hostname
	 * @return result of this command
	 * @throws IOException
	 */
	private boolean callHostNameCommand(String hostname) throws IOException {
		// The hostname is appended to the command line unquoted. It has already passed
		// verifyHostname, so it holds only letters, digits and hyphens.
		return processParser.exec(platformPaths.getHostnameExecPath(), platformPaths.getHostnameExecFile() + " "
				+ hostname, platformPaths.getShellCommand(), platformPaths.getShellOption());
	}

	/**
	 * Update the content of the hostname file
	 * @param hostname
	 *            the new hostname
	 * @throws IOException
	 */
	private void writeHostNameToFile(String hostname) throws IOException {
		fileUtils.writeFile(platformPaths.getHostnamePath(), platformPaths.getHostnameFile(), hostname);
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getHostname()
	 */
	@Override
	public String getHostname() throws PlatformException {
		try {
			// Only the first line of the hostname file counts as the current hostname.
			String hostname = fileUtils.getFirstLine(platformPaths.getHostnamePath(), platformPaths.getHostnameFile());
			logger.debug("hostname : {0}", hostname);
			return hostname;
		} catch (IOException e) {
			throw new PlatformException("GetHostname : Error while accessing Hostname", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getDefaultHostname()
	 */
	@Override
	public String getDefaultHostname() throws PlatformException {
		String defaultName;
		try {
			defaultName = getSystemConfigurationDAOService().getDefaultHostname();
		} catch (SystemConfigurationException e) {
			throw new PlatformException("Impossible to get default hostname in persistence", e);
		}
		// If nothing is persisted yet, the current hostname is reported as the default, but it is
		// not stored.
		if (defaultName == null) {
			defaultName = getHostname();
		}
		return defaultName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#setProcessState(com.hg.osgi.fwk.services.platform.ProcessName,
	 * com.hg.osgi.fwk.services.platform.ServiceState)
	 */
	/** {@inheritDoc} */
	@Override
	public void setProcessState(ProcessName processName, ServiceState state) throws PlatformException {
		ProcessInfo processInfo = platformPaths.getProcessInfo(processName);
		// A null state is rejected here, before the process is queried.
		if (processInfo == null || state == null) {
			throw new PlatformException("SetProcessState : Process not set " + processName);
		} else {
			ServiceState currentState = getProcessState(processName);
			// If the process is already in the requested state, no command is run.
			if (!state.equals(currentState)) {
				execProcessStateChange(state, processInfo);
			}
		}
	}

	/**
	 * Execute the eventual new state to trigger with the processInfo specific values.
	 * @param state
	 * @param processInfo
	 * @throws PlatformException
	 */
	private void execProcessStateChange(ServiceState state, ProcessInfo processInfo) throws PlatformException {
		try {
			// Any state other than START or STOP leaves result false, and the failure exception is
			// thrown.
			boolean result = false;
			if (state == ServiceState.START) {
				result = processParser.exec(processInfo.getPath(), processInfo.getExec() + " "
						+ processInfo.getCommandStart(), platformPaths.getShellCommand(), platformPaths.getShellOption());
			} else if (state == ServiceState.STOP) {
				result = processParser.exec(processInfo.getPath(), processInfo.getExec() + " "
						+ processInfo.getCommandStop(), platformPaths.getShellCommand(), platformPaths.getShellOption());
			}

			// if anything fails
			if (!result) {
				throw new PlatformException("ExecProcessStateChange : Error while executing hostname change");
			}
		} catch (IOException e) {
			throw new PlatformException("ExecProcessStateChange : Error while changing state of process", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getProcessState(com.hg.osgi.fwk.services.platform.ProcessName)
	 */
	/** {@inheritDoc} */
	@Override
	public ServiceState getProcessState(ProcessName processName) throws PlatformException {
		ProcessInfo processInfo = platformPaths.getProcessInfo(processName);
		if (processInfo == null) {
			throw new PlatformException("GetProcessState : Process not set " + processName);
		}

		try {
			// The state is inferred only from whether the watch string matches a running process.
			// START means it was found.
			if (existProcess(processInfo.getWatch())) {
				logger.debug("GetProcessState : ProcessState of {0}: START", processName);
				return ServiceState.START;
			}
			logger.debug("GetProcessState : ProcessState of {0}: STOP", processName);
			return ServiceState.STOP;
		} catch (IOException e) {
			throw new PlatformException("GetProcessState : Error while getting process State", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.hg.osgi.fwk.services.platform.PlatformManager#getProcessInfo(com.hg.osgi.fwk.services.platform.ProcessName)
	 */
	/** {@inheritDoc} */
	@Override
	public ProcessInfo getProcessInfo(ProcessName processName) throws PlatformException {
		return platformPaths.getProcessInfo(processName);
	}

	/**
	 * Check is a process exists from string.
	 * @param exec
	 *            - String of the process to check
	 * @return true if exists otherwise false
	 * @throws IOException
	 */
	private boolean existProcess(String exec) throws IOException {
		// The command comes from the platform paths. The parser decides from its standard output
		// whether the process exists.
		Process p = Runtime.getRuntime().exec(platformPaths.existProcessExec(exec));
		BufferedReader input;
		boolean found;
		input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Only standard output is read. Error output and the exit code are not consulted.
		found = processParser.parseExistProcess(input);
		input.close();
		logger.debug("existProcess {0} : {1}", exec, found);
		return found;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getRunningProcesses()
	 */
	/** {@inheritDoc} */
	@Override
	public List<com.hg.osgi.fwk.services.platform.Process> getRunningProcesses() throws PlatformException {
		try {
			// The process list is parsed from the standard output of the platform's list command.
			Process p = Runtime.getRuntime().exec(platformPaths.getListProcessExec());
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			List<com.hg.osgi.fwk.services.platform.Process> listProcesses = processParser.parseListProcess(input);
			input.close();
			return listProcesses;
		} catch (IOException e) {
			throw new PlatformException("GetRunningProcesses : Error while getting list of process", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#setWatchdogState(com.hg.osgi.fwk.services.platform.
	 * WatchdogState, long)
	 */
	/** {@inheritDoc} */
	@Override
	public void setWatchdogState(WatchdogState state, long duration) throws PlatformException {
		if (state == null) {
			throw new PlatformException("SetWatchdogState : WatchdogState not set");
		}

		try {
			ProcessInfo watchdogInfos = platformPaths.getWatchDogInfos();
			WatchdogState currentState = getWatchdogState();
			// No command is run when the watchdog is already in the requested state.
			if (state != currentState) {
				boolean result = false;

				if (state == WatchdogState.START) {
					result = processParser.exec(watchdogInfos.getPath(), watchdogInfos.getExec() + " "
							+ watchdogInfos.getCommandStart(), platformPaths.getShellCommand(),
							platformPaths.getShellOption());
				} else if (state == WatchdogState.STOP) {
					result = processParser.exec(watchdogInfos.getPath(), watchdogInfos.getExec() + " "
							+ watchdogInfos.getCommandStop(), platformPaths.getShellCommand(),
							platformPaths.getShellOption());
				}

				// if anything fails
				if (!result) {
					// A failed command is logged and thrown. An IOException from exec is wrapped
					// instead.
					logger.error("SetWatchdogState : Error while executing watchdog change : {1}", state);
					throw new PlatformException("SetWatchdogState : Error while changing watchdog state");
				}
			}
		} catch (IOException e) {
			throw new PlatformException("SetWatchdogState : Error while setting new Watchdog state", e);
		}

		// The event is posted even when the state was already as requested, and it carries no
		// properties.
		Map<String, String> properties = new HashMap<String, String>();
		Event event = new Event("com/welvera/osgi/fw/services/platformmanager/WatchdogEvent/" + HostnameEvents.CHANGED,
				properties);
		getEventAdmin().postEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getWatchdogState()
	 */
	/** {@inheritDoc} */
	@Override
	public WatchdogState getWatchdogState() throws PlatformException {
		try {
			if (existProcess(platformPaths.getWatchDogInfos().getWatch())) {
				logger.debug("GetWatchdogState : START");
				return WatchdogState.START;
			}
			logger.debug("GetWatchdogState : STOP");
			return WatchdogState.STOP;
		} catch (IOException e) {
			throw new PlatformException("GetWatchdogState : Error while getting Watchdog state", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.platform.PlatformManager#getSoftwareVersion()
	 */
	/** {@inheritDoc} */
	@Override
	public SoftwareVersion getSoftwareVersion() {
		// This is null until initOSVersion has run.
		return versions;
	}
}
