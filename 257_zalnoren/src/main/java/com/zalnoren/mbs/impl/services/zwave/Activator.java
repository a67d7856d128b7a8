/*
 * Runs the Z-Wave driver bundle: it tracks the thread pool, EventAdmin, DB manager and device
 * configuration provider services, and turns each factory configuration into a running controller
 * with its exported services. Service listeners and lookups at start fill shared static fields
 * (context, eventAdmin, configProvider, threads) that other classes read. Each factory update
 * checks that the port is not taken, parses the serial and node-info properties, builds a
 * ZWaveCtrl, registers a configurator and a controller service with the same properties, and
 * records all of it in zwCtrls under the configuration pid. Deletion and the forced-stop callbacks
 * undo those steps, while two managed services load per-device workaround tables into ZWaveDev
 * statics. forceStop() and forceReinit() pause and resume configuration updates, and forceReinit()
 * pushes the stored configurations through again.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.FailedInvokeCounter;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.impl.services.zwave.util.loggerv2.LogServiceManagerV2;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.EventAdmin;

/**
 * The activator implementation for the ZWave library bundle.
 */
@LogSource
public class Activator implements BundleActivator, ZWaveCtrlListener, TimeSource, ZWaveBackupProvider.DriverHandle, ServiceRegistrator
{
	/**
	 * Factory PID under which the ManagedServiceFactory is registered; forceReinit filters
	 * ConfigurationAdmin configurations by it.
	 */
	private static final String ZWAVE_DRIVER_FPID = "com.zalnoren.mbs.services.zwave";

	/**
	 * Most trace calls below are guarded by logger.enabled, so they are skipped entirely when
	 * tracing is off.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);


	//CTRLBRIDGE Configuration Property Names
	static final String PORT_KEY = "port";
	/**
	 * Serial settings read by _updated. Each one falls back to a default when it is missing, not
	 * numeric or out of range: baud 115200, data bits 8 outside 5..8, stop bits 1 unless 1..3,
	 * parity 0 unless 0..4.
	 */
	static final String BAUD_KEY = "baud";
	static final String DATABITS_KEY = "databits";
	static final String STOPBITS_KEY = "stopbits";
	static final String PARITYCHECK_KEY = "paritycheck";
	static final String CONTROLLER_ID_KEY = "controller.id";					// The ID of the Controller
	static final String GENERIC_CLASS_KEY = "generic_device_class";				// The Generic Device Class of this node
	static final String SPECIFIC_CLASS_KEY = "specific_device_class";			// The Specific Device Class of this node
	static final String COMMAND_CLASSES_KEY = "command_classes";				// The Supported Command Classes of this Node
	static final String CONTROLLED_CLASSES_KEY = "controlled_classes";			// The Supported Command Classes of this Controller
	static final String SECURITY_COMMAND_CLASSES_KEY = "security_classes"; 		// The Security Supported Command Classes of this node
	static final String SECURITY_CONTROLLED_CLASSES_KEY = "security_controlled_classes"; // The Security Supported Command Classes of this Controller
	/**
	 * Both reconnect settings default to 5 when absent. The period is multiplied by 1000 before
	 * waiting, so 5 means a 5000 ms pause between attempts.
	 */
	static final String PORT_RECONNECTION_ATTEMPTS_COUNT_KEY = "port_reconnection_attempts_count"; //The number of attempts to be made for a successful connection to the controller
	static final String PORT_RECONNECTION_ATTEMPTS_PERIOD_KEY = "port_reconnection_attempts_period"; //The duration in seconds of the attempts to recconect to controller

	//CTRLBRIDGE End of Configuration Property Names

	static EventAdmin eventAdmin;

	/**
	 * Set by start's lookup or by ThreadPoolServiceListener, and cleared when a pool unregisters.
	 */
	private ServiceReference threadRef;
	private ServiceReference eaRef;

	/**
	 * Only start's initial lookup fills this; later pools go straight into threads through the
	 * listener.
	 */
	private ThreadPoolManager threadPool;
	/**
	 * Kept so stop can unregister the factory and the two managed services.
	 */
	private ServiceRegistration managedServiceReg, versionManagedServiceReg, buggyDevicesCommandsMngSrvcReg;
	/**
	 * Shared sender for controller lifecycle events. _updated brackets controller creation with
	 * delay() and go(), and each new ZWaveCtrl gets its own EventSenderImpl.
	 */
	private EventSenderImpl sender;

	/**
	 * Created once, on the first DB that becomes available; later DB managers only swap its DB
	 * through setDb.
	 */
	private ZWaveBackupProvider backupProvider;
	private ServiceRegistration backupProviderServiceReg;

	/**
	 * Per-pid record of one controller and its two service registrations. zwCtrls holds these
	 * records, and _deleted nulls the fields after teardown.
	 */
	class ZWaveCtrlInfo {
		ServiceRegistration sReg;
		ZWaveCtrl zwCtl;
		String pid, port, controllerId;
		ServiceRegistration devConfiguratorSrvcReg;
		ZWaveDeviceConfiguratorImpl devConfigurator;
	}

	/**
	 * Keyed by the factory configuration pid. Hashtable synchronizes each single call; multi-step
	 * walks use elements() or, in forceStop(), a copied Vector.
	 */
	private final Hashtable<String, ZWaveCtrlInfo> zwCtrls = new Hashtable<String, ZWaveCtrlInfo>(3,1);

	/**
	 * Static so the inner listeners and the static securityWrap can reach it; start sets it before
	 * anything else.
	 */
	private static BundleContext context;

	/**
	 * One pluggable-commands object serves all controllers. It is registered with the first
	 * controller and unregistered when zwCtrls becomes empty, and pluggablesRegged records which
	 * state it is in.
	 */
	private ZWavePluggableCommands zwpc = null;
	private ServiceRegistration zwPlugCmdsServiceReg;
	private boolean pluggablesRegged = false;

	private ServiceReference dbManRef;
	/**
	 * Only the first DB manager seen is used; dbMan stays null when getting the custom DB fails,
	 * so a later registration can retry.
	 */
	private DBManager dbMan = null;
	private DB db = null;

	private ServiceReference configProviderRef;
	/**
	 * Static and passed into each ZWaveCtrl constructor, so a controller built while this is null
	 * receives null.
	 */
	static ZWaveDeviceConfigurationProvider configProvider;
	/**
	 * Shared executor wrapper; init is called with a pool when one appears and with null when one
	 * unregisters.
	 */
	public static final Threads threads = new Threads();

	/**
	 * Guards the provider's unregistration and the insertion into zwCtrls.
	 */
	private final Object configProviderLock = new Object();

	/**
	 * Keeps the first provider it sees and ignores later registrations while one is held. It
	 * clears the field only when the reference that unregisters is the one held.
	 */
	private class ConfigProviderListener implements ServiceListener {
		public void serviceChanged(ServiceEvent ev){
			if (logger.enabled) logger.trace_debug_new("Activator.java",168,24,"event: %s",ev);

			switch (ev.getType()) {
			case ServiceEvent.REGISTERED:
				if (logger.enabled) logger.trace_debug_new("Activator.java",189,24,"[ServiceEvent.REGISTERED] start process new ConfigProvider");
				if (configProvider == null) {
					configProviderRef = ev.getServiceReference();
					configProvider = (ZWaveDeviceConfigurationProvider) context.getService(configProviderRef);
				}
				else {
					if (logger.enabled) logger.trace_debug_new("Activator.java",202,24,"[ServiceEvent.REGISTERED] SKIP the new ConfigProvider, it is already initialized.");
				}
				break;
			case ServiceEvent.UNREGISTERING:
				if (configProvider != null) {
					// Reference identity check: another provider going away leaves the held one in
					// place.
					if (ev.getServiceReference() == configProviderRef) {
						synchronized (configProviderLock) {
							if (logger.enabled) logger.trace_debug_new("Activator.java",173,24,"Config Provider Unregistered");
							configProvider = null;
							// Releases the use count taken by getService when the provider was
							// acquired.
							context.ungetService(configProviderRef);
							configProviderRef = null;
						}
					}
				}
				break;
			}

		}
	}
	ServiceListener configProviderListener = new ConfigProviderListener();

	/**
	 * Last pool to register wins. Any pool that unregisters resets threads to null, whichever
	 * reference it is.
	 */
	private class ThreadPoolServiceListener implements ServiceListener{

		public void serviceChanged(ServiceEvent ev) {
			switch (ev.getType()) {
			case ServiceEvent.REGISTERED: {
				ServiceReference sr = ev.getServiceReference();
				ThreadPoolManager tp = (ThreadPoolManager) context.getService(sr);
				// getService returns null if the service went away between the event and the call.
				if (tp != null) {
					threads.init(tp);
					threadRef = sr;
				}
				break;
			}
			case ServiceEvent.UNREGISTERING: {
				// The cast picks the ThreadPoolManager overload of init for the null argument.
				threads.init((ThreadPoolManager) null);
				threadRef = null;
				break;
			}
			}
		}

	}

	ServiceListener tpListener = new ThreadPoolServiceListener();

	/**
	 * Same pattern for EventAdmin: a registering service replaces the static eventAdmin, and an
	 * unregistering one clears it.
	 */
	private class EventManagerServiceListener implements ServiceListener{

		public void serviceChanged(ServiceEvent ev) {
			switch (ev.getType()) {
			case ServiceEvent.REGISTERED: {
				ServiceReference sr = ev.getServiceReference();
				EventAdmin tp = (EventAdmin) context.getService(sr);
				if (tp != null) {
					eventAdmin = tp;
					eaRef = sr;
				}
				break;
			}
			case ServiceEvent.UNREGISTERING: {
				eventAdmin = null;
				eaRef = null;
				break;
			}
			}
		}

	}

	ServiceListener evmanListener = new EventManagerServiceListener();

	/**
	 * Binds the "zwave" custom DB and the backup provider to the first DB manager available, and
	 * detaches them when a DB manager unregisters.
	 */
	private class DBManagerServiceListener implements ServiceListener {
		public void serviceChanged(ServiceEvent ev) {
			switch (ev.getType()) {
			case ServiceEvent.REGISTERED:
				if (dbMan == null) { // da ne registrirame mnogo pati
					ServiceReference sr = ev.getServiceReference();
					DBManager dbm = (DBManager) context.getService(sr);
					if (dbm != null) {
						dbMan = dbm;
						dbManRef = sr;

						try {
							// The DB goes into DataSource statics, with this activator as the
							// source of system properties.
							db = dbMan.getCustomDB("zwave");
							DataSource.setDB(db);
							DataSource.setSystemPropertiesAccess(Activator.this);

							// The backup provider stays registered across DB changes, so only its
							// DB is replaced here.
							if(backupProvider == null) {
								backupProvider = new ZWaveBackupProvider(db,Activator.this);
								backupProviderServiceReg = securityUtil.registerService(BackupProvider.class.getName(), backupProvider, getBackupProviderServiceProps(), context);
							} else {
								backupProvider.setDb(db);
							}

						}
						catch (Exception e) {
							if (logger.enabled) logger.trace_debug_new("Activator.java",322,39,e,"Unable to get DB instance!");
							dbMan = null;
							context.ungetService(sr);
							dbManRef = null;
						}
					}
				}
				break;
			case ServiceEvent.UNREGISTERING:
				// Any DB manager unregistering clears the DB for DataSource and the backup
				// provider. The provider's service registration stays in place.
				if (dbMan != null) {
					dbMan = null;
					dbManRef = null;
					db = null;
					DataSource.setDB(null);

					if(backupProvider != null) {
						backupProvider.setDb(null);
					}
				}
				break;
			}
		}
	}

	ServiceListener dbmanListener = new DBManagerServiceListener();

	private ManagedServiceFactoryImpl msf;

	/**
	 * Reads "device.id", an array of strings "manid,typeid,prid" in hex, into
	 * ManufacturerSpecificReport entries that replace ZWaveDev.badVersionImplementations. For
	 * example "1A,2,FF" becomes (26, 2, 255).
	 */
	private class VersionsConfig implements ManagedService {
		private static final String CCVERSION_PID = "com.zalnoren.mbs.services.zwave.ccversion.bugs";

		public void updated(Dictionary properties) throws ConfigurationException {
			if (logger.enabled) logger.trace_debug_new("Activator.java",350,36,"pros: %s",properties);

			Vector parsed = new Vector();

			// Null properties, as on deletion, leave the vector empty, which clears the list.
			if (properties != null) {
				// The property must be an array whose elements are strings.
				Object [] ids = (Object [] ) properties.get("device.id");
				if (ids != null) {
					for (int i = 0; i < ids.length; i++) {
						String s = (String) ids[i];
						// A malformed entry (fewer than three tokens or not hex) is logged and
						// skipped, and the others are still kept. Tokens after the third are
						// ignored.
						try {
							StringTokenizer st = new StringTokenizer(s, ",");
							int manid = Integer.parseInt(st.nextToken(), 16);
							int typeid = Integer.parseInt(st.nextToken(), 16);
							int prid = Integer.parseInt(st.nextToken(), 16);

							parsed.add(new CCManufacturerSpecific.ManufacturerSpecificReport(manid, typeid, prid));
						} catch (Exception e) {
							if (logger.enabled) logger.trace_debug_new("Activator.java",373,36,"parsing config failed for value %s",s);
						}
					}
				}
			}

			// The vector is fully built before the static is replaced.
			ZWaveDev.badVersionImplementations = parsed;
		}
	}

	/**
	 * Reads entries "manid,typeid,prid,cc,cmd[,param...]", all in hex, and groups them per device
	 * report into Vectors of triples (Integer cc, Integer cmd, byte[] params) in
	 * ZWaveDev.badCommandImplementations.
	 */
	private class BuggyDeviceCommandsConfig implements ManagedService {
		private static final String BUGGY_DEVICES_COMMANDS_PID = "com.zalnoren.mbs.services.zwave.commands.bugs";

		public void updated(Dictionary props) throws ConfigurationException {
			if (logger.enabled) logger.trace_debug_new("Activator.java",390,26,"props: %s",props);
			Map parsed = new HashMap();

			Object [] items = props != null ?
					(Object []) props.get("device.commandClass.command.params") : null;

					for(int i = 0; items != null && i < items.length; i++){
						String s = (String) items[i];
						try {
							StringTokenizer st = new StringTokenizer(s, ",");
							// Counted before any token is consumed. With "1A,2,FF,25,1,FF" the
							// count is 6, so one parameter token ("FF") follows the command.
							int count = st.countTokens();
							int manid = Integer.parseInt(st.nextToken(), 16);
							int typeid = Integer.parseInt(st.nextToken(), 16);
							int prid = Integer.parseInt(st.nextToken(), 16);
							CCManufacturerSpecific.ManufacturerSpecificReport manufactRep = new CCManufacturerSpecific.ManufacturerSpecificReport(manid, typeid, prid);
							int ccId = Integer.parseInt(st.nextToken(), 16);
							int cmdId = Integer.parseInt(st.nextToken(), 16);
							// Exactly five tokens give an empty parameter array. Fewer than five
							// make nextToken throw, and the catch below skips that entry.
							String[] str = new String[count > 5 ? (count - 5) : 0];
							for(int j = 0; j < str.length; j++){
								str[j] = st.nextToken();
							}
							byte[] cmdParams = Util.hexStringToByteArray(str, 0);
							// Entries merge only when their reports are equal as HashMap keys.
							// Each entry appends three elements, so a device with two entries
							// holds six in the order cc, cmd, params, cc, cmd, params.
							Vector fixBuggyCmdsInfo = (Vector) parsed.get(manufactRep);
							if (fixBuggyCmdsInfo == null) {
								fixBuggyCmdsInfo = new Vector(3, 3);
							}
							fixBuggyCmdsInfo.add(new Integer(ccId));
							fixBuggyCmdsInfo.add(new Integer(cmdId));
							fixBuggyCmdsInfo.add(cmdParams);
							parsed.put(manufactRep, fixBuggyCmdsInfo);
						}
						catch (Exception e) {
							if (logger.enabled) logger.trace_debug_new("Activator.java",439,26,"parsing config failed for item: " + s);
						}
					}
					// Replaced wholesale; null or empty properties give an empty map.
					ZWaveDev.badCommandImplementations = parsed;

					if (logger.enabled) logger.trace_debug_new("Activator.java",444,26,"map size: %d",ZWaveDev.badCommandImplementations.size());
		}
	}

	/**
	 * Turns each factory configuration into a controller. Updates run under updateSync and can be
	 * paused with stopAllUpdates and resumed with enableUpdates.
	 */
	private class ManagedServiceFactoryImpl implements ManagedServiceFactory {
		private static final String CONFIG_NAME = "Z-Wave Driver Configuration";
		private final Hashtable zwCtrlsConfigUpdateMngrs = new Hashtable(3,1);

		/**
		 * Held by each update runnable for its whole run, so holding it serializes updates against
		 * each other and against stopAllUpdates.
		 */
		private final Object updateSync = new Object();
		private final Object sync = new Object();

		/**
		 * Also read without the lock in the retry loop, so a stop request ends a retry sequence
		 * after its current attempt.
		 */
		private boolean allowUpdateToRun = true;

		/**
		 * Clears the flag, then takes and releases updateSync. It therefore returns only after any
		 * running update has finished, and queued updates return at once when they see the flag.
		 */
		public void stopAllUpdates() {
			allowUpdateToRun  = false;

			//get the lock to allow ready ones to go through
			synchronized (updateSync) {

			}
		}

		public void enableUpdates() {
			synchronized (updateSync) {
				allowUpdateToRun  = true;
			}
		}

		/**
		 * Stops any controller already running for the pid, then connects with retries. With
		 * exactly one attempt the work runs on the caller's thread; otherwise it runs on the
		 * shared thread pool.
		 */
		public void updated(final String pid, final Dictionary props) throws ConfigurationException {
			if (logger.enabled) logger.trace_debug_new("Activator.java",481,34,"pid= %s, props=%s",pid,props);

			logger.debug("Received update " + props);

			// The previous controller is removed first through forceStop and _deleted, so
			// _checkProps no longer sees this pid's old entry.
			final ZWaveCtrlInfo prev = zwCtrls.get(pid);
			if (prev != null) {
				forceStop(prev.zwCtl);
			}
			int reconnectAttempts;
			int reconnectAttemptsPeriodSeconds;
			final Integer reconnectAttemptsCnt = Util.intValueOfConfigProp(props.get(PORT_RECONNECTION_ATTEMPTS_COUNT_KEY));
			if (reconnectAttemptsCnt != null) {
				reconnectAttempts = reconnectAttemptsCnt.intValue();
				logger.info("[Activator][updated] Reconnect attempts count set to " + reconnectAttempts + ".");
			} else {
				reconnectAttempts = 5;
				logger.info("[Activator][updated] Setting reconnect attempts count to default - 5.");
			}
			final Integer reconnectAttemptsPeriod = Util.intValueOfConfigProp(props.get(PORT_RECONNECTION_ATTEMPTS_PERIOD_KEY));
			if (reconnectAttemptsPeriod != null) {
				reconnectAttemptsPeriodSeconds = reconnectAttemptsPeriod.intValue();
				logger.info("[Activator][updated] Reconnect attempts period in seconds set to " + reconnectAttemptsPeriodSeconds + ".");
			} else {
				reconnectAttemptsPeriodSeconds = 5;
				logger.info("[Activator][updated] Setting reconnect attempts period to default - 5 seconds.");
			}

			// The runnable reads the retry settings from the same properties again, so its own
			// local values, not the outer ones, drive the loop.
			Runnable run = new Runnable() {
				@Override
				public void run() {

					//updates may have been stopped in the meantime; the lock is held for the whole update
					synchronized (updateSync) {
						if (!allowUpdateToRun) {
							return;
						}

						try {
							String port = (String)props.get(PORT_KEY);

							// The connection to the ZWave controller is started when the Configuration properties have the port key set to a non-empty string
							if (port == null || port.length() == 0) {
								logger.info("[Activator][updated] EMPTY PORT - fake update.");
							} else {
								boolean result = false;
								Exception lastExc = null;
								int i = 1;
								final Integer reconnectAttemptsCnt = Util.intValueOfConfigProp(props.get(PORT_RECONNECTION_ATTEMPTS_COUNT_KEY));
								int reconnectAttempts = 5;
								if (reconnectAttemptsCnt != null) {
									reconnectAttempts = reconnectAttemptsCnt.intValue();
									logger.info("[Activator][updated] Reconnect attempts count set to " + reconnectAttempts + ".");
								} else {
									logger.info("[Activator][updated] Setting reconnect attempts count to default - 5.");
								}
								final Integer reconnectAttemptsPeriod = Util.intValueOfConfigProp(props.get(PORT_RECONNECTION_ATTEMPTS_PERIOD_KEY));
								int reconnectAttemptsPeriodSeconds = 5;
								if (reconnectAttemptsPeriod != null) {
									reconnectAttemptsPeriodSeconds = reconnectAttemptsPeriod.intValue();
									logger.info("[Activator][updated] Reconnect attempts period in seconds set to " + reconnectAttemptsPeriodSeconds + ".");
								} else {
									logger.info("[Activator][updated] Setting reconnect attempts period to default - 5 seconds.");
								}
								// Each failed attempt waits the full period, including after the
								// last attempt. With 5 attempts and a period of 5 s, a port that
								// never opens takes five tries and about 25 s of waiting. A count
								// of zero or less skips the loop, and the failure is then logged
								// with a null exception.
								while((i <= reconnectAttempts) && allowUpdateToRun){
									try {
										// A port owned by another pid is an ordinary
										// ConfigurationException, so it is retried; the other pid
										// may be deleted in the meantime.
										_checkProps(pid, (String)props.get(PORT_KEY), (String)props.get(CONTROLLER_ID_KEY));
										_updated(pid, props);
										result = true;
										break;
									}
									catch(FatalConfigurationException fce) {
										//no more update attempts
										lastExc  = fce;
										break;
									}
									catch (ConfigurationException e) {
										logger.warning("[Activator][updated] Failed controller configuration on port: " + port + ". Attempt to update configuration again.");
										lastExc = e;
									}
									//wait for the next retry
									Util.waitFor(reconnectAttemptsPeriodSeconds * 1000, 1000);
									i++;
								}
								if (!result) {
									logger.error("Can not open connection to controller on port: " + port, lastExc);
								}
							}
						} catch (Throwable t) {
							logger.error("Can not open connection to controller on port: " + props.get(PORT_KEY), t);
						}
					}
				}
			};

			// One attempt means no waiting, so ConfigurationAdmin's own thread is blocked only for
			// a single try.
			if (reconnectAttempts == 1) {
				run.run();
			} else {
				threads.execute(run, "Z-Wave Configuration update");
			}
		}

		/**
		 * ConfigurationAdmin calls this when a factory configuration is removed; the controller
		 * for that pid is torn down.
		 */
		public void deleted(String pid) {
			logger.info("Deleted pid " + pid);
			_deleted(pid);
		}

		public String getName() {
			return CONFIG_NAME;
		}
	}

	/**
	 * Sets the static context first, because the listeners and lookups below use it. Listeners are
	 * added before the initial lookups so a service that arrives in between is not missed; it may
	 * then be handled twice, which the listener guards allow.
	 */
	public void start(BundleContext context) throws Exception
	{
		Activator.context = context;
		// the managed log of the Z-Wave parts (250), whose own activator has this class's name
		LogServiceManagerV2.getSingleton(context);
		// The presence of a security manager decides whether securityWrap wraps objects.
		javaSecurityAvalable = System.getSecurityManager() != null;

		// FailedInvokeCounter reads its clock through getTime below.
		FailedInvokeCounter.timeSource = this;
		sender = new EventSenderImpl();

		try {
			context.addServiceListener(tpListener, "(objectclass=" + ThreadPoolManager.class.getName() + ")");
			context.addServiceListener(evmanListener, "(objectclass=" + EventAdmin.class.getName() + ")");
			context.addServiceListener(dbmanListener, "(objectclass=" + DBManager.class.getName() + ")");
			context.addServiceListener(configProviderListener, "(objectclass=" + ZWaveDeviceConfigurationProvider.class.getName() + ")");

			// These lookups catch services that were registered before the listeners were added.
			threadRef = context.getServiceReference(ThreadPoolManager.class.getName());

			if (threadRef != null) {
				threadPool = (ThreadPoolManager) context.getService(threadRef);
				if (threadPool != null) {
					Activator.threads.init(threadPool);
				}
				else {
					logger.warning("Could not get the ThreadPool service!", null);
				}
			}

			eaRef = context.getServiceReference(EventAdmin.class.getName());

			if (eaRef!=null) {
				eventAdmin = (EventAdmin) context.getService(eaRef);
			}

			configProviderRef = context.getServiceReference(ZWaveDeviceConfigurationProvider.class.getName());
			if (configProviderRef!=null) {
				configProvider = (ZWaveDeviceConfigurationProvider) context.getService(configProviderRef);
			}
		}
		catch(Exception e){
			logger.error("[Activator][start] - Could not register ServiceListener",e);
		}

		// Creating the ManagedServiceFactory instance here to make sure we lock the driver
		// config updates on restore prior to ctrl initialization
		if (logger.enabled) logger.trace_debug_new("Activator.java",687,18,"Creating ManagedServiceFactory instance here to make sure we lock the driver config updates on restore prior to ctrl initialization");
		msf = new ManagedServiceFactoryImpl();

		// Mirrors the DB listener, except that the backup provider is registered directly with the
		// context rather than through securityUtil.
		ServiceReference sr = context.getServiceReference(DBManager.class.getName());
		if (sr != null) {
			DBManager dbm = (DBManager) context.getService(sr);
			if (dbm != null) {
				dbMan = dbm;
				dbManRef = sr;
				try {
					db = dbMan.getCustomDB("zwave");

					DataSource.setDB(db);
					DataSource.setSystemPropertiesAccess(this);

					backupProvider = new ZWaveBackupProvider(db,Activator.this);
					backupProviderServiceReg = context.registerService(BackupProvider.class.getName(), backupProvider, getBackupProviderServiceProps());

				}
				catch (Exception e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java",711,18,e,"Unable to get DB instance.");
					dbMan = null;
					context.ungetService(sr);
					dbManRef = null;
				}
			}
		}

		//To start the ZWave connections we need ManagedServiceFactory
		managedServiceReg = context.registerService(ManagedServiceFactory.class.getName(), msf, getDefaultConfig());
		// Registering the factory above lets ConfigurationAdmin deliver the stored factory
		// configurations to it. The two workaround-table services below each get their own
		// service.pid.
		Hashtable vcfgp = new Hashtable(1);
		vcfgp.put("service.pid", VersionsConfig.CCVERSION_PID);
		versionManagedServiceReg = context.registerService(ManagedService.class.getName(), new VersionsConfig(), vcfgp);
		Hashtable buggyDevsCmdsProps = new Hashtable(1);
		buggyDevsCmdsProps.put("service.pid", BuggyDeviceCommandsConfig.BUGGY_DEVICES_COMMANDS_PID);	
		buggyDevicesCommandsMngSrvcReg = context.registerService(ManagedService.class.getName(), new BuggyDeviceCommandsConfig(), buggyDevsCmdsProps);
	}

	/**
	 * Stops each controller and withdraws its services, then unregisters the factory, managed and
	 * backup services and stops the log manager. Entries stay in zwCtrls, and the framework
	 * removes this bundle's service listeners when it stops.
	 */
	public void stop(BundleContext context) throws Exception
	{
		logger.info("Stopping ZWave Library Bundle...");

		Enumeration values = zwCtrls.elements();
		while (values.hasMoreElements()){
			ZWaveCtrlInfo ctrl = (ZWaveCtrlInfo) values.nextElement();
			if (ctrl.zwCtl != null) {
				ctrl.zwCtl.stop();
			}
			if (ctrl.sReg != null) {
				try {
					ctrl.sReg.unregister();
				}
				catch (IllegalStateException e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java",762,19,e,"Exception unregistering zwCtrl service.");
				}
				// Event code 35 is fired only for controllers whose controller service was
				// registered.
				sender.doFireEvent(35, ctrl.zwCtl, null);
				ctrl.sReg = null;
			}

			//clean up the device configurator
			if (ctrl.devConfigurator != null) {
				// The configurator is cleaned up before its service is unregistered.
				ctrl.devConfigurator.cleanUp();
			}
			if (ctrl.devConfiguratorSrvcReg != null) {
				ctrl.devConfiguratorSrvcReg.unregister();
				ctrl.devConfiguratorSrvcReg = null;
			}
		}

		if (managedServiceReg!=null) {
			managedServiceReg.unregister();
			managedServiceReg = null;
		}

		if (versionManagedServiceReg != null) {
			versionManagedServiceReg.unregister();
			versionManagedServiceReg = null;
		}

		if (buggyDevicesCommandsMngSrvcReg != null) {
			buggyDevicesCommandsMngSrvcReg.unregister();
			buggyDevicesCommandsMngSrvcReg = null;
		}

		if (backupProviderServiceReg != null) {
			backupProviderServiceReg.unregister();
			backupProviderServiceReg = null;
		}
		LogServiceManagerV2.getSingleton(context).stop();
	}

	/**
	 * Controller callback: removes the controller by its pid through _deleted, with the same
	 * teardown as a configuration deletion.
	 */
	@Override
	public void forceStop(ZWaveCtrl source){
		if (logger.enabled) logger.trace_debug_new("Activator.java", 807, 5, " before stopping the controller");
		_deleted(source.pid);
	}

	/**
	 * Performs the same teardown as forceStop.
	 */
	@Override
	public void forceStopAndRestart(ZWaveCtrl source){
		if (logger.enabled) logger.trace_debug_new("Activator.java", 814, 6, " before stopping the controller");
		forceStop(source);
	}

	/**
	 * Withdraws and re-registers both services of a known controller with freshly computed
	 * properties. It fires events 35 and 33 before the re-registration and 34 after it, matching
	 * the order used in _updated.
	 */
	@Override
	public void reinitController(ZWaveCtrl source) {
		if (logger.enabled) logger.trace_debug_new("Activator.java", 822, 16, " registering and unregistering controller");
		ZWaveCtrlInfo c = zwCtrls.get(source.pid);
		if (c != null) {
			if (c.sReg != null) {
				try {
					c.sReg.unregister();
				} catch (IllegalStateException e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java", 830, 16, e, "Exception unregistering zwCtrl service");
				}
			}
			if (c.devConfiguratorSrvcReg != null) {
				try {
					c.devConfiguratorSrvcReg.unregister();
				} catch (IllegalStateException e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java", 838, 16, e, "Exception unregistering configurator service");
				}
			}

			sender.doFireEvent(35, c.zwCtl, null);
			sender.doFireEvent(33, c.zwCtl, null);

			c.sReg = null;
			c.devConfiguratorSrvcReg = null;

			// Recomputed so the controller id and network home id in the registration match the
			// controller's current state.
			Dictionary goodProps = getControllerServiceProperties(c.pid, c.port, c.zwCtl.getControllerId(), c.zwCtl);
			Dictionary ctrlprops = new Hashtable(3,1);
			ctrlprops.put(PORT_KEY, c.port);
			ctrlprops.put(Constants.SERVICE_PID, c.pid);
			String controllerId = c.zwCtl.getControllerId();
			if(controllerId != null) {
				ctrlprops.put(CONTROLLER_ID_KEY, controllerId);
			}
			c.devConfiguratorSrvcReg = securityUtil.registerService(ZWaveDeviceConfigurator.class.getName(), source.getZWaveDeviceConfiguratorImpl(), goodProps, context);
			c.sReg = securityUtil.registerService(ZWaveController.class.getName(), source.getWrappedZWaveController(), goodProps, context);
			// The framework assigns service.id at registration; the new id replaces the
			// controller's old serviceId.
			c.zwCtl.serviceId = (Long) c.sReg.getReference().getProperty(Constants.SERVICE_ID);
			sender.doFireEvent(34, c.zwCtl, null);
		}
	}

	/**
	 * TimeSource clock in wall-clock milliseconds.
	 */
	@Override
	public long getTime(){
		return System.currentTimeMillis();
	}

	/**
	 * Sets the factory's service.pid so ConfigurationAdmin binds configurations with factory PID
	 * ZWAVE_DRIVER_FPID to it.
	 */
	private Hashtable getDefaultConfig(){
		Hashtable defaults = new Hashtable();

		defaults.put(Constants.SERVICE_PID, ZWAVE_DRIVER_FPID);

		return defaults;
	}

	/**
	 * Builds and registers one controller from a factory configuration. Bad class or Z-Wave Plus
	 * values throw FatalConfigurationException, which ends the retries; a port that cannot be
	 * opened throws ConfigurationException, which is retried.
	 */
	private void _updated(String pid, Dictionary props) throws ConfigurationException, FatalConfigurationException {
		logger.trace_info_new("Activator.java",911,3,"Registering controller for: %s with props: %s",pid,props);

		String port = (String) props.get(PORT_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",913,3,"Port: %s",port);

		Object baud = props.get(BAUD_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",917,3,"Baud: %s",baud);
		// A string such as " 9600 " is trimmed and parsed to 9600; text that is not a number
		// becomes null and then 115200. Values of other types are passed on unchanged.
		if(baud instanceof String) {
			try {
				baud = new Integer(((String) baud).trim());
			} catch(NumberFormatException e) {
				baud = null;
			}
		}
		if (baud == null) {
			baud = new Integer(115200); //set default baud rate
			if (logger.enabled) logger.trace_debug_new("Activator.java",928,3,"Baud setting default: %s",baud);
		}

		Object databits = props.get(DATABITS_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",933,3,"Databits: %s ",databits);
		if(databits instanceof String) {
			try {
				databits = new Integer(((String) databits).trim());
			} catch (NumberFormatException e) {
				databits = null;
			}
		}
		// Out of range falls back to 8: "9" parses to 9, which is above 8, so 8 is used.
		if (databits == null || ((Integer) databits).intValue() < 5 || ((Integer) databits).intValue() > 8) {
			databits = new Integer(8);
			if (logger.enabled) logger.trace_debug_new("Activator.java",946,3,"Databits setting default: %s ",databits);
		}

		Object stopbits = props.get(STOPBITS_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",950,3,"Stopbits: %s ",stopbits);
		if(stopbits instanceof String) {
			try {
				stopbits = new Integer(((String) stopbits).trim());
			} catch(NumberFormatException e) {
				stopbits = null;
			}
		}
		// Only 1, 2 or 3 are accepted; 0 or 4 fall back to 1.
		if (stopbits == null ||
				(((Integer) stopbits).intValue() != 1 &&
				((Integer) stopbits).intValue() != 2 &&
				((Integer) stopbits).intValue() != 3)) {

			stopbits = new Integer(1);
			if (logger.enabled) logger.trace_debug_new("Activator.java",965,3,"Stopbits setting default: %s ",stopbits);
		}

		Object paritycheck = props.get(PARITYCHECK_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",969,3,"Paritycheck: %s ",paritycheck);
		if(paritycheck instanceof String) {
			try {
				paritycheck = new Integer(((String) paritycheck).trim());
			} catch(NumberFormatException e) {
				paritycheck = null;
			}
		}
		// Accepted parity values are 0 through 4; anything else becomes 0.
		if (paritycheck == null ||
				(((Integer) paritycheck).intValue() != 0 &&
						((Integer) paritycheck).intValue() != 1 &&
						((Integer) paritycheck).intValue() != 2 &&
						((Integer) paritycheck).intValue() != 3 &&
						((Integer) paritycheck).intValue() != 4)) {

			paritycheck = new Integer(0);
			if (logger.enabled) logger.trace_debug_new("Activator.java",987,3,"Paritycheck setting default: %s ",paritycheck);
		}

		Map portProps = new HashMap();
		String[] comKeys = {PORT_KEY, BAUD_KEY, DATABITS_KEY, STOPBITS_KEY, PARITYCHECK_KEY};
		Object[] comVals = {port, baud, databits, stopbits, paritycheck};
		// The two arrays are parallel, so index i pairs each key with its value.
		for(int i = 0, len = comVals.length; i < len; i++){
			portProps.put(comKeys[i], comVals[i]);
		}
		comKeys = null;
		comVals = null;

		String controllerId = (String)props.get(CONTROLLER_ID_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1007,3,"ControllerID: %s ",controllerId);

		String genericDeviceClass = (String)props.get(GENERIC_CLASS_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1009,3,"genericDeviceClass: %s ",genericDeviceClass);

		String specificDeviceClass = (String)props.get(SPECIFIC_CLASS_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1011,3,"specificDeviceClass: %s ",specificDeviceClass);

		String commandClasses = (String)props.get(COMMAND_CLASSES_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1013,3,"commandClasses: %s",commandClasses);

		String controlledClasses = (String)props.get(CONTROLLED_CLASSES_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1015,3,"controlledClasses: %s",controlledClasses);

		String secureClasses = (String)props.get(SECURITY_COMMAND_CLASSES_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1017,3,"secureClasses: %s",secureClasses);

		String secureControlledClasses = (String)props.get(SECURITY_CONTROLLED_CLASSES_KEY);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1019,3,"secureControlledClasses: %s",secureControlledClasses);

		String zwavePlusVersion = (String)props.get("zwave_plus_version");
		if (logger.enabled) logger.trace_debug_new("Activator.java",1021,3,"zwavePlusVersion: %s",zwavePlusVersion);

		String zwavePlusRoleType = (String)props.get("zwave_plus_role_type");
		if (logger.enabled) logger.trace_debug_new("Activator.java",1023,3,"zwavePlusRoleType: %s",zwavePlusRoleType);

		String zwavePlusNodeType = (String)props.get("zwave_plus_node_type");
		if (logger.enabled) logger.trace_debug_new("Activator.java",1025,3,"zwavePlusNodeType: %s",zwavePlusNodeType);

		String zwavePlusInstallerIconType = (String)props.get("zwave_plus_installer_icon_type");
		if (logger.enabled) logger.trace_debug_new("Activator.java",1027,3,"zwavePlusInstallerIconType: %s",zwavePlusInstallerIconType);

		String zwavePlusUserIconType = (String)props.get("zwave_plus_user_icon_type");
		if (logger.enabled) logger.trace_debug_new("Activator.java",1029,3,"zwavePlusUserIconType: %s",zwavePlusUserIconType);

		// An empty controller id is treated the same as an absent one.
		if ("".equals(controllerId)) {
			controllerId = null;
		}

		// Defaults used when no value is configured: generic class 0x02, specific class 0x00, no
		// supported classes, and null for the controlled and secure lists.
		int genericCls = 0x02;
		int specificCls = 0x00;
		int[] classes = new int[0];
		int[] controlled = null;
		int[] sClasses = null;
		int[] sControlled = null;

		if(genericDeviceClass != null) {
			try {
				genericDeviceClass = genericDeviceClass.trim();
				// At most two hex digits are accepted: "10" gives 16, and "100" is fatal. An empty
				// string fails parseInt and is fatal through the catch below.
				if(genericDeviceClass.length() > 2)throw new FatalConfigurationException(Activator.GENERIC_CLASS_KEY, "Illegal value for Generic Device Class! " + genericDeviceClass);
				genericCls = Integer.parseInt(genericDeviceClass.trim(), 16);
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1051,3,ex,"Error while parsing generic class: %s",genericDeviceClass);
				throw new FatalConfigurationException(Activator.GENERIC_CLASS_KEY, ex.getMessage());
			}
		}

		if(specificDeviceClass != null) {
			try {
				specificDeviceClass = specificDeviceClass.trim();
				if(specificDeviceClass.length() > 2)throw new FatalConfigurationException(Activator.SPECIFIC_CLASS_KEY, "Illegal value for Specific Device Class! " + specificDeviceClass);
				specificCls = Integer.parseInt(specificDeviceClass.trim(), 16);
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1069,3,ex,"Error while parsing specific class: %s",specificDeviceClass);
				throw new FatalConfigurationException(Activator.SPECIFIC_CLASS_KEY, ex.getMessage());
			}
		}

		// Whitespace-separated tokens of exactly two hex digits each. For example "25 20 86" gives
		// 37, 32 and 134, which are sorted later into 32, 37, 134. A token such as "5" is fatal.
		if(commandClasses != null) {
			try {
				StringTokenizer tz = new StringTokenizer(commandClasses.trim());
				// An empty string gives a zero-length array, and the length check further down
				// then leaves appNIF's classes unset.
				classes = new int[tz.countTokens()];
				for(int i = 0, len = classes.length; i < len; i++){
					String cls = tz.nextToken();
					if(cls.length() != 2)throw new FatalConfigurationException(Activator.COMMAND_CLASSES_KEY, "Illegal value for Command Class! " + cls);
					classes[i] = Integer.parseInt(cls, 16);
				}
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1092,3,ex,"Error while parsing supported command classes: %s",commandClasses);
				throw new FatalConfigurationException(Activator.COMMAND_CLASSES_KEY, ex.getMessage());
			}
		}

		if(controlledClasses != null) {
			try {
				StringTokenizer tz = new StringTokenizer(controlledClasses.trim());
				controlled = new int[tz.countTokens()];
				for(int i = 0, len = controlled.length; i < len; i++){
					String cnt = tz.nextToken();
					if(cnt.length() != 2)throw new FatalConfigurationException(Activator.CONTROLLED_CLASSES_KEY, "Illegal value for Controlled Class! " + cnt);
					controlled[i] = Integer.parseInt(cnt, 16);
				}
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1115,3,ex,"Error while parsing controlled command classes: %s",controlledClasses);
				throw new FatalConfigurationException(Activator.CONTROLLED_CLASSES_KEY, ex.getMessage());
			}
		}

		if(secureClasses != null) {
			try {
				StringTokenizer tz = new StringTokenizer(secureClasses.trim());
				sClasses = new int[tz.countTokens()];
				for(int i = 0, len = sClasses.length; i < len; i++){
					String cls = tz.nextToken();
					if(cls.length() != 2)throw new FatalConfigurationException(Activator.SECURITY_COMMAND_CLASSES_KEY, "Illegal value for Secure Command Class! " + cls);
					sClasses[i] = Integer.parseInt(cls, 16);
				}
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1138,3,ex,"Error while parsing secure supported command classes: %s",secureClasses);
				throw new FatalConfigurationException(Activator.SECURITY_COMMAND_CLASSES_KEY, ex.getMessage());
			}
		}

		if(secureControlledClasses != null) {
			try {
				StringTokenizer tz = new StringTokenizer(secureControlledClasses.trim());
				sControlled = new int[tz.countTokens()];
				for(int i = 0, len = sControlled.length; i < len; i++){
					String cnt = tz.nextToken();
					if(cnt.length() != 2)throw new FatalConfigurationException(Activator.SECURITY_CONTROLLED_CLASSES_KEY, "Illegal value for Controlled Class! " + cnt);
					sControlled[i] = Integer.parseInt(cnt, 16);
				}
			} catch(NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1161,3,ex,"Error while parsing secure controlled command classes: %s",secureControlledClasses);
				throw new FatalConfigurationException(Activator.SECURITY_CONTROLLED_CLASSES_KEY, ex.getMessage());
			}
		}

		ZWaveCtrlAppNIF appNIF = new ZWaveCtrlAppNIF();
		// Each list is sorted ascending and stored only when it is non-empty.
		if(classes != null && classes.length > 0) {
			Arrays.sort(classes);
			appNIF.classes = classes;
		}
		if(controlled != null && controlled.length > 0) {
			Arrays.sort(controlled);
			appNIF.controlled = controlled;
		}
		if(sClasses != null && sClasses.length > 0) {
			Arrays.sort(sClasses);
			appNIF.secureClasses = sClasses;
		}
		if(sControlled != null && sControlled.length > 0) {
			Arrays.sort(sControlled);
			appNIF.secureControlled = sControlled;
		}

		appNIF.genericClass = genericCls;
		appNIF.specificClass = specificCls;

		ZWaveCtrlPlusInfo zwPlusInfo = new ZWaveCtrlPlusInfo();
		// Z-Wave Plus values are parsed as decimal, unlike the class lists above, which are hex.
		if(zwavePlusVersion != null) {
			try {
				zwPlusInfo.version = Integer.parseInt(zwavePlusVersion);
			} catch (NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1197,3,ex,"Error while parsing ZWave+ version: %s",zwavePlusVersion);
				throw new FatalConfigurationException("zwave_plus_version", ex.getMessage());
			}
		}
		if(zwavePlusNodeType != null) {
			try {
				zwPlusInfo.nodeType = Integer.parseInt(zwavePlusNodeType);
			} catch (NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1207,3,ex,"Error while parsing ZWave+ node type: %s",zwavePlusNodeType);
				throw new FatalConfigurationException("zwave_plus_node_type", ex.getMessage());
			}
		}
		if(zwavePlusRoleType != null) {
			try {
				zwPlusInfo.roleType = Integer.parseInt(zwavePlusRoleType);
			} catch (NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1217,3,ex,"Error while parsing ZWave+ role type: %s",zwavePlusRoleType);
				throw new FatalConfigurationException("zwave_plus_role_type", ex.getMessage());
			}
		}
		if(zwavePlusInstallerIconType != null) {
			try {
				zwPlusInfo.installerIconType = Integer.parseInt(zwavePlusInstallerIconType);
			} catch (NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1227,3,ex,"Error while parsing ZWave+ installer icon type: %s", zwavePlusInstallerIconType);
				throw new FatalConfigurationException("zwave_plus_installer_icon_type", ex.getMessage());
			}
		}
		if(zwavePlusUserIconType != null) {
			try {
				zwPlusInfo.userIconType = Integer.parseInt(zwavePlusUserIconType);
			} catch (NumberFormatException ex) {
				logger.trace_error_new("Activator.java",1237,3,ex,"Error while parsing ZWave+ user icon type: %s", zwavePlusUserIconType);
				throw new FatalConfigurationException("zwave_plus_user_icon_type", ex.getMessage());
			}
		}
		// create ZWaveCtrl instance
		ZWaveCtrl ctrl = null;
		// Sending is delayed until the controller is registered; go() is called on success and
		// also before rethrowing an IOException.
		sender.delay();

		// A plain copy of every configuration property, passed to the controller.
		Map config = new HashMap();
		
		Enumeration en = props.keys();
		
		while(en.hasMoreElements()){
			Object key = en.nextElement();
			Object value = props.get(key);
			config.put(key, value);
		}
		
		try {
			// The controller gets this bundle's data-area root through getDataFile("").
			ctrl = new ZWaveCtrl(this, this, port, portProps, controllerId, new EventSenderImpl(), configProvider, appNIF, zwPlusInfo, context.getDataFile(""), config);
			logger.info("[Activator][updated] Z-Wave Driver started communication with the chip on port: " + port);
			logger.trace_info_new("Activator.java",1264,3,"Created controller instance %s",ctrl);
		} catch (IOException ioe) {
			logger.trace_warning_new("Activator.java",1266,3,ioe,"Error while making ZW Controller on port: %s",port);
			sender.go();
			throw new ConfigurationException(PORT_KEY, ioe.getMessage());
		}

		// Read back from the controller so that the registered properties carry what the
		// controller reports rather than the configured value.
		controllerId = ctrl.getControllerId();
		ZWaveDeviceConfiguratorImpl devConfigurator = ctrl.getZWaveDeviceConfiguratorImpl();

		Dictionary ctrlprops = getControllerServiceProperties(pid, port, controllerId, ctrl);

		// Event code 33 is fired before the services are registered and 34 after them.
		sender.doFireEvent(33, ctrl, null);

		// register ZWaveDeviceConfigurator Service
		ServiceRegistration devConfiguratorSrvcReg = securityUtil.registerService(ZWaveDeviceConfigurator.class.getName(), devConfigurator, ctrlprops, context);
		if (logger.enabled) logger.trace_debug_new("Activator.java",1288,3,"Registered ZWaveDeviceConfigurator Service");

		// registers exported service
		if (logger.enabled) logger.trace_debug_new("Activator.java",1290,3,"Register ZWaveController Service");

		// Both services share the same properties, so a consumer can match a configurator to its
		// controller by pid or by home id.
		ServiceRegistration sReg = securityUtil.registerService(ZWaveController.class.getName(), ctrl.getWrappedZWaveController(), ctrlprops, context);

		ZWaveCtrlInfo ctl = new ZWaveCtrlInfo();
		ctl.pid = pid;
		ctl.port = port;
		ctl.controllerId = controllerId;
		ctl.zwCtl = ctrl;
		ctrl.pid = pid;
			
		// The framework assigns service.id as a Long; the controller keeps it as serviceId.
		ctrl.serviceId = ((Long)sReg.getReference().getProperty(Constants.SERVICE_ID)).longValue();
		sender.go();
		sender.doFireEvent(34, ctrl, "");

		ctl.sReg = sReg;
		ctl.devConfigurator = devConfigurator;
		ctl.devConfiguratorSrvcReg = devConfiguratorSrvcReg;

		// Inserted under the same lock that guards the provider's unregistration.
		synchronized(configProviderLock) {
			zwCtrls.put(pid, ctl);
		}

		// The commands service is registered once, with the first controller. Each later
		// controller moves zwpc's ctrl and controller fields to the newest one.
		if(!pluggablesRegged){
			logger.info("[Activator][_updated] ZW-PlugCommands.register()");
			zwpc = new ZWavePluggableCommands(ctrl, this);

			Hashtable regProps = new Hashtable();
			regProps.put("group", zwpc.getGroupName());
			regProps.put("description", zwpc.getGroupHelpMessage());
			zwPlugCmdsServiceReg = securityUtil.registerService(PluggableCommands.class.getName(), zwpc, regProps, context);
			if (logger.enabled) logger.trace_debug_new("Activator.java",1335,3,"Commands registered successfully!");
			pluggablesRegged = true;
		}

		zwpc.setCtrls(zwCtrls);
		zwpc.ctrl = ctrl;
		zwpc.controller = ctrl.getWrappedZWaveController();
	}

	/**
	 * For pid p on port "COM3" with no controller id, this gives {port=COM3, service.pid=p,
	 * mbs.zwave.device.configuration.network.homeid=<house id>}.
	 */
	private Dictionary getControllerServiceProperties(String pid, String port, String controllerId, ZWaveCtrl ctrl) {
		Dictionary ctrlprops = new Hashtable(3,1);
		ctrlprops.put(PORT_KEY, port);
		ctrlprops.put(Constants.SERVICE_PID, pid);
		if(controllerId != null) {
			ctrlprops.put(CONTROLLER_ID_KEY, controllerId);
		}

		Integer networkHomeId = new Integer(ctrl.getWrappedZWaveController().getHouseId());
		ctrlprops.put("mbs.zwave.device.configuration.network.homeid", networkHomeId);
		return ctrlprops;
	}

	/**
	 * Tears down one controller. A null pid means the controller never finished _updated, since
	 * _updated is what sets ctrl.pid.
	 */
	private void _deleted(String pid) {
		if (pid != null)
		{
			ZWaveCtrlInfo ctl = zwCtrls.remove(pid);

			if (ctl != null) {
				// The controller is stopped before its services are withdrawn.
				ctl.zwCtl.stop();

				try {
					ctl.sReg.unregister();
				}
				catch (IllegalStateException e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java",1380,2,e,"Exception unregistering zwCtrl service");
				}
				ctl.sReg = null;

				// Cleanup goes through the controller's own configurator field, not the one
				// recorded in the info object.
				if (ctl.zwCtl.devConfigurator != null) {
					ctl.zwCtl.devConfigurator.cleanUp();
				}
				if (ctl.devConfiguratorSrvcReg != null) {
					try {
						ctl.devConfiguratorSrvcReg.unregister();
					}
					catch (IllegalStateException e) {
						if (logger.enabled) logger.trace_debug_new("Activator.java",1393,2,e,"Exception unregistering configurator service");
					}
					ctl.devConfiguratorSrvcReg = null;
				}

				sender.doFireEvent(35, ctl.zwCtl, null);

				ctl.pid = null;
				ctl.port = null;
				ctl.controllerId = null;
				ctl.zwCtl = null;
				ctl.sReg = null;
				ctl = null;

				// The commands object loses its controller references even when other controllers
				// remain.
				zwpc.ctrl = null;
				zwpc.controller = null;

				// Once the last controller is gone the commands service is unregistered, and the
				// next _updated registers a new one.
				if(zwCtrls.size() == 0){
					logger.info("[Activator][forceStop] ZW-PlugCommands.unregister()");
					zwPlugCmdsServiceReg.unregister();
					pluggablesRegged = false;
				}

				if (logger.enabled) logger.trace_debug_new("Activator.java",1420,2,"Unregistered controller for pid: %s ",pid);
			}
			else {
				logger.error("[Activator][_deleted] - Could not find controller for pid: " + pid, null);
			}
		}
		else {
			if (logger.enabled) logger.trace_debug_new("Activator.java",1426,2,"Remove of not fully initialized controller");
		}
	}

	/**
	 * Throws when a different pid already owns the same port; the same pid reusing its own port is
	 * allowed.
	 */
	private void _checkProps(String pid, String port, String controllerId) throws ConfigurationException {
		if (logger.enabled) logger.trace_debug_new("Activator.java",1437,1,"pid= %s, port= %s, controllerId= %s",pid,port,controllerId);

		Enumeration values = zwCtrls.elements();

		while (values.hasMoreElements()){
			ZWaveCtrlInfo ctrl = (ZWaveCtrlInfo) values.nextElement();

			if (ctrl.port.equals(port) && !ctrl.pid.equals(pid)){
				throw new ConfigurationException(PORT_KEY, "Port already defined for pid: " + ctrl.pid);
			}
		}
	}

	@Override
	public String getPropertyAsString(String key, String defaultValue) {
		// These three accessors read bundle context properties through PropertyUtils and back the
		// DataSource system-property access set up in start.
		return PropertyUtils.getProperty(context, key, defaultValue);
	}

	public boolean getPropertyAsBoolean(String key) {
		return PropertyUtils.getBoolean(context, key);
	}

	@Override
	public int getPropertyAsInt(String key, int defaultValue) {
		return PropertyUtils.getInteger(context, key, defaultValue);
	}

	/**
	 * Pauses configuration updates, waiting for any running one to finish, then stops every
	 * controller. The values are copied into a Vector first because forceStop removes entries from
	 * zwCtrls during the loop.
	 */
	@Override
	public void forceStop() {

		if (logger.enabled) logger.trace_debug_new("Activator.java",1489,5,"Stopping all current configuration updates");

		msf.stopAllUpdates();
		if (logger.enabled) logger.trace_debug_new("Activator.java",1491,5,"Stopped all current configuration updates successfully - will start resources clearing");

		Map ctrls = zwCtrls;
		if(ctrls != null && ctrls.size() > 0){
			for(Iterator it = new Vector(ctrls.values()).iterator(); it.hasNext();){
				ZWaveCtrlInfo next = (ZWaveCtrlInfo)it.next();
				forceStop(next.zwCtl);
			}
		}
	}

	/**
	 * Re-enables updates, then calls update() on each stored driver configuration that has a
	 * non-blank port, which makes ConfigurationAdmin call updated for it again. Any exception is
	 * logged and the remaining configurations are skipped.
	 */
	@Override
	public void forceReinit() {
		if (logger.enabled) logger.trace_debug_new("Activator.java",1506,4,"Enabling configuration updates");

		msf.enableUpdates();
		if (logger.enabled) logger.trace_debug_new("Activator.java",1508,4,"Enabled configuration updates successfully - will start reinitialization");

		ServiceReference caRef = context.getServiceReference(ConfigurationAdmin.class.getName());
		if (caRef != null) {
			ConfigurationAdmin ca = (ConfigurationAdmin) context.getService(caRef);
			if (ca != null) {
				try {
					// The filter selects configurations whose factory PID is ZWAVE_DRIVER_FPID.
					Configuration [] cfg = ca.listConfigurations("(service.factoryPid=" + ZWAVE_DRIVER_FPID + ")");
					if (cfg != null) {
						for (int i = 0, len = cfg.length; i < len; i++) {
							String port = (String)cfg[i].getProperties().get(PORT_KEY);
							if (port != null && !port.trim().equals("")) {
								cfg[i].update();
							}
						}
					}
				} catch (Exception e) {
					if (logger.enabled) logger.trace_debug_new("Activator.java",1533,4,e,"Exception reiniting zwCtrl");
				}
				ca = null;
			}
			// Released after use, so no reference to ConfigurationAdmin is held.
			context.ungetService(caRef);
		}
	}

	// implementation for ServiceRegistrator
	@Override
	public ServiceRegistration registerService(String className, Object service, Hashtable props) {
		// Registers directly on the bundle context, without going through securityUtil.
		return context.registerService(className, service, props);
	}

	/**
	 * Set in start from the presence of a security manager.
	 */
	private static boolean javaSecurityAvalable;

	public static boolean isJavaSecurityAvailable() {
		return javaSecurityAvalable;
	}

	/**
	 * With a security manager the delegate is wrapped by SecurityDelegate inside doPrivileged, so
	 * the wrapping runs with this bundle's permissions. Otherwise the delegate itself is returned.
	 */
	public static final <T> T securityWrap(final Class<T> proxyClass, final T delegate) {
		if (javaSecurityAvalable) {
			return AccessController.doPrivileged(new PrivilegedAction<T>() {

				@Override
				public T run() {
					return SecurityDelegate.wrap(proxyClass, delegate, null, context);
				}
			});
		}
		return delegate;
	}

	private final InternalRandom internalRandomInitializorObject = new InternalRandom();

	/**
	 * Used for the controller, configurator, commands and listener-path backup registrations.
	 */
	private SecurityUtil securityUtil = new SecurityUtil(false);

	void test(){
	}

	/**
	 * The aliases value is one comma-separated string: the bundle's symbolic name followed by two
	 * fixed names.
	 */
	private Hashtable getBackupProviderServiceProps() {
		Hashtable props = new Hashtable();
		props.put("mbs.backupadmin.provider.aliases", context.getBundle().getSymbolicName() + ",com.zalnoren.mbs.services.zwave.driver,com.zalnoren.mbs.zwave.driver");

		return props;
	}

}
