package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.peripheral.DefaultDriverInfo;
import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverException;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.PeripheralError;
import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.peripheral.spi.DriverInstaller;
import com.zalnoren.mbs.services.peripheral.spi.ElementInfoProvider;
import com.zalnoren.mbs.services.peripheral.spi.PeripheralAdminSpi;
import com.zalnoren.mbs.services.peripheral.spi.SpecificInfoProvider;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Serves as the public PeripheralAdmin, as the DriverInfoDelegate that computes driver status, and
 * as the PrivilegedDispatcher that runs EventAdmin, Configuration Admin and thread-creation calls
 * inside PrivilegedRunner.
 */
public class PeripheralAdminImpl implements PeripheralAdmin, DriverInfoDelegate, PrivilegedDispatcher 
{
    /**
     * System property naming extra configuration keys to mask in logs; filterProperties appends
     * its comma-separated value to IGNORE_KEYS_HARD.
     */
    private static final String PERIPHERAL_LOG_IGNOREKEYS = "peripheral.log.ignorekeys";
    /**
     * Prefix of the numbered properties read by registerPredefinedPeripherals, for example the
     * prefix followed by "1.controllerId", then "2.controllerId", and so on.
     */
    private static final String PERIPHERAL_BUILTIN_CONTROLLER_PREFIX = "peripheral.builtin.controller.";
    /**
     * Names of the comma-separated UID lists kept inside a disabled-devices configuration;
     * hasRecordDisabled and recordEnabled compare the passed name by reference, so callers must
     * pass these constants themselves.
     */
    private static final String DISABLED_PERIPHERALS = "disabled.peripherals";
    private static final String DISABLED_DESCRIPTORS = "disabled.descriptors";
    /**
     * Factory PID of the configurations that persist manually added peripherals, one instance per
     * peripheral, written by manualPerWriteConfig and read back by registerManualPeripherals.
     */
    private static final String PERSISTENT_DEVICES_FPID = "peripheral.persistent.devices.config";
    /**
     * Factory PID of the configurations holding disabled lists, one instance per driver PID or
     * FPID, found by the PERIPHERAL_DRIVER_INFO_DISABLED property.
     */
    private static final String DISABLED_DEVICES_FPID = "peripheral.disabled.devices.config";
    /**
     * Property inside a disabled-devices configuration naming the driver PID or FPID the record
     * belongs to; it is the key of the lookup filter.
     */
    private static final String PERIPHERAL_DRIVER_INFO_DISABLED = "peripheral.driverInfo.disabled";
    private static final String PERSISTENT_PERIPHERAL_UID = "peripheral.uid";
    /**
     * Marker written into driver configurations outside compatibility mode; isConfigRemovable lets
     * a configuration be deleted only when this key holds "true".
     */
    private static final String PERIPHERAL_WRITE_ENABLE = "peripheral.write.enable";
    
    /**
     * An association record has the PID of the driver PID or FPID plus ASSOC_PID_SUFFIX and holds
     * one descriptor UID and a comma list of peripheral IDs.
     */
    private static final String ASSOC_PERIPHERALS = "assoc.peripherals";
    private static final String ASSOC_DESCRIPTORS = "assoc.descriptors";
    private static final String ASSOC_PID_SUFFIX = ".assoc";
    /**
     * Key used for the peripheral status both in filter dictionaries built by getPeripherals and
     * in posted peripheral events.
     */
    private static final String PERIPHERAL_STATUS = "peripheral.status";
    private static final String EMPTY_VALUE = "";
    private static final String EMPTY_VECTOR_VALUE = "[]";
    private static final String EMPTY_ARRAY_VALUE = "{}";
    
    /**
     * Both registries are guarded by synchronizing on the list itself; the descriptors stored are
     * the PeripheralDescriptorImpl copies made by addDescriptor.
     */
    private final List peripheralList = new ArrayList();
    private final List descriptorList = new ArrayList(); 
    private SpecificInfoProvider specInfoSvc;
    private ElementInfoProvider elementInfoSvc;
    private EventAdmin eaSvc;
    private ConfigurationAdmin cmSvc;
    private DriverInstaller installerSvc;
    private PlatformState psSvc; 
    private MetaTypeUtils mtSvc;
    private MetaDataManager mdmSvc;
    /**
     * Serialises Configuration Admin sequences such as list-then-create or read-then-update, so
     * two threads cannot both create a configuration for the same peripheral or lose each other's
     * list edits.
     */
    private final Object configLock = new Object();
    /**
     * Queues install and uninstall operations per descriptor; setInstallerSvc cancels it and runs
     * it on a new thread each time an installer arrives.
     */
    DriverOperationScheduler driverOpScheduler = new DriverOperationScheduler(this);
    
    private static final String EVENT_HANDLER_PRIORITY_NAME = "mbs.events.handlerPriority";
		private static final String EVENT_HANDLER_SYS_PRIORITY_NAME = "peripheral.events.handlerPriority";
		/**
		 * Static and shared by every OSGiDriverListener; each constructor reparses the system
		 * property and keeps the old value when parsing fails, falling back to 1 only while still
		 * null.
		 */
		static Integer priority = null;
		
		/**
		 * In-memory disabled records, used instead of configurations when the descriptor's driver
		 * has no PID and no FPID.
		 */
		private final Set disabledPeripherals = new HashSet();
		private final Set disabledDescriptors = new HashSet();
		
		/**
		 * When true, every driver configuration counts as removable and the write-enable marker is
		 * not added.
		 */
		private boolean compatibilityMode = false;
		
		private final SecurityUtil securityUtil = new SecurityUtil(true);
		
		/** Ignore keys **/
		private static final String IGNORE_KEYS_HARD = "user,password,usr,pass,passw,";
		
		/** Privileged operation types handled by dispatchPrivileged */
		private static final int POST_EVENT = 1;
		/**
		 * Operation codes passed to PrivilegedRunner.doPrivileged and switched on in
		 * dispatchPrivileged; each selects which arguments are read.
		 */
		private static final int LIST_CONFIGURATIONS = 2;
		private static final int CREATE_FACTORY_CONFIGURATION = 7;
		private static final int CREATE_THREAD = 8;
		
		/**
		 * EventHandler registered once per configured peripheral; its event.filter limits delivery
		 * to that peripheral's driver events, and handleEvent maps each topic to a status change
		 * plus a STATUS_UPDATED event.
		 */
		class OSGiDriverListener implements EventHandler 
		{
			private PeripheralImpl periph;
			private ServiceRegistration reg;
			
			/**
			 * The filter uses the key and value from the driver's configuration when given, so "k"
			 * with value "u1" yields "(k=u1)"; otherwise it matches events carrying the
			 * configuration's service.pid.
			 */
			OSGiDriverListener(PeripheralImpl periph, String key, String value, String pid) {
				this.periph = periph;
				String filter = null; 
				if (key != null) {
					filter = "(" + key + "=" 	+ value + ")";
				} else {
					filter = "(service.pid=" + pid + ")";
				}
				String spriority = securityUtil.getProperty(
							PeripheralAdminImpl.EVENT_HANDLER_SYS_PRIORITY_NAME);
				if (spriority != null) {
					try {
						priority = new Integer(spriority);
					} catch (NumberFormatException e) {
					}
				}
				if (priority == null) {
					priority = new Integer(1);
				}
				Dictionary props = new Hashtable();
				if (key != null) {
					props.put(key, value);
				}
				String topic = "com/zalnoren/util/driver/EventConstants/CONNECTED";
				// Cuts the topic after its last slash and appends "*", so the handler receives
				// every topic sharing the CONNECTED prefix, including CONNECTING, DISCONNECTED and
				// the firmware update topic.
				props.put("event.topics", topic.substring(0, topic.lastIndexOf('/')+1) + "*");
				props.put("event.filter", filter);
				props.put(PeripheralAdminImpl.EVENT_HANDLER_PRIORITY_NAME, priority);
				try {
					// A failed registration is only logged; reg stays null, which makes unreg a
					// no-op, but the listener is still attached to the peripheral.
					this.reg = securityUtil.registerService(EventHandler.class.getName(), this, props, Activator.getContext());
				} catch (Exception e) {
					Activator.logError("Failed to register OSGiDriverListener service", e);
				}
				//Register listener with peripheral
				this.periph.setDriverListener(this);
				if (key != null) {
					Activator.logInfo("Added OSGi driver listener: "	+ key + "=" + value + ", pid=" + pid);
				} else {
					Activator.logInfo("Added OSGi driver listener: service.pid=" + pid);
				}
			}
			
			/**
			 * Code -1 means offline without an error. For example, ONLINE with code 1104 becomes
			 * OFFLINE with error 1104 and posts; a second call with 1104 while OFFLINE posts
			 * nothing; REMOVED and NOT_ASSOCIATED peripherals are never changed.
			 */
			private void setOffline(int code, String message) {
				if (periph == null) return;
				int status = periph.getStatus();
				PeripheralError err = periph.getError();
				if (err != null || code != -1 || status != Peripheral.STATUS_OFFLINE) {
					if (status != Peripheral.STATUS_REMOVED
							&& status != Peripheral.STATUS_NOT_ASSOCIATED
							&& (err == null 
									|| err.getCode() != code 
									|| status != Peripheral.STATUS_OFFLINE)) {
						periph.setStatus(Peripheral.STATUS_OFFLINE);
						periph.setError(code != -1 	? new PeripheralErrorImpl(
								code, message)	: null);
						postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
					}
				}
			}
			
			/**
			 * Goes online only while the descriptor's driver reports STATUS_STARTED and only when
			 * not already ONLINE, so repeated CONNECTED events post one event.
			 */
			private void setOnline() {
				if (periph == null) return;
				if (periph.getDescriptor().getDriverInfo().getStatus() == DriverInfo.STATUS_STARTED
						&& periph.getStatus() != Peripheral.STATUS_ONLINE) {
					periph.setStatus(Peripheral.STATUS_ONLINE);
					periph.setError(null);
					postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
				}
			}
			
			/**
			 * A firmware update is entered only from OFFLINE, ONLINE or PENDING; any other status
			 * ignores the event.
			 */
			private void setFirmwareUpdate() {
				if (periph == null) return;
				int status = periph.getStatus();
				if (status == Peripheral.STATUS_OFFLINE 
							|| status == Peripheral.STATUS_ONLINE		
							|| status == Peripheral.STATUS_PENDING) {
					periph.setStatus(Peripheral.STATUS_FMW_UPDATING);
					periph.setError(null);
					postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
				}
			}
			
			private void setConnecting() {
				if (periph == null) return;
				if (periph.getStatus() != Peripheral.STATUS_CONNECTING) {
					periph.setStatus(Peripheral.STATUS_CONNECTING);
					periph.setError(null);
					postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
				}
			}
			
			/**
			 * The property copy is built only for the log line; it does not influence which branch
			 * runs.
			 */
			public void handleEvent(Event event) {
				// log event for info:
				Map props = new HashMap();
				String[] names = event.getPropertyNames();
				if (names != null) {
					int len = names.length;
					for (int i = 0; i < len; i++) {
						props.put(names[i], event.getProperty(names[i]));
					}
				}
				Activator.logInfo("[OSGiDriverListener] handled driver event: " 
								+ event + " ,\n       Event properties: " + props);

				if (event.getTopic().equals("com/zalnoren/util/driver/EventConstants/CONNECTING")) {
					setConnecting();
				} else if (event.getTopic().equals("com/zalnoren/util/driver/EventConstants/CONNECTED")) {
					// The controller.id carried by CONNECTED becomes the persistent ID, which
					// getPeripherals exposes as controller.id and assocSetConfig stores in
					// association lists.
					String controllerId = (String) event
							.getProperty("controller.id");
					if (controllerId != null) {
						periph.setPersistentID(controllerId);
					}
					setOnline();
				} else if (event.getTopic().equals("com/zalnoren/util/driver/EventConstants/DISCONNECTED")) {
					String message = (String) event.getProperty("disconnected.message");
					Integer code = (Integer) event.getProperty("disconnected.code");
					// Default error code for a disconnect whose code is absent or not one of the
					// codes handled below; -1 sends the peripheral offline without an error.
					int periphErrCode = 1104;
					if (code != null) {
						// A configuration update for a peripheral that has no configured PID goes
						// offline silently; with a configured PID the chain below runs, and a code
						// not matched there keeps 1104.
						if (code.equals(EventConstants.CONFIGURATION_UPDATED)
								&& periph.getConfiguredPID() == null) {
							periphErrCode = -1;
						} else {
							if (code.equals(EventConstants.WRONG_CREDENTIALS)) {
								periphErrCode = 1105;
							} else if (code.equals(EventConstants.SESSION_EXPIRED)) {
								periphErrCode = 1106;
							} else if (code.equals(EventConstants.NOT_ACTIVE)) {
								periphErrCode = -1;
							} else if (code.equals(EventConstants.CONFIGURATION_DELETED)) {
								periphErrCode = 1107;
								Activator.logInfo("CONFIGURATION_DELETED driver event: Periph: "
															+ periph.getUID());
								String cfgPID = periph.getConfiguredPID();
								if (cfgPID != null && cmSvc != null) {
									try {
										Configuration[] configs = listConfigurationsSecure(
												"(service.pid=" + cfgPID + ")");
										if (configs != null) {
											Activator.logWarning("CONFIGURATION_DELETED driver event "
												+ "passed BUT configuration EXISTS!", null);
										} else {
											Activator.logInfo(
												"CONFIGURATION_DELETED driver event: True: "
												+ "setConfigurePID to NULL");
											// Goes offline before the PID is cleared; the later
											// setOffline call with the same code then finds
											// OFFLINE with that code and posts nothing more.
											setOffline(periphErrCode, message);
											periph.setConfiguredPID(null);
										}
									} catch (Exception e) {
										Activator.logError("[PeriphAdmin][Error] ", e);
									}
								} else if (cfgPID == null) {
									Activator.logWarning(
											"CONFIGURATION_DELETED driver event: ConfiguredPID "
											+ "is already NULL!", null);
								}
							} else if (code.equals(EventConstants.DEPENDENCY_MISSING)) {
								periphErrCode = 1109;
							} else if (code.equals(EventConstants.NOT_CONFIGURED)) {
								periphErrCode = 1110;
							} else if (code.equals(EventConstants.MISSING_SECURITY_KEYS)) {
								periphErrCode = 1111;
							}
						} // cfg updated
					} // code != null
					setOffline(periphErrCode, message);
				} else if (event.getTopic().equals("com/zalnoren/util/driver/EventConstants/UDPATING_FIRMWARE")) {
					setFirmwareUpdate();
				}
			}

			/**
			 * Also detaches the listener from the peripheral and drops the reference, so a second
			 * call, or a call after a failed registration, does nothing.
			 */
			void unreg() {
				if (reg != null) {
					try {
						reg.unregister();
					} catch (IllegalStateException ise) {
						Activator.logWarning("Trying to unregister OSGiDriverListener for: " 
								+ periph.getUID() + " - Listener Not Registered.", null);
					}
					reg = null;
					if (periph != null) {
						periph.setDriverListener(null);
						periph = null;
					}
				}
			}
		}
		
		/**
		 * Waits for a configuration that did not exist when writeOSGiDriverConfiguration ran, then
		 * writes the driver configuration; that write unregisters this listener through its event
		 * branch.
		 */
		class PeripheralConfigListener implements ConfigurationListener
		{
			private PeripheralImpl periph;
			private ServiceRegistration sReg;
			private final String configID;
			private final boolean isPid;
			
			PeripheralConfigListener(PeripheralImpl periph, String configID, 
																								boolean isPID) {
				this.periph = periph;
				//Register listener with peripheral
				this.periph.setConfigListener(this);
				this.isPid = isPID; // outside of try-catch!
				this.configID = configID;	// outside of try-catch! 
				// Registered without properties, so Configuration Admin delivers every
				// configuration event and configurationEvent must filter them itself.
				try {
					this.sReg = securityUtil.registerService((ConfigurationListener.class).getName(), 
											this, null, Activator.getContext());
				} catch (Exception e) {
					Activator.logError("Failed to register ConfigurationListener service", e);
				}
			}
			
			public void configurationEvent(ConfigurationEvent event) {
				// compare against the PID or the factory PID of the changed configuration
				if (!configID.equals(isPid ? event.getPid() : event.getFactoryPid())) {
					return;
				}
				Activator.logInfo("Invoke setOSGiDriverConfiguration on configurationEvent! "
									+ "Periph: " + periph.getUID() + " PID: " + configID);
				// Runs under configLock and, since an event is passed, writes even if the
				// peripheral already has a configured PID.
				setOSGiDriverConfiguration(periph, event);
			}
			
			/**
			 * Guarded by sReg so that repeated calls do nothing; the peripheral reference is
			 * dropped after detaching.
			 */
			void unreg() {
				if (sReg != null) {
					try {
						sReg.unregister();
						Activator.logInfo("Unregistered ConfigListener. Periph: " 
										+ periph.getUID() + " PID: " + configID);
					} catch (IllegalStateException ise) {	 // Too late to unregister
						Activator.logWarning("Trying to unregister ConfigListener for: " 
								+ periph.getUID() + " - Listener Not Registered.", null);
					}
					sReg = null;
					periph.setConfigListener(null);
					periph = null;
				}
			}
		}
    
    /**
     * Handle given to device observers; the bundle id it carries is stamped on each added
     * peripheral, which lets removeAllPeripherals drop them and makes the public removePeripheral
     * refuse them.
     */
    class PeripheralAdminSpiImpl implements PeripheralAdminSpi 
    {
        private final Long bundleId;
        
        PeripheralAdminSpiImpl(Long bundleId) {
            this.bundleId = bundleId;
        }
        
        /**
         * Interface 1024 is used when the properties carry no peripheral.interface; the observer's
         * peripherals are always added as new, never merged.
         */
        public synchronized void addPeripheral(String nativeID, Map properties,
                Object peer) 
        {
            Integer perInterface = (Integer) 
            							properties.get("peripheral.interface");
            int i = perInterface != null ? perInterface.intValue() : 1024;  
            add(nativeID, properties, peer, i, bundleId, false, null);
        }
        
        public synchronized void addPeripheral(String nativeID, Map properties,
        									Object peer, boolean modify, List matchingCriteria) {
        	Integer perInterface = (Integer) properties
        										.get("peripheral.interface");
        	int intFace = perInterface != null ? perInterface
        																	.intValue() : 1024;
        	// Builds an LDAP filter from the matching keys, for example keys a and b with values 1
        	// and 2 give "(&(a=1)(b=2))", a single key gives "(a=1)", and an empty list gives "",
        	// which add treats as no merge target.
        	StringBuffer filter = new StringBuffer();
					for (int i = 0; i < matchingCriteria.size(); i++) {
						String matchingKey = (String) matchingCriteria.get(i);
						String matchingVal = (String) properties.get(matchingKey);
						filter.append("(" + matchingKey + "=" + matchingVal + ")");
					}
					if (matchingCriteria.size() > 1) {
						filter.insert(0, "(&").append(")");
					}
        	add(nativeID, properties, peer, intFace, bundleId, modify, filter.toString());
        }
        
        /**
         * Takes the matching filter as given; add parses it through getPeripherals, so a filter
         * with bad syntax finds nothing and a new peripheral is created.
         */
        public synchronized void addPeripheral(String nativeID, Map properties,
				Object peer, boolean modify, String matchingCriteria) {
					Integer perInterface = (Integer) properties
								.get("peripheral.interface");
					int intFace = perInterface != null ? perInterface.intValue()
								: 1024;
					add(nativeID, properties, peer, intFace, bundleId, modify,
								matchingCriteria);
		}

   
        /**
         * Throws IllegalArgumentException when no peripheral has this UID.
         */
        public synchronized void removePeripheral(String uid) {
            remove(uid);
        }
        
        public void driverProgressEvent(String descrUID, int operation, int value){
          // Operation 0 is logged as install, 1 as uninstall and any other value as update; the
          // value itself is forwarded unchanged in the progress event.
          Activator.debug("DescrID:" + descrUID 
          		+ ": Operation:" + (operation == 0 
          										? "INSTALL" 
          										: operation == 1 
          															? "UNINSTALL" : "UPDATE")
          		+ ": Progress: "+ value + "%",	null);
        	postDriverProgressEvent(descrUID, operation, value);
        }
        
        public PeripheralDescriptor[] findDescriptors(Map properties) {
        	 return PeripheralAdminImpl.this.findDescriptors(properties);
      	}
      	
      	public PeripheralDescriptor[] findDescriptors(String appId) {
      		 return PeripheralAdminImpl.this.findDescriptors(appId);
      	}
      	
      	/**
      	 * Maps a status reported by the installer onto the descriptor's driver info and its
      	 * peripherals; an unknown descriptor UID is ignored.
      	 */
      	public void driverStatusEvent(String descriptorUID, int setStatus){
      		final PeripheralDescriptor descr = getDescriptor(descriptorUID);
      		if (descr != null) {
      			DriverInfo driverInfo = descr.getDriverInfo();
      			switch (setStatus) {
      			case DriverInfo.STATUS_NOT_INITIALIZED:
      				// The status is stored without an event; setDriverError then posts one with
      				// STATUS_INSTALLED only if the explicit error code changes, and peripherals go
      				// offline with 1022.
      				setDriverStatusQuiet(driverInfo, setStatus);
      				setDriverError(driverInfo, DriverInfo.STATUS_INSTALLED, 1022, "Driver is stopped.");
      				resetAndDeleteConfigs(descr); 
      				setPeripheralStatus(descr, Peripheral.STATUS_OFFLINE, new PeripheralErrorImpl(1022));
      				break;
      			case DriverInfo.STATUS_NOT_INSTALLED:
      				// While a peripheral still uses this descriptor, or one sharing a driver
      				// element, uninstalling is reported as an error; otherwise control falls
      				// through to the STATUS_INSTALLED case.
      				if (checkDecriptorUsage(descr)) { // Still in use
      					setDriverStatusQuiet(driverInfo, setStatus);
      					setDriverError(driverInfo, setStatus, 1013, "Driver Uninstalled.");
      					setPeripheralStatus(descr, Peripheral.STATUS_OFFLINE, new PeripheralErrorImpl(1013));
      					break;
      				} // not in use: handled like STATUS_INSTALLED
      			case DriverInfo.STATUS_INSTALLED:
      				resetDriverError(driverInfo);
      				setDriverStatus(driverInfo, setStatus); 
      				break;
      			case DriverInfo.STATUS_STARTED: {
      				// Records STATUS_NOT_INITIALIZED and posts a driver event, then moves every
      				// enabled peripheral to PENDING and writes its configuration under configLock;
      				// peripherals that already have a configured PID are skipped by both calls.
      				PeripheralAdminImpl.this.setDriverStatus(descr.getDriverInfo(), DriverInfo.STATUS_NOT_INITIALIZED);
      				Peripheral[] pers = getPeripheralsForDescriptor(descriptorUID);
      				if (pers != null) {
      					synchronized (configLock) {
      						for (int i = 0; i < pers.length; i++) {
      								if (pers[i].getStatus() != Peripheral.STATUS_DISABLED) {
	      								PeripheralAdminImpl.this.setPeripheralStatus(pers[i], 
	      								Peripheral.STATUS_PENDING, null, true);
	      								PeripheralAdminImpl.this.setOSGiDriverConfiguration(
	      									(PeripheralImpl) pers[i]);
      								}
      						} //for
      					} //sync
      				} //if
      				break;
      			}
      			case DriverInfo.STATUS_UPDATING:
      			case DriverInfo.STATUS_UNINSTALLING:
      				// Configurations are reset or deleted only for update and uninstall, then
      				// these cases share the steps below.
      				resetAndDeleteConfigs(descr);
      			case DriverInfo.STATUS_INSTALLING:
      			case DriverInfo.STATUS_STARTING:
      			case DriverInfo.STATUS_STOPPING:
      				// Any queued operation for this descriptor is dropped, since the installer is
      				// already working on it.
      				if (driverOpScheduler != null) {
      					driverOpScheduler.removePending(descr);
      				}
      				// During an uninstall peripherals keep their status; in the other cases those
      				// without a configured PID move to PENDING.
      				if (setStatus != DriverInfo.STATUS_UNINSTALLING) {
	      				Peripheral[] pers = getPeripheralsForDescriptor(descriptorUID);
	      				if (pers != null) {
	      					for (int i = 0; i < pers.length; i++) {
	      							setPeripheralStatus(pers[i], Peripheral.STATUS_PENDING, null, true);
	      					}
	      				}
      				}
      				setDriverStatus(driverInfo, setStatus); 
      				break;
      			default:
      				break;
      			} //switch
      			Activator.debug("driverStatusEvent: Status of " + descriptorUID + 
      								" drivrer set to " + setStatus, null);
      		} //if descr
      	}
      	
      	/**
      	 * The inner handleInstallerError always rethrows, so this warning is logged on every call.
      	 */
      	public void handleInstallerError(String descriptorUID, DriverException dex) {
      		try {
      			PeripheralAdminImpl.this.handleInstallerError(getDescriptor(descriptorUID), dex);
      		} catch (DriverException e) {
          	Activator.logWarning("Installer Operation Failed! Msg: " 
      								+ dex.getMessage(), null);
      		}
      	}
      	
      	public String findPeripheralWithMAC(String macAddress) {
      		return PeripheralAdminImpl.this.findPeripheralWithMAC(macAddress); 
      	}
    }

    /**
     * Builds a dictionary per peripheral in this order: base properties, specific properties,
     * fixed keys, descriptor properties, status; a later put replaces an earlier one with the same
     * key. A null or blank filter returns every peripheral.
     */
    public Peripheral[] getPeripherals(String filter) {
    	if(filter != null && !"".equals(filter.trim())) {
    		/*parse*/
    		Filter f = null;
    		try {
    			// Throws InvalidSyntaxException
          f = Activator.getContext().createFilter(filter); 
        } catch (InvalidSyntaxException e) {
        	// A filter with bad syntax is logged and gives null, the same result as no match.
        	Activator.logError("Error getting peripherals with filter", e);
        	return null;
        }	
    		ArrayList retList = new ArrayList();
    		synchronized (peripheralList) {
	    		Iterator it = peripheralList.iterator();
	    		while (it.hasNext()) {
	    			Peripheral nextPer = (Peripheral) it.next();   			
	    			final Hashtable dict = new Hashtable();
	    			Map props = nextPer.getProperties();
	    			if(props != null) {
	    				Iterator itp = props.entrySet().iterator();
		    			while(itp.hasNext()) {
		    				Map.Entry entry = (Map.Entry)itp.next();
		    				Object k = entry.getKey();
		    				Object v = entry.getValue();
		    				if(v != null) {
		    					dict.put(k, v);
		    				}
		    			}
	    			}
	    			
	    			props = nextPer.getSpecificProperties();
	    			if(props != null) {
	    				Iterator itp = props.entrySet().iterator();
		    			while(itp.hasNext()) {
		    				Map.Entry entry = (Map.Entry)itp.next();
		    				Object k = entry.getKey();
		    				Object v = entry.getValue();
		    				if(v != null) {
		    					dict.put(k, v);
		    				}
		    			}
	    			}
	    			dict.put("peripheral.uid", nextPer.getUID());
	    			dict.put("peripheral.interface", new Integer(nextPer.getInterface()));
	    			
	    			String strProp = nextPer.getName();
	    			if(strProp != null) {
	    				dict.put("peripheral.name", strProp);
	    			}
	    			strProp = nextPer.getType();
	    			if(strProp != null) {
	    				dict.put("peripheral.type", strProp);
	    			}
	    			strProp = nextPer.getModel();
	    			if(strProp != null) {
	    				dict.put("peripheral.model", strProp);
	    			}
	    			strProp = nextPer.getVendor();
	    			if(strProp != null) {
	    				dict.put("peripheral.vendor", strProp);
	    			}
	    			strProp = nextPer.getVersion();
	    			if(strProp != null) {
	    				dict.put("peripheral.version", strProp);
	    			}
	    			strProp = nextPer.getPersistentID();
	    			if(strProp != null) {
	    				dict.put("controller.id", strProp);
	    			}
	    			PeripheralDescriptor descr = nextPer.getDescriptor();
	    			if(descr != null) {
	    				dict.put("peripheral.descriptor.uid", descr.getUID());
	    				Map genProps = descr.getProperties();
	    				if(genProps != null && !genProps.isEmpty()) {
	    					dict.putAll(genProps);
	    				}
	    			}
	    			Integer intProp = new Integer(nextPer.getStatus());
	    			dict.put(PERIPHERAL_STATUS, intProp);
	    			if(f.match(dict)) {
	    				retList.add(nextPer);
	    			}
	    		}
    		}
    		// Returns null rather than an empty array when nothing matches.
    		return retList.isEmpty() ? null : 
    					(Peripheral[]) retList.toArray(new Peripheral[retList.size()]);
    	}
   		Peripheral[] peripherals; 
   		synchronized (peripheralList) {
	  			peripherals = peripheralList.isEmpty() ? null : (Peripheral[]) 
	  											peripheralList.toArray(new Peripheral[peripheralList.size()]);
   		}
   		return peripherals;
    }

    /**
     * Returns the UID of the first peripheral in list order whose peripheral.MAC equals the
     * trimmed address, or null.
     */
    public String findPeripheralWithMAC(String macAddress) {
    		if (macAddress != null) {
    			String filterMAC = "(peripheral.MAC=" + macAddress.trim() + ")";
	    		Peripheral[] macPeripherals = getPeripherals(filterMAC);
	    		if (macPeripherals != null && macPeripherals.length > 0) {
	    			return macPeripherals[0].getUID();	// first match
	    		}
    		}
    		return null;
    } 
    public Peripheral getPeripheral(String uid) {
    	synchronized (peripheralList) {
	        if (uid != null) {
	            Iterator it = peripheralList.iterator();
	            while (it.hasNext()) {
	          	Peripheral peripheral = (Peripheral) it.next();
	          	if (uid.equals(peripheral.getUID())) {
	          	    return peripheral;
	          	}
	              }
	        }
	        return null;
        }
    }

    /**
     * Validates the descriptor, stores a PeripheralDescriptorImpl copy, then binds every
     * unassociated peripheral whose properties match and starts installation for them once the
     * list lock is released.
     */
    public synchronized boolean addDescriptor(final PeripheralDescriptor descriptor)
            throws IllegalArgumentException 
    {
    	final DriverInfo driverInfo = descriptor.getDriverInfo();
        String uid = descriptor.getUID();
        if (uid == null) {
            throw new IllegalArgumentException(
                    "Cannot add descriptor with UID : null");
        }
        // The method is synchronized on this, so two concurrent addDescriptor calls cannot both
        // pass the duplicate check.
        if (getDescriptor(uid) != null) {
            throw new IllegalArgumentException(
                    "Descriptor with given UID already exists: " + uid);
        }
        if (!(descriptor instanceof DefaultPeripheralDescriptor)) {
            throw new IllegalArgumentException(
                    "Descriptor must be an instance of DefaultPeripheralDescriptor!");
        }
        if (driverInfo != null && !(driverInfo instanceof DefaultDriverInfo)) {
            throw new IllegalArgumentException(
                    "Descriptor.DriveInfo must be an instance of DefaultDriverInfo!");
        }
        
        final PeripheralDescriptor descriptorClone = new PeripheralDescriptorImpl(
                (DefaultPeripheralDescriptor) descriptor, this);
        // Existing configurations of the driver are reset or deleted before any peripheral is
        // bound; since none references the new copy yet, checkConfigUsage protects only
        // configurations used by other descriptors' peripherals.
        resetAndDeleteConfigs(descriptorClone);
        // real add
        boolean ret;
        synchronized (descriptorList) {
            ret = descriptorList.add(descriptorClone);
        }
        Activator.debug("Adding descriptor: " + descriptor.getUID(), null);
        boolean forceDriverInstall = false;
        Peripheral peripheral = null;
        //List of peripheral
        List matchList = new ArrayList();
        synchronized (peripheralList) {
        	Iterator it = peripheralList.iterator();
          while (it.hasNext()) {
        	    peripheral = (Peripheral) (it.next());
        	    if (peripheral.getDescriptor() == null) {
	              Map matchProps = descriptorClone.getMatchProperties();
                    // Only peripherals without a descriptor are considered, so a peripheral
                    // already bound to another descriptor is never taken over.
                    if (matchProperties(matchProps,peripheral.getProperties())) {            
	                  	peripheral.setDescriptor(descriptorClone);
	                  	//Checking if SpecificInfoProvider isn't null
	                  	if (specInfoSvc != null) {
	                  		Map sprops = specInfoSvc.getSpecificProperties(peripheral);
	                  		Activator.debug("Spec props got from SpecificnfoSvc: "+sprops, null);
	                  		((PeripheralImpl)peripheral).setSpecificProperties(sprops);
	                  	}
	                  	matchList.add(peripheral);
	            
	                  	int pStatus = peripheral.getStatus();					
	                  	// A disabled peripheral keeps its status and only announces its new
	                  	// descriptor; a peripheral with a stored disabled record is disabled
	                  	// through its own setEnabled.
	                  	if (pStatus == Peripheral.STATUS_DISABLED) {			
	                  		postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", peripheral);
	                  	} else if ((hasRecordDisabled(DISABLED_PERIPHERALS, peripheral, null))
	                  			|| (hasRecordDisabled(DISABLED_DESCRIPTORS, null, descriptorClone.getUID()))) {
	                  		peripheral.setEnabled(false);
	                  	} else {
                  			((PeripheralImpl) peripheral).setStatus(Peripheral.STATUS_PENDING);
                  			((PeripheralImpl) peripheral).setError(null);
                  			postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", peripheral);
                  			postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
	                  	}
	                  	Activator.debug("Descriptor set to peripheral UID:" 
										+ peripheral.getUID(), null);
	                  	forceDriverInstall = true;
                    }
        	    }
          	}
        }
        Activator.logInfo("Descriptor Added UID:" + descriptor.getUID());
        if (forceDriverInstall) {
            // Disabled peripherals in matchList are skipped inside forceInstallAndConfiguration.
            forceInstallAndConfiguration(matchList);
        }
        // Lets observers whose REQUIRE_RELAUNCH value occurs in the new UID report their devices
        // again through a fresh SPI.
        relaunchObservers(descriptorClone.getUID());
        return ret;
    }
    

    /**
     * Throws when the UID is unknown; otherwise cancels pending driver operations, resets
     * configurations, detaches peripherals and finally queues the driver's uninstall.
     */
    public boolean removeDescriptor(String uid)
            throws IllegalArgumentException 
    {
    	boolean ret;
        PeripheralDescriptor pdToRemove = getDescriptor(uid, false);
        Activator.debug("Removing descriptor: " + uid, null);
        synchronized (descriptorList) {
            ret = pdToRemove != null && descriptorList.remove(pdToRemove);
        }
        // Pending operations are dropped before the uninstall is queued by
        // scheduleDriverUninstall.
        if (ret && driverOpScheduler != null) {
        	driverOpScheduler.removePending(pdToRemove);
        }
        if (!ret) {
            throw new IllegalArgumentException(
                    "No peripheral descriptor found with specified UID: " + uid);
        }
        
        resetAndDeleteConfigs(pdToRemove);
        // Clear peripheral associations
        synchronized (peripheralList) {
		        Iterator it = peripheralList.iterator();
		        while (it.hasNext()) {
		            PeripheralImpl peripheralImpl = (PeripheralImpl)it.next();
		            if (peripheralImpl.getDescriptor() != null
									&& uid.equals(peripheralImpl.getDescriptor().getUID())) {
		                Activator.debug("Remove peripheral association: " 
										+ peripheralImpl.getUID(), null);
		                peripheralImpl.setDescriptor(null);
		                // Disabled peripherals stay disabled and get only DESCRIPTOR_UPDATED; the
		                // rest become NOT_ASSOCIATED and get both events.
		                if (peripheralImpl.getStatus() == Peripheral.STATUS_DISABLED) {
		                    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", 
		                    		peripheralImpl);
		                } else {
			                peripheralImpl.setStatus(Peripheral.STATUS_NOT_ASSOCIATED);
			                peripheralImpl.setError(null);
		                    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", 
		                    				peripheralImpl);
		                    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", 
		                    				peripheralImpl);
		                }
		            }
		        }
        }
        Activator.logInfo("Descriptor Removed UID:" + pdToRemove.getUID());
        scheduleDriverUninstall(pdToRemove);
        return ret;
    }

    /**
     * Returns an empty array, not null, when no descriptors exist.
     */
    public PeripheralDescriptor[] getDescriptors() {
    		PeripheralDescriptor[] descriptors; 
    		synchronized (descriptorList) {
    			descriptors = (PeripheralDescriptor[]) descriptorList
    										.toArray(new PeripheralDescriptor[descriptorList.size()]);
    		}
        return descriptors;
    }

    /**
     * Detaches every peripheral first, then clears descriptors and queued operations, and adds the
     * new set one by one; an exception from addDescriptor stops the loop with the remaining
     * descriptors not added.
     */
    public void setDescriptors(PeripheralDescriptor[] descriptors) {
    		synchronized (peripheralList) {
    			Iterator it = peripheralList.iterator();
    			while (it.hasNext()) {
    				PeripheralImpl peripheral = (PeripheralImpl) it.next();
    				peripheral.setDescriptor(null);
    				peripheral.setConfiguredPID(null);
    				int pStatus = peripheral.getStatus();
    				if (pStatus != Peripheral.STATUS_DISABLED) {
    					peripheral.setStatus(Peripheral.STATUS_NOT_ASSOCIATED);
    					peripheral.setError(null);
    					// Peripherals that were already NOT_ASSOCIATED get no event.
    					if (pStatus != Peripheral.STATUS_NOT_ASSOCIATED) {
    						postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
    					}
    				}
    			}
    		}
        synchronized (descriptorList) {
            descriptorList.clear();
        }
        if (driverOpScheduler != null) {
            driverOpScheduler.removeAll();
        }
        if (descriptors != null) {
        		// Configurations of all incoming descriptors are reset before any is added, not
        		// just per descriptor inside addDescriptor.
        		resetAndDeleteConfigs(descriptors);
        		Activator.logInfo("Delete created CONFIGS called on SET descriptors.");
            for (int i = 0; i < descriptors.length; i++) {
                addDescriptor(descriptors[i]);
            }
            // Queues uninstall for every descriptor that no peripheral matched.
            scheduleDriversUninstall();
        }
    }
    
    /**
     * First descriptor in list order whose match properties fit, or null.
     */
    private PeripheralDescriptor findDescriptor(Map properties) {
    		PeripheralDescriptor[] pds = findDescriptors(properties);
        return pds != null ? pds[0] : null;
    }

    private PeripheralDescriptor[] findDescriptors(Map properties) {
    		// The emptiness check runs outside the lock; iteration itself is synchronized.
    		if (properties != null && !descriptorList.isEmpty()) {
    			List returnList = new ArrayList();
    			synchronized (descriptorList) {
    				Iterator it = descriptorList.iterator();
    				while (it.hasNext()) {
    					PeripheralDescriptor descriptor = (PeripheralDescriptor) it .next();
    					if (matchProperties(descriptor.getMatchProperties(), properties)) {
    						returnList.add(descriptor);
    					}
    				}
    			}
    			return returnList.isEmpty() ? null :
    						(PeripheralDescriptor[]) returnList.toArray(
    												new PeripheralDescriptor[returnList.size()]);
    		} else {
    			return null;
    		}
    }
    
    /**
     * Selects descriptors whose driver lists an element with this UID; each descriptor is added at
     * most once because of the break.
     */
    private PeripheralDescriptor[] findDescriptors(String appID) {
    		if (appID != null && !descriptorList.isEmpty()) {
    			List returnList = new ArrayList();
    			synchronized (descriptorList) {
	    			Iterator it = descriptorList.iterator();
	        	while (it.hasNext()) {
	      				PeripheralDescriptor descriptor = (PeripheralDescriptor) it
	      								.next();
	      				if (descriptor != null) {
			      				DriverInfo di = descriptor.getDriverInfo();
			      				if (di != null) {
			      					DriverElementInfo[] dels = di.getDriverElementsInfo();
			      					if (dels != null) {
			      						for (int i=0; i<dels.length; i++) {
			      							if (appID.equals(dels[i].getUID())) {
			      								returnList.add(descriptor);
			      								break;
			      							}
			      									
			      						}
			      					}
			      				}
			      			}
	      			}
    			}
      		return returnList.isEmpty() ? null :
      						(PeripheralDescriptor[]) returnList.toArray(
      												new PeripheralDescriptor[returnList.size()]);
      	} else {
      		return null;
      	}
    }
    
    /**
     * An empty match map matches only a peripheral with no properties. A List value must be
     * matched element by element, any other value by wildcardMatch on its string form; a key
     * missing from the peripheral fails unless its match value is null too.
     */
    private boolean matchProperties(Map matchProperties, Map periphProperties) {
    		if ( matchProperties .isEmpty()) {
    			Activator.debug("matchProperties list empty", null);
	        return periphProperties.isEmpty();
	    }
	
	    boolean retValue = true;
	    Iterator it = matchProperties.keySet().iterator();
	    while (it.hasNext() && retValue) {
	        String key = (String) it.next();
	        Object mVal = matchProperties.get(key);
	        Object pVal = periphProperties.get(key);
	        if (mVal instanceof List) {
	            retValue &= matchProperties((List) mVal, (List) pVal);
	        } else {
	        		String pValString = pVal == null ? null : pVal.toString();
	        		String mValString = mVal == null ? null : mVal.toString();
	        		retValue &= wildcardMatch(pValString, mValString);
	        }
	    }
	    return retValue;
    }

		/**
		 * Supports only a leading and/or trailing asterisk: "cam*" matches "camera", "*01" matches
		 * "x01", "*am*" matches "camera", "*" matches anything non-null, and "a*b" is compared
		 * literally. A null pattern matches only null input.
		 */
		private static boolean wildcardMatch(String input, String pattern) {
			if (pattern == null) {
				return input == null;
			}
			if (input == null) {
				return false;
			}
			int asterisk = 0;
			if (pattern.startsWith("*")) {
				asterisk++;
				pattern = pattern.substring(1);
			}
			if (pattern.endsWith("*")) {
				asterisk += 2;
				pattern = pattern.substring(0, pattern.length() - 1);
			}
			switch (asterisk) {
				case 1:
					return input.endsWith(pattern);
				case 2:
					return input.startsWith(pattern);
				case 3:
					return input.indexOf(pattern) > -1;
				default:
					return input.equals(pattern);
			}
		}

    /**
     * Every match map must be matched by at least one map in the peripheral's list; a null
     * peripheral list fails and an empty match list passes.
     */
    private boolean matchProperties(List matchPropertiesList,
            List periphPropertiesList)
    {
    		boolean retValue = periphPropertiesList != null;
	    Iterator mItr = matchPropertiesList.iterator();
	    while (mItr.hasNext() && retValue) {
        	Map matchProps = (Map) mItr.next();
        	boolean found = false;
        	Iterator pItr = periphPropertiesList.iterator();
        	while (pItr.hasNext() && (!found)) {
        		Map periphProps = (Map) pItr.next();
        		found |= matchProperties(matchProps, periphProps);
        	}
        	retValue &= found;
	    }
	    return retValue;
    }

    public PeripheralDescriptor getDescriptor(String uid) {
        return getDescriptor(uid, false);
    }

    /**
     * Returns the stored instance, or a new PeripheralDescriptorImpl wrapping it when clone is
     * true; the public getDescriptor never clones.
     */
    private PeripheralDescriptor getDescriptor(String uid, boolean clone) 
    {
    	synchronized (descriptorList) {
	        if (uid != null) {
	            Iterator it = descriptorList.iterator();
	            while (it.hasNext()) {
	          	PeripheralDescriptor descriptor = (PeripheralDescriptor) it.next();
	          	if (uid.equals(descriptor.getUID())) {
	          	    if(clone) {
	          		descriptor = new PeripheralDescriptorImpl(
	          			(DefaultPeripheralDescriptor) descriptor, this);
	          	    }
	          	    return descriptor;
	          	}
	              }
	        }
        }
        return null;
    }
    
    /**
     * Returns null, not an empty array, for a null UID or no matching peripherals.
     */
    public Peripheral[] getPeripheralsForDescriptor(String descriptorUID) {
        if (descriptorUID == null)
            return null;
        List returnList = new ArrayList();
        synchronized (peripheralList) {
	        Iterator it = peripheralList.iterator();
	        while (it.hasNext()) {
	          	Peripheral peripheral = (Peripheral) it.next();
	          	PeripheralDescriptor pd = peripheral.getDescriptor();
	          	if (pd != null 
	          				&& descriptorUID.equals(pd.getUID())) {
	          		returnList.add(peripheral);
	          	}
	        }
        }
        return returnList.isEmpty() ? null : 
        			(Peripheral[]) returnList.toArray(new Peripheral[returnList.size()]);
    }
    
    /**
     * Service references are set by the activator and read without locking; several readers copy
     * the field to a local before the null check.
     */
    void setSpecificInfoSvc(SpecificInfoProvider specInfoSvc) {
    		this.specInfoSvc = specInfoSvc;
    }
    
    void setElementInfoSvc(ElementInfoProvider elementInfoSvc) {
    		this.elementInfoSvc = elementInfoSvc;
    }
    
    ElementInfoProvider getElementInfoSvc() {
    		return this.elementInfoSvc;
    }
    
    void setEventAdminSvc(EventAdmin eaSvc) {
    		this.eaSvc = eaSvc;
    }
    
    public void setPsSvc(PlatformState psSvc) {
    		this.psSvc = psSvc;
    }
    
    void setConfigAdminSvc(ConfigurationAdmin cmSvc) {
    		this.cmSvc = cmSvc;
    }
    
    void setMetatypeSvc(MetaTypeUtils mtSvc) {
    		this.mtSvc = mtSvc;
    }  
    
    public void setMdmSvc(MetaDataManager mdmSvc) {
    		this.mdmSvc = mdmSvc;
    }
    
    /**
     * A new installer cancels the running scheduler and starts it on a fresh thread named for it;
     * a failure to create the thread is silently ignored, and a null installer only cancels.
     */
    void setInstallerSvc(DriverInstaller installerSvc) {
    		this.installerSvc = installerSvc;
    		if (installerSvc != null) { // REGISTER
	    		Activator.debug("Installer available. Install drivers and set config.", null);
	    		if (driverOpScheduler != null) {
		        driverOpScheduler.cancel();
		        try {
			        ((Thread) PrivilegedRunner.doPrivileged(null, this, CREATE_THREAD, 
			        		driverOpScheduler, 
			        		"[PeriphAdmin:DriverOperationScheduler]", null, null)).start();
		        } catch(Exception e){ 
		        	// empty
	          }
	        }
    		} else if (driverOpScheduler != null) {
    			Activator.logInfo("Installer unregistered.");
          driverOpScheduler.cancel();		// UNREGISTER
    		}
    }
    
    DriverInstaller getInstallerSvc() {
    		return this.installerSvc;
    }

    /**
     * Computes the driver status from its elements: 4 with an error when element info is missing,
     * no versions come back, an element is absent or older than required; 1 when an element is not
     * started; 259 when the platform state is below 11 and an update exists; otherwise 3.
     */
    public int getStatus(DriverInfoImpl driverInfoImpl) {
    		if (elementInfoSvc == null) {
    			driverInfoImpl.setError(1006, "Element info service missing.", null);
    			return 4;
    		}
    		DriverElementInfo[] dei = driverInfoImpl.getDriverElementsInfo();
    		Map deiVerMap = elementInfoSvc.getDriverElementsVersions(dei);
    		if (deiVerMap == null) {
    			// Missing all elements => error
    			driverInfoImpl.setError(1020, "No driver elements.", null);
    			return 4;
    		}
    		// check versions else setError
    		boolean lowerVersion = false;
    		// For example required "1.2.0" against runtime "1.1.0" sets lowerVersion; a null
    		// required version with any runtime version fails matchVersions but is neither lower
    		// nor missing, so it passes.
    		for (int i=0; i<dei.length; i++) {
    			String required = dei[i].getRequiredVersion();
    			String runtime = (String) deiVerMap.get(dei[i].getUID());
    			if (!matchVersions(required, runtime)) {
    				if (required != null && runtime != null) {
    					lowerVersion = true;
    				} else if (runtime == null) {
    					driverInfoImpl.setError(1020, 
    							"Missing driver element: " + dei[i].getUID(), null);
    					return 4;
    				}
    			}
    		}
    		if (lowerVersion) {
    			driverInfoImpl.setError(1021, 
    						"Driver element with lower than required version.", null);
    			return 4;
    		}
    		// The version error is cleared before the start check, so a stopped element then
    		// leaves only error 1022.
    		driverInfoImpl.setError(null);
    		
    		// versions matched: check that all elements are started
    		for (int i=0; i<dei.length; i++) {
    			if (elementInfoSvc.isDriverElementStarted(dei[i]) != Boolean.TRUE) {
    				driverInfoImpl.setError(1022, "Driver stopped.", null);
    				return 1;
    			}
    		}
    		PlatformState lPsSvc = psSvc; 
        try {
        	// An exception from the update check, such as the DriverException thrown without an
        	// installer, counts as no update.
        	if ((lPsSvc != null)
        											&& (lPsSvc.getPlatformState() < 11)
        											&& isDriverUpdateAvailable(driverInfoImpl)) {
        		Activator.debug("Set STATUS_UPDATE_PENDING for driver " + 							
  							(null == driverInfoImpl.getPID() ?
  									driverInfoImpl.getFPID() : driverInfoImpl.getPID()), null);
        		return 259;
        	}
        } catch (Exception e) {
      	Activator.logInfo("Could not get if driver update is available. Assuming false.");
      }  
    	return 3;
    }
    
    /**
     * Returns null when no element info service is set.
     */
    public String getRuntimeVersion(DriverElementInfo driverElInfo) {
    		return elementInfoSvc != null 
    					?  elementInfoSvc.getDriverElementVersion(driverElInfo) : null;
    }
    
    /**
     * Nothing is posted when EventAdmin is absent. Descriptor properties are put after the
     * descriptor UID, so a descriptor property with the same key replaces it; posting runs through
     * dispatchPrivileged and any failure is swallowed.
     */
    private void postPeripheralEvent(String topic, Peripheral peripheral) {
    	final EventAdmin eventAdmin = eaSvc;
    	if (eventAdmin != null) {
    		final EventProperties eventProps = new EventProperties();
    		
    		eventProps.put("peripheral.interface", 
    				new Integer(peripheral.getInterface()));
    		
    		eventProps.put(PERIPHERAL_STATUS, new Integer(peripheral.getStatus()));
    		PeripheralError perr = peripheral.getError();
    		if (perr != null) {
    			eventProps.put("peripheral.error.code", 
    													new Integer(perr.getCode()));
    			String message = perr.getMessage();
    			if (message != null) {
    				eventProps.put("peripheral.error.message", 
    													message);
    			}
    		}
    		eventProps.put("peripheral.uid", peripheral.getUID());
				PeripheralDescriptor descriptor = peripheral.getDescriptor();
				if (descriptor != null) {
					eventProps.put("peripheral.descriptor.uid", 
												descriptor.getUID());
					Map genProps = descriptor.getProperties();
					if (genProps != null && !genProps.isEmpty()) {
						eventProps.putAll(genProps);
					}
				}
    		String val = peripheral.getName(); 
    		if (val != null) {
    	    eventProps.put("peripheral.name", val);
    		}
    		val = peripheral.getType(); 
    		if (val != null) {
    	    eventProps.put("peripheral.type", val);
    		}
    		val = peripheral.getModel(); 
    		if (val != null) {
    	    eventProps.put("peripheral.model", val);
    		}
    		val = peripheral.getVendor(); 
    		if (val != null) {
    	    eventProps.put("peripheral.vendor", val);
    		}	
    		val = peripheral.getVersion(); 
    		if (val != null) {
    	    eventProps.put("peripheral.version", val);
    		}
    		val = peripheral.getPersistentID(); 
    		if (val != null) {
    	    eventProps.put("controller.id", val);
    		}
	    	// Each event carries the posting time in milliseconds under "timestamp".
	    	eventProps.put("timestamp", 
	    							new Long(System.currentTimeMillis()));
	
        final Event event = new Event(topic, (Dictionary) eventProps);
        try {
						PrivilegedRunner.doPrivileged(null, this, POST_EVENT, 
							eventAdmin, event, null, null);
					} catch (Exception e) {
					}
    	}
    }
    
  /**
   * Progress events list every peripheral currently bound to the descriptor so listeners can map
   * progress to devices.
   */
  private void postDriverProgressEvent(String descriptorUID, int operation, int progress) {
  	final EventAdmin eventAdmin = eaSvc;
  	if (eventAdmin != null) {
  		EventProperties eventProps = new EventProperties();
  		eventProps.put("peripheral.descriptor.uid", descriptorUID);
  		eventProps.put("peripheral.driver.operation", new Integer(operation));
  		eventProps.put("peripheral.driver.operation.progress.value", new Integer(progress));
  		Peripheral[] pers = getPeripheralsForDescriptor(descriptorUID);
  		if (pers != null) {
  			String[] pUIDs = new String[pers.length];
  			for (int i = pers.length - 1; i >= 0; i--) {
  				pUIDs[i] = pers[i].getUID();
  			}
  			eventProps.put("peripherals.uids", pUIDs);
  		}
  		eventProps.put("timestamp", new Long(System.currentTimeMillis()));
      Event event = new Event("com/zalnoren/mbs/services/peripheral/DriverEvent/PROGRESS", (Dictionary) eventProps);
      try {
				PrivilegedRunner.doPrivileged(null, this, POST_EVENT, 
					eventAdmin, event, null, null);
				} catch (Exception e) {
			}
  	}
 }
  
	/**
	 * Requires a non-null descriptor with driver info; the driver's current error code and message
	 * are attached when set.
	 */
	private void postDriverStatusEvent(PeripheralDescriptor descriptor, int status) {
		final EventAdmin eventAdmin = eaSvc;
		if (eventAdmin != null) {
			EventProperties eventProps = new EventProperties();
			eventProps.put("peripheral.descriptor.uid", descriptor.getUID());
			DriverInfo di = descriptor.getDriverInfo();
			DriverError e = di.getError();
			if (e != null) {
				eventProps.put("peripheral.driver.error.code", new Integer(e.getCode()));
				String message = e.getMessage();
				if (message != null) {
					eventProps.put("peripheral.driver.error.message", message);
				}
			}
			Peripheral[] pers = getPeripheralsForDescriptor(descriptor.getUID());
			if (pers != null) {
				String[] pUIDs = new String[pers.length];
				for (int i = pers.length - 1; i >= 0; i--) {
					pUIDs[i] = pers[i].getUID();
				}
				eventProps.put("peripherals.uids", pUIDs);
			}
			eventProps.put("peripheral.driver.status", new Integer(status));
			eventProps.put("timestamp", 	new Long(System.currentTimeMillis()));
			final Event event = new Event("com/zalnoren/mbs/services/peripheral/DriverEvent/STATUS_UPDATED", (Dictionary) eventProps);
			try {
				PrivilegedRunner.doPrivileged(null, this, POST_EVENT, 
								eventAdmin, event, null, null);
			} catch (Exception e1) {}
		}
	}
    
  /**
   * Copies all descriptors, removes those bound to at least one peripheral, and queues uninstall
   * for the rest.
   */
  void scheduleDriversUninstall() {
    List notUsedDescrs = new ArrayList();
    synchronized (descriptorList) {
      notUsedDescrs.addAll(descriptorList);
    }
    //retain only unused descrs
    List assocDescr = getAssociatedDescriptors();
    if (assocDescr != null ) {
    	notUsedDescrs.removeAll(assocDescr);
    }
    Iterator it = notUsedDescrs.iterator();
    while (it.hasNext()) {
    	scheduleDriverUninstall((PeripheralDescriptor) it.next());
    }
  }
    
  /**
   * Replaces any queued operation for the descriptor with an uninstall; descriptors without driver
   * info are skipped.
   */
  private void scheduleDriverUninstall(PeripheralDescriptor descriptor) {
    if (descriptor != null && descriptor.getDriverInfo() != null) {
    	String descrUID = descriptor.getUID();
    	if (driverOpScheduler != null) {
    		driverOpScheduler.removePending(descriptor);
    		driverOpScheduler.add(descriptor, DriverInfo.OPERATION_UNINSTALL);
    	} else {
    		Activator.logWarning("Scheduler not available! Uninstall driver for " 
	    					+ "descrUID: " + descrUID + " not scheduled.", null);
    	}
    }
  }
    
  /**
   * Queues the uninstall only when no peripheral uses the descriptor or shares one of its driver
   * elements.
   */
  private void checkScheduleDriverUninstall(PeripheralDescriptor descriptor) {
    if (descriptor != null) {
    	if (!checkDecriptorUsage(descriptor)) {
    		scheduleDriverUninstall(descriptor);
    	}
    }
	}

  /**
   * A peripheral that already has a configured PID is left unchanged, so repeated calls write at
   * most once.
   */
  void setOSGiDriverConfiguration(PeripheralImpl periph) {
    synchronized (configLock) {
      if (periph.getConfiguredPID() != null) {
      	return; 
      }
      writeOSGiDriverConfiguration(periph, null, false);
    }// sync
  }

  /**
   * Only a peripheral with a configured PID is reset.
   */
  private void resetOSGiDriverConfiguration(PeripheralImpl periph) {
    synchronized (configLock) {
      if (periph.getConfiguredPID() == null) {
      	return; 
      }
      writeOSGiDriverConfiguration(periph, null, true);
    }// sync
  }

  /**
   * Used for configuration events, so it writes even when a configured PID is already set.
   */
  private void setOSGiDriverConfiguration(final PeripheralImpl periph, ConfigurationEvent event)  {
    synchronized (configLock) {
      writeOSGiDriverConfiguration(periph, event, false);
    }
  }

  /**
   * Writes or resets the peripheral's driver configuration. A missing descriptor or driver info
   * does nothing; callers hold configLock.
   */
  private void writeOSGiDriverConfiguration(final PeripheralImpl periph, 
		  						ConfigurationEvent event, boolean reset) {
    final PeripheralDescriptor descr = periph.getDescriptor();
    if (descr == null) {
      return;
    }
    final DriverInfo driverInfo = descr.getDriverInfo();
    if (driverInfo == null) {
      return;
    }
    final int status = driverInfo.getStatus();
    String pid = driverInfo.getPID();
    String fpid = driverInfo.getFPID();
    // Without Configuration Admin, or for a started driver that needs no configuration, the
    // peripheral goes ONLINE at once; a reset leaves status alone.
    if ((cmSvc == null) || (pid == null && fpid == null && status == DriverInfo.STATUS_STARTED)) {
    	if (!reset) {
    		periph.setStatus(Peripheral.STATUS_ONLINE);
        periph.setError(null);
        postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
    	}
      return;
    }
    if (status != DriverInfo.STATUS_STARTED) {
    	return;
    }
    final String configuredPID = periph.getConfiguredPID();
    // A driver with only an FPID reuses the factory instance already written for this peripheral,
    // found by its configured PID.
    if (configuredPID != null && pid == null) {
    	pid = configuredPID;
    }
    Configuration config = null;
    Dictionary defaultProps = null;
    // search by PID or FPID
    String filter = (pid != null ) ? "(service.pid=" 
    						+ pid + ")" : "(service.factoryPid=" + fpid + ")";
    String logInfoMessage = new String();
    try {
      Configuration[] configList = listConfigurationsSecure(filter);
      if (configList != null) {
          config = configList[0];
          // With a PID the existing configuration is updated, using defaults from the factory
          // PID's metatype when one exists, otherwise from the PID's.
          if (pid != null) {
          	defaultProps = getDefaultValues(fpid != null ? fpid : pid, fpid == null);
              logInfoMessage = "Configuration found for PID: " + pid;
          } else if (fpid != null) {
              // When instances exist but this peripheral has none, a new factory instance is still
              // created, so each peripheral writes its own configuration.
              config = (Configuration) PrivilegedRunner.doPrivileged(null, this, 
              		CREATE_FACTORY_CONFIGURATION,
              		fpid, null, null, null);
              defaultProps = getDefaultValues(fpid, false);
              logInfoMessage = "Configuration <<<CREATED>>> for FPID: " 
              							+ fpid + ", PID: " + config.getPid();
  				}
      } else {
      	// The first peripheral of a factory driver creates the first instance; a missing PID
      	// configuration only logs a warning.
      	if (fpid != null) {
      		config = (Configuration) PrivilegedRunner.doPrivileged(null, this, 
              		CREATE_FACTORY_CONFIGURATION,
              		fpid, null, null, null);
        	defaultProps = getDefaultValues(fpid, false);
          logInfoMessage = "First Configuration <<<CREATED>>> for FPID: " 
          							+ fpid + ", PID: " + config.getPid();
  			} else {
  				Activator.logWarning("No config found for " 
  						+ (pid != null ? "PID: " + pid	: "FPID: " + fpid), null);
  			}
      }
      // Without metatype defaults nothing is written and the peripheral goes offline with 1113;
      // this includes the case where a PID configuration was not found.
      if (defaultProps == null) {
      	periph.setStatus(Peripheral.STATUS_OFFLINE);
        periph.setError(new PeripheralErrorImpl(1113, "Missing Metatype."));
        postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
        return;
      }
      Activator.logInfo(logInfoMessage);
      if (config != null) {
          // A write triggered by a configuration event ends the wait, so the waiting listener is
          // unregistered.
          if (event != null) {
              PeripheralConfigListener pcl = periph.getConfigListener();
              if (pcl != null) {
              	// Configuration handled!
              	pcl.unreg();
              }
          }
          Dictionary cfg = prepareConfig(periph, config.getPid(), config
          .getFactoryPid(), defaultProps, driverInfo
          			.getConfigurationProperties(), reset);
          config.update(cfg);
          
          // The configured PID is recorded only after the update succeeds; a reset clears it.
          periph.setConfiguredPID(!reset ? config.getPid() : null);
          Activator.logInfo("Configuration " 
                                         + (reset ? "<<<RESET>>>" : "<<<UPDATED>>>")
                                         + ": PID: " + config.getPid() + "\n Periph: "
                                         + periph.getUID() + "\n CfgProps: " 
                                         + filterProperties(cfg) + (event != null ? "\n OnEvent: " 
                                         				+ event : ""));
      } else {
          // no configuration yet => wait for it with a PeripheralConfigListener
          if (((pid != null) || (fpid != null)) && !reset && event == null) {
              if (periph.getConfigListener() == null) {
                  new PeripheralConfigListener(periph, pid != null ? pid : fpid,
                          pid != null);
              }
          }
      }
    } catch (Exception e) {
        Activator.logError("Error on resetting/updating config: ", e);
    }
  }
  
  /**
   * Returns a masked copy for logging. The hard-coded list ends with a comma, so appending the
   * property value gives a valid list, and keys match exactly: {"user":"u1","port":"80"} logs as
   * {"user":"*****","port":"80"}.
   */
  private Dictionary filterProperties(Dictionary _cfg) {
		if (_cfg == null) {
			return null;
		}
		String ignoreKeys = null;
			
		try {
			ignoreKeys = securityUtil.getProperty(
																	PeripheralAdminImpl.PERIPHERAL_LOG_IGNOREKEYS);
		} catch (Exception e) {
			Activator.logError("Failed to get ignore keys", e);
		}
		if(ignoreKeys != null) {
			ignoreKeys = PeripheralAdminImpl.IGNORE_KEYS_HARD + ignoreKeys;
		} else {
			ignoreKeys = PeripheralAdminImpl.IGNORE_KEYS_HARD;
		}
		Dictionary cfg = new Hashtable();
		//copy, not reference
		Enumeration keys = _cfg.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			cfg.put(key, _cfg.get(key));
		}
		StringTokenizer st = new StringTokenizer(ignoreKeys, ",");
		while (st.hasMoreElements()) {
			String token = st.nextToken().trim();
			if (cfg.get(token) != null) {
				cfg.put(token, "*****");
			}
		}
		return cfg;
	}

  /**
   * True when a peripheral outside descriptor exceptDescrUID, including one with no descriptor,
   * has pid as its configured PID; exceptDescrUID must not be null.
   */
  private static boolean checkConfigUsage(Peripheral[] pers,
                                          String exceptDescrUID, String pid) 
  {
    if (pers != null) {
        int len = pers.length;
        for (int i = 0; i < len; i++) {
            PeripheralDescriptor pd = pers[i].getDescriptor();
            if (pid.equals(pers[i].getConfiguredPID())
                && !exceptDescrUID.equals(pd != null ? pd.getUID() : null)) {
                return true;
            }
        }
    }
    return false;
  }

  /**
   * Builds the dictionary to write. In normal mode each template value is evaluated; "$PUID"
   * becomes the peripheral UID and "$name" is looked up in specific, then base, properties. A
   * reset writes only the metatype defaults, and only normal mode touches the peripheral, so
   * resetAndDeleteConfigs can pass null.
   */
  private Dictionary prepareConfig(final PeripheralImpl peripheral,
                                       String pid, String fPid, 
                                       Dictionary defaultProps,
                                       Map configProps, boolean erase) 
  {
    Map configPropsEval = new HashMap();
    Iterator keys = configProps.keySet().iterator();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      Object value = configProps.get(key);
      if (erase) {
      	if (value != null) {
	      	if( value.toString().startsWith("[")) {
	      		// Vector -> set to default value [] on erase
	      		value = PeripheralAdminImpl.EMPTY_VECTOR_VALUE;
	      	} else if ( value.toString().startsWith("{")) {
	      		// Array -> set to default value { }
	      		value = PeripheralAdminImpl.EMPTY_ARRAY_VALUE;
	      	} else { 
	      		// erase non-Array/Vector value
	      		value = PeripheralAdminImpl.EMPTY_VALUE;
	      	}
      	}
      } else { // not erase
      		// "$PUID" makes the peripheral UID its persistent ID and registers a driver listener
      		// filtered on this key with that UID, so events from this device reach it.
      		if ((value != null) && "$PUID".equals(value)) {
	          value = peripheral.getUID();
	          peripheral.setPersistentID((String) value);
	          if (peripheral.getDriverListener() == null) {
	          	new OSGiDriverListener(peripheral, key,	(String) value, pid);
	          }
      		} else if (value != null) {
	          String propValue = null;
	          // specific then base properties
	          Map propsMap = peripheral.getSpecificProperties();
	          // For example template "$peripheral.name" with base property peripheral.name "cam1"
	          // yields "cam1"; a name found in neither map yields null, written as "" with a
	          // warning.
	          if (((String) value).startsWith("$")) {
	            value = ((String) value).substring(1);
	            // evaluate value
	            if (propsMap != null) {
	                propValue = (String) propsMap.get(value);
	            }
	            // if not found search in base peripheral properties...
	            if (propValue == null) {
	                propsMap = peripheral.getProperties();
	                propValue = (String) propsMap.get(value);
	            }
	            value = propValue;
	          }
	          // A template key controller.id also sets the persistent ID, which assocSetConfig
	          // prefers when recording associations.
	          if ("controller.id".equals(key)) {
	            peripheral.setPersistentID((String) value);
	          }
      		}
      }
      if (value == null) {
        Activator.logWarning("Configuration value is NULL for Key: " + key, null);
        value = "";
      }
      configPropsEval.put(key, value);
    }
    Dictionary configDict;
    if (erase) {
      configDict = new Hashtable();
    } else {
      configDict = new Hashtable(configPropsEval);
    }
    // Template values are laid over the metatype defaults; the PID keys are removed first so they
    // are not written as ordinary properties.
    defaultProps.remove("service.pid");
    defaultProps.remove("service.factoryPid");
    Enumeration en = configDict.keys();
    while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        defaultProps.put(key, configDict.get(key));
    }
    if (defaultProps.size() > 0){
    	try {
    	// Converts string values to the metatype's types for the factory PID when present; on
    	// IllegalArgumentException the values are written unconverted.
    	defaultProps = mtSvc.convertPropertiesEager((fPid != null) ? fPid : pid, defaultProps, new Vector());
    	} catch (IllegalArgumentException e1) {
    	Activator.logWarning("[PeriphAdmin] " + "Metatype conversion caused exception! ", e1);	
    	}
    }
    // log converted values, masking secret ones
    Dictionary loggedProps = filterProperties(defaultProps);
    Enumeration en1 = defaultProps.keys();
    while (en1.hasMoreElements()) {
      String key = (String) en1.nextElement();
      Activator.logInfo("key=" + key + " val=" + loggedProps.get(key) + " type="
              + defaultProps.get(key).getClass());
    }
    
    if (!erase && !compatibilityMode) {
    	defaultProps.put(PERIPHERAL_WRITE_ENABLE, "true");
    }
    // When no "$PUID" key created a listener, one is registered that filters events by the
    // configuration's service.pid.
    if (!erase && peripheral.getDriverListener() == null) {
      new OSGiDriverListener(peripheral, null, null, pid);
    }
    return defaultProps;
  }

  /**
   * True when a peripheral is bound to this descriptor or to another whose driver shares an
   * element UID, for example both listing element "e1"; this blocks uninstall of shared elements.
   */
  private boolean checkDecriptorUsage(PeripheralDescriptor descr) {
    String descriptorUID = descr.getUID();
    synchronized (peripheralList) {
	    Iterator it = peripheralList.iterator();
	    while (it.hasNext()) {
	      	Peripheral peripheral = (Peripheral) it.next();
	      	PeripheralDescriptor ckDescr = peripheral.getDescriptor();
	      	if (ckDescr != null) {
	      		if (ckDescr.getUID().equals(descriptorUID)) {
	      			return true;
	      		} else { // check driver elements
        			DriverInfo descrDi = descr.getDriverInfo();
        			DriverInfo ckDescrDi = ckDescr.getDriverInfo();
        			if (descrDi != null && ckDescrDi != null) {
        				DriverElementInfo[] dei = descrDi.getDriverElementsInfo();
        				DriverElementInfo[] ckDei = ckDescrDi.getDriverElementsInfo();
        				if (dei != null && ckDei != null) {
            			for (int i=0; i<dei.length; i++) {
            				String deiUID = dei[i].getUID();
            				for (int j=0; j<ckDei.length; j++) {
            					if (deiUID.equals(ckDei[j].getUID())) {
            						return true;
            					}
            				}
            			}
        				}
        			}
        		}
	      	}	
	    }
	    return false;
    }
  }

  /**
   * Deletes the peripheral's factory configuration if removable and clears its configured PID.
   * Returns true when nothing is left to do; false for a driver with a fixed PID, a failed delete
   * or a failed lookup, after which callers reset the configuration instead.
   */
  private boolean checkDeleteConfig(PeripheralImpl periph) {
      synchronized (configLock) {
          String cfgPID = periph.getConfiguredPID();
          if (cfgPID == null) {
              return true;
          }
          PeripheralDescriptor pd = periph.getDescriptor();
          if (pd == null) {
              return true;
          }
          DriverInfo di = pd.getDriverInfo();
          if (di == null) {
              return true;
          }
          if (di.getPID() != null) {
              // no delete on PID.
              return false;
          }
          if (di.getFPID() == null) {
              // no PID and no FPID
              return true;
          }
          
          Activator.debug("[PeriphAdmin] checkDeleteConfig check OK", null);
          Configuration[] configList = null;
	        try {
	        	configList = listConfigurationsSecure("(service.factoryPid="
	        										+ di.getFPID() + ")");
	        	// An FPID with no instances means the configuration is already gone.
	        	if (configList == null) {
	        		// NO configs
	        		return true;
	        	}
	        	
			        configList = listConfigurationsSecure("(service.pid=" + cfgPID + ")");
					} catch (Exception e) {
						Activator.logError("[PeriphAdmin][Error] ", e);
					}
					if (configList != null) {
						try {
							if (isConfigRemovable(configList[0].getProperties())) {
								Activator.logInfo(
								  "[PeriphAdmin] Configuration <<<DELETE on remove/disable>>>" 
								  + ": PID: "	+ configList[0].getPid() + "\n CfgProps: " 
								  + filterProperties(configList[0].getProperties()));
								configList[0].delete();
							}
						} catch (IOException e) {
							Activator.logError("[PeriphAdmin][Error]", e);
							return false;
						}
						// The configured PID is cleared even when the configuration was kept
						// because it is not removable.
						periph.setConfiguredPID(null);
						return true;
        }
        return false;
      }// sync
  }

  private void resetAndDeleteConfigs(PeripheralDescriptor[] descriptors) {
    if (descriptors == null) {
    	return;
    }
    List descrList = Arrays.asList(descriptors);
    Iterator iterator = descrList.iterator();
    while (iterator.hasNext()) {
    	resetAndDeleteConfigs((PeripheralDescriptor) iterator.next());
    }
  }

  /**
   * Factory instances not used by other descriptors' peripherals are deleted if removable; a PID
   * configuration is reset to its defaults. Then the descriptor's peripherals lose their
   * configured PID and their listeners.
   */
  private void resetAndDeleteConfigs(PeripheralDescriptor pd) {
    if (pd == null) {
      return;
    }
    DriverInfo driverInfo = pd.getDriverInfo();
    if (driverInfo == null) {
      return;
    }
    String pid = driverInfo.getPID();
    String fpid = driverInfo.getFPID();
    if (pid == null && fpid == null) {
      return;
    }
    Configuration[] configList = null;
    String filter = (pid != null ) ? "(service.pid=" + pid + ")" : 
    	"(service.factoryPid=" + fpid + ")";
    // The peripheral snapshot is taken before configLock is held.
    Peripheral[] periphs = getPeripherals(null);
    String descrUID = pd.getUID();
    try {
        synchronized (configLock) {
            configList = listConfigurationsSecure(filter);

            if (configList == null) {
                // No config found.
                return;
            }
            
            if (fpid != null) {
                // DELETE
                try {
                    // Iterates from the last instance, deleting each one that is removable and
                    // unused.
                    for (int i = configList.length - 1; i >= 0; i--) {
                        if (!checkConfigUsage(periphs, descrUID, configList[i]
                                .getPid())) {
                            if (isConfigRemovable(configList[i].getProperties())) {
                                Activator.logInfo("Configuration <<<DELETE>>>: PID: "
                                            + configList[i].getPid() + "\n CfgProps: " 
                                            + filterProperties(
                                            						configList[i].getProperties()));
                                configList[i].delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Activator.logError("Error on deleting config: ", e);
                }
            } else {
                // RESET
                Map configProps = driverInfo.getConfigurationProperties();
                if (configProps != null) {
				    if (!checkConfigUsage(periphs, descrUID, configList[0]
				                    .getPid())) {
				        // A missing metatype gives an empty dictionary, so the reset writes the
				        // template keys with nothing else.
				        Dictionary defaultProps = getDefaultValues(pid, true);
				        if (defaultProps == null) {
				            defaultProps = new Hashtable();
				        }
				        Dictionary props = prepareConfig(null, configList[0]
				                    .getPid(), configList[0].getFactoryPid(), 
				                    defaultProps, configProps, true); //reset
				        configList[0].update(props);
				        Activator.logInfo("Configuration <<<RESET>>>: PID: " 
				                  + configList[0].getPid() + "\n CfgProps: "
				                  + filterProperties(props));
                	}
                }
            }
            resetConfiguredPID(pd);
        }
    } catch (Exception e) {
        Activator.logError("Error on resetting config: ", e);
    }
  }
  
  /**
   * Clearing the PID lets the next setOSGiDriverConfiguration write again; unregistering listeners
   * stops stale driver events.
   */
  private void resetConfiguredPID(final PeripheralDescriptor pd) {
      Peripheral[] pers = getPeripheralsForDescriptor(pd.getUID());
      if (pers != null) {
          for (int i = 0; i < pers.length; i++) {
              PeripheralImpl perImpl = (PeripheralImpl) pers[i];
              perImpl.setConfiguredPID(null);
              perImpl.unregListeners();
          }
      }
  }
    
    /**
     * Removes every peripheral that was reported through an SPI carrying this bundle id.
     */
    void removeAllPeripherals(long forBundleID) {    
      Peripheral[] allPeriph = getPeripherals(null);
      if (allPeriph == null) {
      	return;
      }
      for (int i = 0; i< allPeriph.length; i++){
      	Long obsID = ((PeripheralImpl) allPeriph[i]).observerId;
      	if(obsID != null && forBundleID==obsID.longValue()) { 
      		remove(allPeriph[i].getUID());
      	}		
      }	
    }
    
	/**
	 * Adds a peripheral or merges into an existing one, finds its descriptor, sets its status and
	 * starts installation. The caller's properties map is modified.
	 */
	private void add(final String uid, Map properties, Object peer,
			int iface, final Long bundleId, boolean modify, String matchingCriteria) 
	{	
		boolean addNew = false;
		if (uid == null) {
			throw new IllegalArgumentException(
					"Cannot add peripheral with UID : null");
		}
		// With modify set the duplicate UID check is skipped, because the call may refer to an
		// existing peripheral.
		if(!modify && (getPeripheral(uid) != null)) {
			throw new IllegalArgumentException(
					"Peripheral already added with this UID: " + uid);
		}
		
		//Modify peripheral!
		PeripheralImpl peripheral = null;
		// The first peripheral matching the criteria absorbs the new properties and keeps its own
		// UID; its configuration is deleted first so it is written again.
		if(modify && matchingCriteria != null && !"".equals(matchingCriteria) ) {
			Peripheral[] matchingPeripherals =  getPeripherals(matchingCriteria);
			if(matchingPeripherals != null && matchingPeripherals.length > 0) {
				peripheral = (PeripheralImpl) matchingPeripherals[0];
				Map existingProps = peripheral.getProperties();
				existingProps.putAll(properties);
				properties = existingProps;
        checkDeleteConfig(peripheral); // if written and not already deleted
			}
		}
		
		if(peripheral == null ) {
			peripheral = new PeripheralImpl();
	    peripheral.setUID(uid);
      peripheral.setInterface(iface);
      peripheral.observerId = bundleId;
      // The observer's bundle id is also stored as a property, so it can be used in getPeripherals
      // filters.
      if(bundleId != null) { // property
      	properties.put("peripheral.observerID", bundleId);
      }
      addNew = true;
		}

    String ip = (String) properties.get("peripheral.ip.address");
    String mac = (String) properties.get("peripheral.MAC");
    // A MAC is looked up from the IP only when the observer gave none, and stored only when found.
    if (ip != null && mac == null) {
			mac = NativeSupport.getInstance().getMACbyIP(ip);
			if (mac != null) {
				properties.put("peripheral.MAC", mac);
			}
    }
    peripheral.setProperties(properties);
    peripheral.setPeer(peer);
    peripheral.setStatus(Peripheral.STATUS_NOT_ASSOCIATED);
    peripheral.setError(null);

		// Match properties take precedence; a stored association record is used only when no
		// descriptor matches.
		PeripheralDescriptor descriptor = findDescriptor(properties);
        	if (descriptor == null) {
        		descriptor = findDescriptorByAssoc(peripheral);
        	}
        if (descriptor != null) {
            peripheral.setDescriptor(descriptor);
            // A descriptor-level disabled record also writes a peripheral-level record, so
            // re-enabling the descriptor re-enables this peripheral explicitly.
            if (hasRecordDisabled(DISABLED_PERIPHERALS, peripheral, null)) {
                peripheral.setStatus(Peripheral.STATUS_DISABLED);
            } else if (hasRecordDisabled(DISABLED_DESCRIPTORS, null, descriptor.getUID())) {
                peripheral.setStatus(Peripheral.STATUS_DISABLED);
                recordEnabled(peripheral, false);
            } else {
                peripheral.setStatus(Peripheral.STATUS_PENDING);
            }
        }
        if (specInfoSvc != null) {
            Map sprops = specInfoSvc.getSpecificProperties(peripheral);
            Activator.debug("Specific properties got from SpecificInfoSvc: " 
                    + sprops, null);
            peripheral.setSpecificProperties(sprops);
        }
				// ADDED is posted only for new peripherals; a merge posts just DESCRIPTOR_UPDATED
				// and STATUS_UPDATED.
				if (addNew) {
			    synchronized (peripheralList) {
			        peripheralList.add(peripheral);
			    }
			    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/ADDED", peripheral);
				}
				Activator.logInfo("Peripheral Added UID:" + peripheral.getUID());
				postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", peripheral);
				postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
        if (descriptor != null) {
						forceInstallAndConfiguration(peripheral);
        }
    }			//end add
	  
  /**
   * Throws IllegalArgumentException for an unknown UID. The peripheral leaves the list before
   * checkScheduleDriverUninstall runs, so it no longer counts as a user of the descriptor.
   */
  private void remove(String nativeID) {
    final Peripheral peripheral;
    if ((peripheral = getPeripheral(nativeID)) == null) {
      throw new IllegalArgumentException(
              "No such peripheral with this UID: " + nativeID);
    }
    synchronized (peripheralList) {	
      peripheralList.remove(peripheral);
    }
    PeripheralImpl peripheralImpl = (PeripheralImpl) peripheral;
    
    peripheralImpl.unregListeners();
    
    // A PID configuration, which is never deleted, is reset to defaults instead.
    if (!checkDeleteConfig(peripheralImpl)) {
      	resetOSGiDriverConfiguration(peripheralImpl);
    }
    // only if no other Instance use this descriptor - schedule DRIVER_UNINSTALL
    checkScheduleDriverUninstall(peripheral.getDescriptor());
    // The descriptor reference is kept, which lets removePeripheral update the association record
    // afterwards.
    peripheralImpl.setStatus(Peripheral.STATUS_REMOVED);
    peripheralImpl.setError(null);
    Activator.logInfo("Peripheral Removed UID:" + nativeID);
    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
    postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/REMOVED", peripheral);
  }

  /**
   * A null bundle id marks peripherals as not owned by an observer.
   */
  PeripheralAdminSpi getPeripheralAdminSpi(Long bundleId) {
      return new PeripheralAdminSpiImpl(bundleId);
  }

	PeripheralAdminSpi getPeripheralAdminSpi() {
		return new PeripheralAdminSpiImpl(null);
	}
  
  /**
   * True when the runtime version is at least the required one: "1.2" against "1.10" compares
   * 1.2.0 with 1.10.0 and passes. Equal references, including both null, pass; one null fails;
   * unparsable versions fall back to string order.
   */
  private static boolean matchVersions(String requiredVer, String runtimeVer) {
    boolean result;
    if (requiredVer == runtimeVer) {
        result = true;
    } else if (requiredVer == null || runtimeVer == null) {
        result = false;
    } else {
        try {
            result = (new Version(requiredVer)).compareTo(new Version(
                    runtimeVer)) <= 0;
        } catch (Exception e) {
            // invalid version format, so try strings comparison
            result = requiredVer.compareTo(runtimeVer) <= 0;
        }
    }
    return result;
  }
	
	/**
	 * Disabled peripherals are skipped. Queued operations for the descriptor are dropped, then an
	 * install is queued while the low bit of the driver status is clear; a refused add, or no
	 * installer at all, sends the peripheral offline.
	 */
	void forceInstallAndConfiguration(PeripheralImpl peripheral) {
		if (peripheral.getStatus() == Peripheral.STATUS_DISABLED) {
			return;
		}
		PeripheralDescriptor descriptor = peripheral.getDescriptor();
		DriverInfo driverInfo = (descriptor != null) ? descriptor.getDriverInfo() : null;
		
				if (driverOpScheduler != null) {
		      driverOpScheduler.removePending(descriptor);
		  }
      // The status is captured before scheduling so the configuration step reflects the driver as
      // it was on entry.
      int driverInitialStatus = (driverInfo != null) 
      			? driverInfo.getStatus() : DriverInfo.STATUS_NOT_INSTALLED;
      if (installerSvc != null) {
          if (driverInfo != null 
  		    		&& ((driverInfo.getStatus() & 1) != 1)
  		    		&& driverOpScheduler != null
  		    		&& !driverOpScheduler.add(descriptor, DriverInfo.OPERATION_INSTALL)) {
  		            peripheral.setStatus(Peripheral.STATUS_OFFLINE);
  		            peripheral.setError(null);
  		            postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral); 
          }
      } else {
          peripheral.setStatus(Peripheral.STATUS_OFFLINE);
          peripheral.setError(new PeripheralErrorImpl(1020, "Installer Service is null"));
          postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
      }
      
      // A started configurable driver gets its configuration now; an installed one leaves the
      // peripheral offline until driverStatusEvent reports a start.
      if (driverInfo != null 
    				&& (driverInfo.getPID() != null || driverInfo.getFPID() != null)) { // Configurable
          if (driverInitialStatus == DriverInfo.STATUS_STARTED) {
              setOSGiDriverConfiguration(peripheral);
          } else if (driverInitialStatus == DriverInfo.STATUS_INSTALLED) {
              peripheral.setStatus(Peripheral.STATUS_OFFLINE);
              peripheral.setError(null);
              postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
          }
      } else { //No configuration is required
          // A driver without PID or FPID puts the peripheral ONLINE whatever the driver status.
          peripheral.setStatus(Peripheral.STATUS_ONLINE);
          peripheral.setError(null);
          postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", peripheral);
      }
	}

	void forceInstallAndConfiguration(List periphList) {
	    Iterator iterator = periphList.iterator();
	    while (iterator.hasNext()) {
        PeripheralImpl per = (PeripheralImpl) iterator.next();
        forceInstallAndConfiguration(per);
	    }
	}
	
  /**
   * Both checks need the installer and the descriptor holding this exact DriverInfo instance;
   * without that descriptor they return false.
   */
  public boolean isDriverAvailable(DriverInfo di) throws DriverException {
	    if (installerSvc == null) {
        throw new DriverException(1006,
                "PeriphAdmin: Installer service unavailable");
    	}
    	PeripheralDescriptor pd = findDescriptor(di);
	    return pd != null && installerSvc.isDriverAvailable(pd);
  }

  public boolean isDriverUpdateAvailable(DriverInfo di)
                                                          throws DriverException {
    if (installerSvc == null) {
        throw new DriverException(1006,
                "PeriphAdmin: Installer service unavailable");
    }
    PeripheralDescriptor pd = findDescriptor(di);
    return pd != null && installerSvc.isDriverUpdateAvailable(pd);
  }

  public void install(final DriverInfo di) throws DriverException {
      driverOp((DriverInfoImpl) di, DriverInfo.OPERATION_INSTALL);
  }

  public void uninstall(final DriverInfo di) throws DriverException {
      driverOp((DriverInfoImpl) di, DriverInfo.OPERATION_UNINSTALL);
  }

  public void update(final DriverInfo di) throws DriverException {
      driverOp((DriverInfoImpl) di, DriverInfo.OPERATION_UPDATE);
  }

  public void start(final DriverInfo di) throws DriverException {
      driverOp((DriverInfoImpl) di, DriverInfo.OPERATION_START);
  }

  public void stop(final DriverInfo di) throws DriverException {
      driverOp((DriverInfoImpl) di, DriverInfo.OPERATION_STOP);
  }
    
  void postDriverStatusEvent(DriverInfo di) {
  	postDriverStatusEvent(findDescriptor(di), di.getStatus());
  }

   private static void logDriverOpInfo(String op, String descr) {
        Activator.logInfo("[PeriphAdmnin] Launching driver operation: " + op + ", for descriptor: " + descr);
    }
    
    /**
     * Runs the operation on the installer for the descriptor holding this driver info; no
     * installer gives DriverException 1006 and an unknown driver info gives
     * IllegalArgumentException.
     */
    private void driverOp(DriverInfoImpl driverInfoImpl, final int operation)
                                                 throws DriverException 
    {   
        if (installerSvc == null) {
            throw new DriverException(1006,
                    "PeriphAdmin: Installer service unavailable");
        }
        PeripheralDescriptor descriptor = findDescriptor(driverInfoImpl);
        if (descriptor == null) {
            throw new IllegalArgumentException(
                    "PeriphAdmin: Descriptor not found for driver info: "
                            + driverInfoImpl);
        }
        try {
            switch (operation) {
	            case DriverInfo.OPERATION_INSTALL:
	                logDriverOpInfo("INSTALL", descriptor.getUID());
	                installerSvc.installDriver(descriptor);
	                break;	
	            case DriverInfo.OPERATION_UNINSTALL:
	                // Uninstall is refused with 1007 while a peripheral uses the descriptor or one
	                // sharing a driver element.
	                if (checkDecriptorUsage(descriptor)) {
	                    Activator
	                            .logInfo("PeriphAdmin: Driver in use. UNINSTALL CANCELLED! DescrUID: "
	                                    + descriptor.getUID());
	                    throw new DriverException(1007,
		                          "Driver in use. UNINSTALL CANCELLED! DescrUID: "
	                                    + descriptor.getUID());
	                }
	                logDriverOpInfo("UNINSTALL", descriptor.getUID());
	                installerSvc.uninstallDriver(descriptor);
	                break;
	            case DriverInfo.OPERATION_UPDATE:
	                logDriverOpInfo("UPDATE", descriptor.getUID());
	                installerSvc.updateDriver(descriptor);
	                break;
	            case DriverInfo.OPERATION_START:
	                logDriverOpInfo("START", descriptor.getUID());
	                installerSvc.startDriver(descriptor);
	                break;	
	            case DriverInfo.OPERATION_STOP:
	                logDriverOpInfo("STOP", descriptor.getUID());
	                installerSvc.stopDriver(descriptor);
	                break;
	            default:
	                throw new IllegalArgumentException(
	                        "PeriphAdmin: Installer Service does not support the operation: "
	                                + operation );
            }
        } catch (DriverException ex) {
            throw ex;
        }
    }

    /**
     * A started driver continues with configuring its peripherals; otherwise the error is stored
     * and every peripheral of the descriptor goes offline with it. The exception is always
     * rethrown.
     */
    private void handleInstallerError(final PeripheralDescriptor descriptor,
                                      DriverException ex)
                                                         throws DriverException 
    {
    	DriverInfoImpl driverInfoImpl = (DriverInfoImpl)descriptor.getDriverInfo();
    	if (driverInfoImpl.getStatus() == DriverInfo.STATUS_STARTED) {
    		setDriverStatus(driverInfoImpl, DriverInfo.STATUS_NOT_INITIALIZED);
    		// continue to peripherals and configure
    		setOSGiDriverConfiguration(descriptor);
    	} else {
    		DriverErrorImpl er = new DriverErrorImpl(ex.getCode(), ex.getMessage(), ex
	                    .getElementUID());
    		driverInfoImpl.setExplicitError(er);
    		setDriverStatus(driverInfoImpl, DriverInfo.STATUS_NOT_INITIALIZED);
        setPeripheralStatus(descriptor, Peripheral.STATUS_OFFLINE, 
        		new PeripheralErrorImpl(er.getCode(), er.getMessage()));
    	}
    	throw ex;
    }
    
    /**
     * Stores the status and always posts a driver status event.
     */
    private void setDriverStatus(DriverInfo driverInfo, final int status) {
      setDriverStatusQuiet(driverInfo, status);
      postDriverStatusEvent(driverInfo);
    }
    
    private static void setDriverStatusQuiet(DriverInfo driverInfo, final int status) {
      ((DriverInfoImpl) driverInfo).setStatus(status);
    }
    
    /**
     * The explicit error and event change only when the code differs from the stored one, so
     * repeated errors of the same code post once.
     */
    private void setDriverError(DriverInfo di, final int status, int code, String message) {
    	DriverError der = ((DriverInfoImpl) di).getExplicitError();
    	if (!(der != null && der.getCode() == code)) {
    		((DriverInfoImpl) di).setExplicitError(new DriverErrorImpl(code, message));
    		postDriverStatusEvent(findDescriptor(di), status);
    	}
    }
    
    private static void resetDriverError(DriverInfo di) {	
    	((DriverInfoImpl) di).setError(null);
    }

    /**
     * Applies the status to every peripheral of the descriptor without the configured-PID check.
     */
    private void setPeripheralStatus(final PeripheralDescriptor descriptor,
                                     final int status, PeripheralError pe) 
    {
        Peripheral[] periphs = getPeripheralsForDescriptor(descriptor.getUID());
        if (periphs != null) {
            for (int i = 0; i < periphs.length; i++) {
                setPeripheralStatus(periphs[i], status, pe, false);
            }
        }
    }

    /**
     * Disabled peripherals never change. With checkPID, configured ones are skipped. Same status
     * with both errors null, or both with equal codes, posts nothing; OFFLINE with 1022 set again
     * is silent, while a change to 1013 posts.
     */
    private void setPeripheralStatus(final Peripheral periph, int status,
                                     PeripheralError pe, boolean checkPID) 
    {
        if (periph.getStatus() == Peripheral.STATUS_DISABLED) {
            return;
        } else if (checkPID && periph.getConfiguredPID() != null) {
            return;
        } else if (periph.getStatus() == status) {
            // don't post an event if the status and error are already set
            PeripheralError err = periph.getError(); 
            if (err == null && pe == null || err != null && pe != null &&
            							err.getCode() == pe.getCode()) {
                return;
            }
        }
        ((PeripheralImpl) periph).setStatus(status);
        ((PeripheralImpl) periph).setError(pe);
        postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", periph);
    }

    /**
     * Writes configuration for every peripheral of the descriptor that has none yet.
     */
    private void setOSGiDriverConfiguration(PeripheralDescriptor descriptor) {
        Peripheral[] periphs = getPeripheralsForDescriptor(descriptor.getUID());
        if (periphs != null) {
            final int len = periphs.length;
            for (int i = 0; i < len; i++) {
                setOSGiDriverConfiguration((PeripheralImpl)periphs[i]);
            }
        }
    }

    /**
     * Matches by reference to the DriverInfo object, so only the instance held by a stored
     * descriptor is found.
     */
    private PeripheralDescriptor findDescriptor(DriverInfo driverInfo) {
        PeripheralDescriptor descriptor = null;
        synchronized (descriptorList) {
	        for (final Iterator iterator = descriptorList.iterator(); iterator
	                .hasNext() && descriptor == null;) {
	            final PeripheralDescriptor descr = (PeripheralDescriptor) iterator
	                    .next();
	            if (driverInfo == descr.getDriverInfo()) {
	                descriptor = descr;
	            }
	        }
        }
        return descriptor;
    }

    /**
     * Stops the scheduler; the registries are left as they are.
     */
    void tearDown() {
        if (driverOpScheduler != null) {
            driverOpScheduler.cancel();
        }
    }
    
    /**
     * Returns null, not an empty list, when no peripheral is associated.
     */
    List getAssociatedPeripherals() {
        List retList = new ArrayList();
        synchronized (peripheralList) {
      	  Iterator it = peripheralList.iterator();
      	  while (it.hasNext()) {
      	    Peripheral per = (Peripheral) it.next();
      	    if (per.getDescriptor() != null) {
      	      retList.add(per);
      	    }
      	  }
        }
        return retList.isEmpty() ? null : retList;
    }
    
    /**
     * One entry per associated peripheral, so a descriptor used by two peripherals appears twice;
     * null when none.
     */
    List getAssociatedDescriptors() {
        List retList = new ArrayList();
        synchronized (peripheralList) {
        		Iterator it = peripheralList.iterator();
	        while (it.hasNext()) {
	        	PeripheralDescriptor descriptor = ((Peripheral) it.next())
	        								.getDescriptor();
	          if (descriptor != null) {
	            retList.add(descriptor);
	          }
	        }
  	    }
	    return retList.isEmpty() ? null : retList;
	  }
	    
	  /**
	   * Keeps associated descriptors whose driver has an update; a failing check drops the entry,
	   * and without an installer no filtering happens.
	   */
	  List getUpdateDescriptors() {
	      List descrs = getAssociatedDescriptors();
	      if (descrs == null) {
	          return null;
	      }
	      if (installerSvc != null) {
	    	  Iterator it = descrs.iterator();
	          while (it.hasNext()) {
	              PeripheralDescriptor pd = (PeripheralDescriptor) it.next();
	              try {
	                  if (!installerSvc.isDriverUpdateAvailable(pd)) {
	                	  it.remove();
	                  }
	              } catch (Exception e) {
	            	  it.remove();
	              }
	          }
	      }
	      return (descrs.isEmpty()) ? null : descrs;
	  }
	  
    /**
     * For each DeviceObserver whose REQUIRE_RELAUNCH value occurs in the UID, for example "cam" in
     * "x.cam.v1", hands over a new SPI tagged with the observer's bundle id and releases the
     * service. SecurityException propagates; other failures are logged.
     */
    private void relaunchObservers(String descrUID) {
        ServiceReference[] devObserverSvcRef = null;
        try {
            devObserverSvcRef = securityUtil.getServiceReferences(
                    DeviceObserver.class.getName(),
                    "(REQUIRE_RELAUNCH=*)",
                    Activator.getContext());
        } catch (Exception e) {
       	  	if (e instanceof SecurityException) {
       	   	 throw (SecurityException) e;
       	  	}
			Activator.logWarning(e.getMessage(), e);
            return;
        }

        if (devObserverSvcRef != null) {
            for (int i = 0; i < devObserverSvcRef.length; i++) {
                String descrSub = (String)  
                            devObserverSvcRef[i].getProperty("REQUIRE_RELAUNCH");
                
                if (descrUID.indexOf(descrSub) != -1) {
                    try {
                        DeviceObserver devObserver = (DeviceObserver) securityUtil.getService(
                                        		devObserverSvcRef[i], Activator.getContext());
                        if (devObserver != null) {
                        	Long bundleId = new Long(devObserverSvcRef[i].getBundle().getBundleId());
                            Activator.logInfo("Relaunching observer " + devObserver
                                    + " regarding added descriptor: " + descrUID);
                            devObserver
                                    .setPeripheralAmdinSpi(getPeripheralAdminSpi( bundleId));
                            Activator.getContext().ungetService(devObserverSvcRef[i]);                            
                        }
                    } catch (Exception e) {
                    	  	if (e instanceof SecurityException) {
                    	   	 throw (SecurityException) e;
                    	  	}
                		Activator.logWarning(e.getMessage(), e);
                    }
                }
            }
        }
    }

	/**
	 * Adds a peripheral that no observer owns. The interface may be an Integer or a numeric
	 * String, with 1024 as default; a non-numeric string throws NumberFormatException. The
	 * peripheral is then persisted so registerManualPeripherals restores it.
	 */
	public void addPeripheral(String uid, Map properties, Object peer) 
	{
	  Object iface = properties.get("peripheral.interface");
	  int i = 1024;  
	  if (iface != null) {
	    if (iface instanceof String) {
	      i = Integer.parseInt((String)iface);
	    } else if (iface instanceof Integer) {
	      i = ((Integer)iface).intValue();
	    }
	  }
	  add(uid, properties, peer, i, null, false, null);
	  manualPerWriteConfig(uid); // ConfigAdmin
	}
  
  /**
   * Refuses observer peripherals, removes the peripheral, rewrites the association record so the
   * removed entry drops out, and deletes its persisted configuration.
   */
  public void removePeripheral(String uid) {
  	PeripheralImpl per = (PeripheralImpl) getPeripheral(uid);
    // if added by Observer -> throw IllegalArgument
    if (per != null && per.observerId != null) {
        throw new IllegalArgumentException("The device cannot be removed. "
                + "The device is added by an Observer with bundleID: "
                + per.observerId);
    }
    remove(uid);
    if (per != null) {
	    assocSetConfig(per.getDescriptor(), null);
    }
    removeManualPeripheralConfig(uid);
  }
  
  /**
   * Called with PENDING or CONNECTING; acts only if the peripheral is still in that status and has
   * a descriptor with driver info.
   */
  void pendingTimeoutExpired(final int status, Peripheral periph) {
  	PeripheralDescriptor descriptor = periph.getDescriptor();
  	boolean driverStarted = descriptor != null;
  	if (driverStarted) {
	  	DriverInfo di = descriptor.getDriverInfo();
	  	driverStarted &= di != null;
    	if (driverStarted) {
	  		int drStatus = di.getStatus();
		  	driverStarted &= drStatus == DriverInfo.STATUS_STARTED;
		  	
	  		if (periph.getStatus() == status) {
		  		String ingStatus = (status == Peripheral.STATUS_PENDING) 
	  																? "Pending" : "Connecting";
					Activator.logInfo("The " + ingStatus + " timeout expired for periph: " 
													+ periph.getUID());
					// A started driver that sent no connection event leaves the peripheral offline
					// with 1108; an installed or uninstalled driver gives offline without error;
					// other driver statuses leave it waiting.
					if (driverStarted) {
					  setPeripheralStatus(periph, Peripheral.STATUS_OFFLINE, 
								new PeripheralErrorImpl(1108, 
														"Listenening for driver events since: " + new Date()),
																									false);	// no-PID_check
				  } else if (drStatus == DriverInfo.STATUS_NOT_INSTALLED
				  		|| drStatus == DriverInfo.STATUS_INSTALLED) {
				  	setPeripheralStatus(periph, Peripheral.STATUS_OFFLINE, null, false);
				  } else {
					  Activator.logWarning("Driver status: " + drStatus 
					  		+ ". Periph will stay in " + ingStatus + " !", null);
					}
				}
			}
  	}
  }
  
  /**
   * Enabling removes the disabled record, posts, and restarts installation when a descriptor is
   * bound; disabling records it, stops listeners, and deletes or resets the configuration.
   */
  void setEnabled(PeripheralImpl p, boolean enabled) {
    if (enabled) {
      recordEnabled(p, true);
      postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", p);
      if ((p.getDescriptor()) != null) {
				forceInstallAndConfiguration(p);
      }
    } else {
      recordEnabled(p, false);
      p.unregListeners(); 
      if (!checkDeleteConfig(p)) {
      		resetOSGiDriverConfiguration(p);
      }
      postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", p);
    }
  }
  
	private void recordEnabled(Peripheral p, boolean enabled) {
		recordEnabled(DISABLED_PERIPHERALS, p, null, enabled);
	}
	
	/**
	 * With a driver PID or FPID the disabled record is read from that driver's configuration and
	 * looked up with indexOfUid; a driver without them uses the in-memory sets. No descriptor or
	 * no Configuration Admin means not disabled.
	 */
	private boolean hasRecordDisabled(String configProperty, Peripheral p, String descriptorUID) {
		PeripheralDescriptor pd = null;
		String uid = null;
		if (configProperty == DISABLED_PERIPHERALS) {
			pd = p.getDescriptor();
			uid = p.getUID();
		} else if (configProperty == DISABLED_DESCRIPTORS) {
			pd = getDescriptor(descriptorUID);
			uid = descriptorUID;
		}
		if (pd != null && cmSvc != null) {
			DriverInfo di = pd.getDriverInfo();
			if (di != null) {
				String diPid = di.getPID();
				if (diPid == null) {
					diPid = di.getFPID();
				}
				if (diPid != null) {
					try {
						synchronized (configLock) {
							//read
							Configuration[] cfg = null;	 
							try {
								// Only the first matching configuration is read; a lookup failure
								// counts as not disabled.
								cfg = listConfigurationsSecure(
				                		"(&(" + PERIPHERAL_DRIVER_INFO_DISABLED + "=" + diPid + ")(" 
								    													+ "service.factoryPid" 
								    													+ "=" + DISABLED_DEVICES_FPID + "))");
							} catch (InvalidSyntaxException e) {
								Activator.logError(e.getMessage(), e);
							}
							if (cfg != null) {
								Dictionary cfgProperties =	cfg[0].getProperties();
								if (cfgProperties != null) {
									String disabledList = (String) cfgProperties
											.get(configProperty);
									if (disabledList != null) {
										return indexOfUid(disabledList, uid) != -1; 
									}
								}
							}
						}
					} catch (Exception e) {
						Activator.logError(e.getMessage(), e);
					}
					return false;
				} // PID==null
			} // DI==null
			if (configProperty == DISABLED_PERIPHERALS) {
				return disabledPeripherals.contains(uid);
			}
			if (configProperty == DISABLED_DESCRIPTORS) {
				return disabledDescriptors.contains(uid);
			}
     } // cmSvc==null
   return false;
}

  /**
   * Records the descriptor state, then toggles only peripherals whose status differs.
   */
  public void setDescriptorEnabled(String descriptorUID, boolean enabled) {
    recordEnabled(DISABLED_DESCRIPTORS, null, descriptorUID, enabled);
    Peripheral[] peripherals = getPeripheralsForDescriptor(descriptorUID);
    if (peripherals != null) {
      if (enabled) {
        int len = peripherals.length;
      	for (int i=0; i<len; i++) {
      		if (peripherals[i].getStatus() == Peripheral.STATUS_DISABLED) {
      			peripherals[i].setEnabled(true);
      		}
      	}
      } else {
        int len = peripherals.length;
      	for (int i=0; i<len; i++) {
      		if (peripherals[i].getStatus() != Peripheral.STATUS_DISABLED) {
      		    peripherals[i].setEnabled(false);
      		}
      	}
      }
    }
  }

	/**
	 * Chooses storage as hasRecordDisabled does. A missing configuration is created; enabling a
	 * configuration with no properties writes nothing.
	 */
	private void recordEnabled(String configProperty, Peripheral p, String descriptorUID, boolean enabled) 
	{
		PeripheralDescriptor pd = null;
		String uid = null;
		if (configProperty == DISABLED_PERIPHERALS) {
			pd = p.getDescriptor();
			uid = p.getUID();
		} else if (configProperty == DISABLED_DESCRIPTORS) {
			pd = getDescriptor(descriptorUID);
			uid = descriptorUID;
		}
		if (pd != null && cmSvc != null) {
			DriverInfo di = pd.getDriverInfo();
			if (di != null) {
				String diPid = di.getPID();
				if (diPid == null) {
					diPid = di.getFPID();
				}
				if (diPid != null) {
					try {
						synchronized (configLock) {
							//read
							Configuration[] getCfg = null;	 
							Configuration cfg = null;
							try {
							getCfg = listConfigurationsSecure(
			                		"(&(" + PERIPHERAL_DRIVER_INFO_DISABLED + "=" + diPid + ")(" 
													    + "service.factoryPid" + "=" 
																	+ DISABLED_DEVICES_FPID + "))");
							} catch (Exception e) {
								Activator.logError("Failed to get " + "[" + PERIPHERAL_DRIVER_INFO_DISABLED +
			          											"] configurations", e);
							}
							if (getCfg == null) {
								try {
			          cfg = (Configuration) PrivilegedRunner
								.doPrivileged(null, this, 
									CREATE_FACTORY_CONFIGURATION, DISABLED_DEVICES_FPID);
			      		} catch (Exception e) {
			      	Activator.logError("Failed to create configuration of FPID: [" 
	          											 + DISABLED_DEVICES_FPID+ "]", e);
									}
							} else {
	              cfg = getCfg[0];
							}
    	      	Dictionary cfgProperties = cfg.getProperties();
        	  	if (cfgProperties == null) {
        	  		if (!enabled) {
        	  	  	cfgProperties = new Hashtable();
        	  	  }
							}
							if (cfgProperties != null) {
              	String disabledList = (String) cfgProperties
              											.get(configProperty);
              	if (enabled) {
              		if (disabledList != null) {
              			// Removing "b" from "a,b,c" joins "a" and ",c" into "a,c"; removing "a"
              			// gives ",b,c" and the leading comma is dropped, giving "b,c".
              			int index = indexOfUid(disabledList, uid);
              			if (index != -1) {
              				String pref = disabledList.substring(0,index).trim();
              				String suff = disabledList.substring(index + uid.length(), disabledList.length()).trim(); 
              				if(pref.endsWith(",")) {
              					pref = pref.substring(0,pref.length()-1);
              				}
              				disabledList = pref + suff;
              				// eat comma if at begining
              				if (disabledList.startsWith(",")) {
                      	disabledList = disabledList.substring(1);
              				}
              				cfgProperties.put(configProperty, disabledList);
              				cfg.update(cfgProperties);
              			}
              		}
              	} else {
	              	// Disabling appends with a comma separator and never duplicates; the driver
	              	// PID is written too so the lookup filter finds this record.
	              	if (disabledList != null) {
	              		boolean found = indexOfUid(disabledList, uid) != -1;
	              		if (!found) {
	              			if (disabledList.length() > 0) {
	              				disabledList += ","; // separator
	              			}
	              		  disabledList += uid;
	              		}
	              	} else {
	              		disabledList = uid;
	              	}
	            	cfgProperties.put(configProperty, disabledList);
	            	cfgProperties.put(PERIPHERAL_DRIVER_INFO_DISABLED, diPid);
	              cfg.update(cfgProperties);
              	}
              }
						}
					} catch (IOException e) {
            Activator.logError(e.getMessage(), e);
					}
					return;
				} // PID==null
			} // DI==null  
			// Drivers without PID or FPID keep their disabled state only in memory.
			if (configProperty == DISABLED_PERIPHERALS) {
				if (enabled) {
					disabledPeripherals.remove(uid);
				} else {
					disabledPeripherals.add(uid);
				}
			} else if (configProperty == DISABLED_DESCRIPTORS) {
				if (enabled) {
					disabledDescriptors.remove(uid);
				} else {
					disabledDescriptors.add(uid);
				}
			}
		} // cmSvc==null
	}
	
	/**
	 * Finds uid as a whole entry delimited by commas, whitespace or string ends: in "cam10,cam1",
	 * "cam1" first hits index 0, rejected because "0" follows, and then index 6 is returned.
	 */
	private static int indexOfUid(String list, String uid) {
		int from = 0;
		int index;
		while ((index = list.indexOf(uid, from)) != -1) {
			int end = index + uid.length();
			boolean startOk = index == 0 || list.charAt(index - 1) == ','
					|| Character.isWhitespace(list.charAt(index - 1));
			boolean endOk = end == list.length() || list.charAt(end) == ','
					|| Character.isWhitespace(list.charAt(end));
			if (startOk && endOk) {
				return index;
			}
			from = index + 1;
		}
		return -1;
	}
	
	/**
	 * A descriptor counts as enabled unless a disabled record names it.
	 */
	public boolean isDescriptorEnabled(String descriptorUID) {
		return !hasRecordDisabled(DISABLED_DESCRIPTORS, null, descriptorUID);
	}
	
	
  /**
   * Persists a manually added peripheral once; any configuration whose peripheral.uid equals this
   * UID prevents a second one. The record holds its properties, UID, descriptive strings that are
   * not null, and interface.
   */
  private void manualPerWriteConfig(String uid) {
    if (cmSvc == null) {
    	return;
    }
    if (uid == null) {
    	return;
    }
    Peripheral per = getPeripheral(uid);
    if (per == null) {
    	return;
    }
    String filter = "(peripheral.uid=" + uid + ")";
    try {
      synchronized (configLock) {
        	Configuration[] config = listConfigurationsSecure(filter);
      if (config == null || config.length < 1 ) {
        String[] periphKeys = new String[] {
          "peripheral.name", "peripheral.vendor",
          "peripheral.version", "peripheral.type",
           "peripheral.model" 
        };
        String[] periphVals = new String[] {
          per.getName(), per.getVendor(),
          per.getVersion(), per.getType(), per.getModel() 
        };
        Configuration fConf = (Configuration) PrivilegedRunner.doPrivileged(null, this, 
        		CREATE_FACTORY_CONFIGURATION, PERSISTENT_DEVICES_FPID,
        		null, null, null);
        Dictionary cfg = new Hashtable(per.getProperties());
        cfg.put(PERSISTENT_PERIPHERAL_UID, uid);
        for (int i=0; i<periphKeys.length; i++) {
          String key = periphKeys[i];
          String val = periphVals[i];
          if (key != null && val != null) {
            cfg.put(key, val);
          }
        }
        
        cfg.put("peripheral.interface", new Integer(per.getInterface()));
        
        fConf.update(cfg);
      }
      } // sync
    } catch (Exception e) {
      Activator.logError(
              "Error on writing to manual configuration for UID: " + uid, e);
    }
  }

  /**
   * Recreates each persisted peripheral through add with no observer, so they are not persisted
   * again. A failure in one configuration stops the loop for the rest.
   */
  protected void registerManualPeripherals() {
  	Activator.logInfo("Registering  persistent devices...");
    String filter = "(&(service.factoryPid=" 
    						+ PERSISTENT_DEVICES_FPID + ")(!(" + PERSISTENT_PERIPHERAL_UID + "=" + "" + ")))";
    try {
			synchronized (configLock) {
				Configuration[] configList = listConfigurationsSecure(filter);
				if (configList != null) {
					for (int i = 0; i < configList.length; i++) {
						// Configuration.getProperties returns a copy, so removing keys here does
						// not change the stored record.
						Dictionary props = configList[i].getProperties();
						Map properties = new HashMap();
						String uid = (String) props
								.get("peripheral.uid");
						Activator.logInfo("Found peripheral: " + uid);
						props.remove("peripheral.uid");
						String peer = null;
						int iface = 1024;
						Object ifObj = props
								.get("peripheral.interface");
						if (ifObj != null) {
							if (ifObj instanceof String) {
								iface = Integer.parseInt((String) ifObj);
							} else if (ifObj instanceof Integer) {
								iface = ((Integer) ifObj).intValue();
							}
						}
						props.remove(PERSISTENT_DEVICES_FPID);
						props.remove("service.factoryPid");
						props.remove("service.pid");
						Enumeration keys = props.keys();
						while (keys.hasMoreElements()) {
							Object key = keys.nextElement();
							Object value = props.get(key);
							properties.put(key, value);
						} // while
						add(uid, properties, peer, iface, null, false,
								null);
						Activator.logInfo("Added peripheral: " + uid);
					}
				}
			} // sync
		} catch (Exception e) {
			Activator.logError("[PeriphAdmin][Error] ", e);
		}
		Activator.logInfo("Persistent devices registered.");
  }
  
  /**
   * Deletes every persisted record for this UID.
   */
  private void removeManualPeripheralConfig(String uid) {
    String filter = "(&(service.factoryPid=" 
  						+ PERSISTENT_DEVICES_FPID + ")(" 
  						+ PERSISTENT_PERIPHERAL_UID + "=" + uid + "))";
    try {
        synchronized (configLock) {
			Configuration[] configList = listConfigurationsSecure(filter);
			if (configList != null) {
				for (int i = 0; i< configList.length; i++){
					configList[i].delete();
				}	
			}
		} 	// sync
	} catch (Exception e) {
      Activator.logError("[PeriphAdmin][Error] ", e);
  	}
  }
  
  /**
   * With a descriptor, rebinds the peripheral, sets status from disabled records, starts
   * installation and adds it to the association record so a later add finds the descriptor again.
   * With null, detaches it once and rewrites the former descriptor's record without it.
   */
  public void associatePeripheral(Peripheral per, PeripheralDescriptor descr) {
  	if (null != per) {
	  	if (null != descr) {
	      if (!checkDeleteConfig((PeripheralImpl)per)) {
	      		resetOSGiDriverConfiguration((PeripheralImpl)per);
	      }
	      per.setDescriptor(descr);
	      Activator.debug("Associate peripheral: " + per.getUID() 
				  + " to descriptor: " + descr.getUID(), null);
	      if (hasRecordDisabled(DISABLED_PERIPHERALS,per,null)) {
    	  	((PeripheralImpl) per).setStatus(Peripheral.STATUS_DISABLED);
        } else if (hasRecordDisabled(DISABLED_DESCRIPTORS,null,descr.getUID())) {
            ((PeripheralImpl) per).setStatus(Peripheral.STATUS_DISABLED);
            recordEnabled(per, false);
    	  } else {
      	  ((PeripheralImpl) per).setError(null);
      	  ((PeripheralImpl) per).setStatus(Peripheral.STATUS_PENDING);
        }
        if (specInfoSvc != null) {
      	  Map sprops = specInfoSvc.getSpecificProperties(per);
      	  Activator.debug("Specific properties got from SpecificInfoSvc: " 
                              + sprops, null);
          ((PeripheralImpl) per).setSpecificProperties(sprops);
        }
        postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", per);
        postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", per);
        forceInstallAndConfiguration((PeripheralImpl)per);
        assocSetConfig(descr, per);	
      } else {	
    		PeripheralDescriptor perDe = per.getDescriptor(); 
    		if (null == perDe) { return; } // disassoc once only
    		String perDeUID = perDe.getUID();
      	if (!checkDeleteConfig((PeripheralImpl)per)) {
      			resetOSGiDriverConfiguration((PeripheralImpl)per);
      }
      per.setDescriptor(null);
      Activator.debug("[PeriphAdmin] assoc: Descriptor set to null for peripheral " + per.getUID(), null);	      
      ((PeripheralImpl) per).setStatus(Peripheral.STATUS_NOT_ASSOCIATED);
      postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/DESCRIPTOR_UPDATED", per);
      postPeripheralEvent("com/zalnoren/mbs/services/peripheral/PeripheralEvent/STATUS_UPDATED", per);
      
      perDe = getDescriptor(perDeUID);
      assocSetConfig(perDe, null);
  	}
  	}
  }
  
  
  
  /**
   * Rewrites the driver's association record, created by getConfiguration if absent. Entries are
   * kept only if still bound to this descriptor, and those are re-forced; per's persistent ID or
   * UID is appended once. Old "p1,p2" with p2 unbound and new p3 gives "p1,p3".
   */
  private void assocSetConfig(PeripheralDescriptor pd, Peripheral per) {
    if (cmSvc == null) {
    	return;
    }
    if (pd != null) {
			DriverInfo di = pd.getDriverInfo();
			if (di != null) {
				String diPid = di.getPID();
				StringBuffer pid = new StringBuffer();
				if (diPid == null) {
					diPid = di.getFPID();
				}
				if (diPid != null) {
					pid.append(diPid).append(ASSOC_PID_SUFFIX);
					Activator.debug(
							"[PeriphAdmin] assocSetConfig: DriverInfo PID: " + 
							pid.toString(), null);
					try {
						synchronized (configLock) {
							Configuration cfg = cmSvc.getConfiguration(pid.toString());
							Dictionary cfgProperties =	cfg.getProperties();
							if (cfgProperties == null) {
								cfgProperties = new Hashtable();
							}
							cfgProperties.put(ASSOC_DESCRIPTORS, pd.getUID());
							Activator.debug(
									"[PeriphAdmin] assocSetConfig: Put descriptor UID: " + 
									pd.getUID(), null);
							
							String oldPeriphs = (String) cfgProperties
          												.get(ASSOC_PERIPHERALS);
							String newPeriphs = EMPTY_VALUE;
							String np = null;
        			if (null != per) {
        				np = per.getPersistentID();
        				if (np == null) {
        					np = per.getUID();
        				}
        			}
							
							if (null != oldPeriphs) {
								StringTokenizer st = new StringTokenizer(oldPeriphs, ",");
								while(st.hasMoreElements()) {
									String el = st.nextElement().toString();
									if (null != el && null != np 
														&& el.equals(np)) {	// found already - do not append
										np = null;
									}
	        				// Entries may be persistent IDs or UIDs, so both lookups are tried.
	        				Peripheral elPer = 
	        					findPeripheralByPersistentID(el);
	        				if (null == elPer) {
	        							elPer = getPeripheral(el);
	        				}
	        				if (null != elPer) {
	        					PeripheralDescriptor elPerDe = elPer.getDescriptor();
        						if (null != elPerDe && elPerDe.getUID().equals(pd.getUID())) {
        							forceInstallAndConfiguration((PeripheralImpl)elPer);
  	        					newPeriphs = EMPTY_VALUE.equals(newPeriphs) ? el : newPeriphs + "," + el;
        						}
	        				}
								}
							}
							if (null != np) { // append newPer
							  newPeriphs = EMPTY_VALUE.equals(newPeriphs) ? np : newPeriphs + "," + np;
							}
							cfgProperties.put(ASSOC_PERIPHERALS, newPeriphs);
							Activator.debug(
									"[PeriphAdmin] assocSetConfig: Put peripheral UID list: " + 
									newPeriphs, null);
	            cfg.update(cfgProperties);
						}
					} catch (IOException e) {
					}
				}
			}
    }
  }
  
  /**
   * Returns the first peripheral whose controller.id equals the given ID, or null.
   */
  private Peripheral findPeripheralByPersistentID(String persistentID) {
		String filter = "(controller.id=" + persistentID	+ ")";
		Peripheral[] periphs = getPeripherals(filter);
		if (periphs != null) {
			// first of the found peripherals
			return periphs[0];
		} else {
			return null;
		}
  }

  /**
   * Searches all association records for one listing this peripheral's UID and returns its
   * descriptor if still registered; a listing failure returns null.
   */
  private PeripheralDescriptor findDescriptorByAssoc(Peripheral per) {
	  
		PeripheralDescriptor npd = null;
		Configuration[] assocConfigs = null;
		try {
			assocConfigs = listConfigurationsSecure(
															"(service.pid=*" +	ASSOC_PID_SUFFIX + ")");
		} catch (Exception e) {
			return null;
		}
		if (null != assocConfigs) {
				Activator.debug(
		"[PeriphAdmin] findDescriptorByAssoc: Found " + assocConfigs.length + " assoc configs", null);
			int i = 0;
			while (i<assocConfigs.length) {
				synchronized (configLock) {
					Dictionary cfgProperties =	assocConfigs[i].getProperties();
					String ap = (String) cfgProperties.get(ASSOC_PERIPHERALS);
					if (null != ap) {
						StringTokenizer st = new StringTokenizer(ap, ",");
						while(st.hasMoreElements()) {
							String el = (String)st.nextElement();
							if (null != per && null != per.getUID() 
																			&& el.equals(per.getUID())) {
								npd = getDescriptor((String)cfgProperties
												.get(ASSOC_DESCRIPTORS));
								if (null != npd) {
									Activator.debug(
													"[PeriphAdmin] findDescriptorByAssoc: Descriptor  found:" 
																																	+ npd.getUID(), null);
									return npd;
								}
							}
						}
					}
					i++;
				}
			}
		}
		return null;
  }
  
  /**
   * Compatibility mode allows any deletion; otherwise the configuration must carry the
   * write-enable marker as "true".
   */
  private boolean isConfigRemovable(Dictionary dict) {
    if(compatibilityMode) {
    		return true;
	  }
	  return (null != dict && null != dict.get(PERIPHERAL_WRITE_ENABLE)
	        && "true".equals(dict.get(PERIPHERAL_WRITE_ENABLE)));
	}

  
  /**
   * Reads numbered controller IDs from 1 until the first missing one, so a gap ends the scan.
   * Properties under the numbered prefix are passed on without it, for example a key ending in
   * ".1.peripheral.type" becomes peripheral.type; existing UIDs are skipped.
   */
  protected void registerPredefinedPeripherals() {
  	BundleContext bc = Activator.getContext();
    int index = 1;
        try {
            String controllerId = null;
            while (null != (controllerId = 
                                    securityUtil.getProperty(PERIPHERAL_BUILTIN_CONTROLLER_PREFIX
                                        + index + ".controllerId"))) { 
                Activator.debug("[PeriphAdmin] registerPredefinedPeripherals: Found: " + controllerId, null);
                //Check if there is such a peripheral already added
                if (null == getPeripheral(controllerId)) { 
                    Properties allProps = PropertyUtils.getProperties(bc);
                    Enumeration keys = allProps.keys();
                    String temp = "peripheral.builtin.controller." + index + ".";
                    String key;
                    Map peripheralProperties = new HashMap();
                    while (keys.hasMoreElements()) {
                        key = (String) keys.nextElement();
                        if (key.startsWith(temp)
                            && !key.equals(temp + "controllerId")) { 
                            String propertyKey = key.substring(temp.length());
                            String value = (String) allProps.get(key);
                            peripheralProperties.put(propertyKey, value);  
                            Activator.debug("[PeriphAdmin] registerPredefinedPeripherals: Adding per property: " 
                                		+ propertyKey + "=" + value, null);
                        }
                    }
                    
                    // Goes through the public addPeripheral, so built-in peripherals are also
                    // persisted as manual ones.
                    addPeripheral(controllerId, peripheralProperties, null);
                    Activator.debug("[PeriphAdmin] registerPredefinedPeripherals: Peripheral registered.", null);
                }
                index++;
            }
        } catch (Exception e) {
            Activator.logError("Error on reading predefined peripherals", e);
        }
  }
  
  
  /**
   * Collects metatype default values by attribute ID. A single default with cardinality 0 stays a
   * plain string; otherwise values are joined as "{a,b}" for positive cardinality or "[a,b]" for
   * negative or zero. Returns null when any metatype part is missing.
   */
  private Dictionary getDefaultValues(String pid, boolean isPID) {
    Dictionary defaultValues = null;
    if (mdmSvc != null) {
        MetaTypeProvider metaTypeInfo = null;
        try {
            metaTypeInfo = mdmSvc.getMetaTypeProvider(pid, false);
        } catch (IOException e) {
        	Activator.logWarning("[fillDefaultValues] MetaTypeProvider for pid: " + pid, e);
        }
        if (metaTypeInfo != null) {
            ObjectClassDefinition ocd = metaTypeInfo
                    .getObjectClassDefinition(pid, null);
            if (ocd != null) {
                AttributeDefinition[] ads = ocd
                        .getAttributeDefinitions(ObjectClassDefinition.ALL);
                if (ads != null) {
                    defaultValues = new Hashtable();
                    for (int j = 0; j < ads.length; j++) {
                        String[] defaults = ads[j].getDefaultValue();
                        if (defaults != null) {
                            if (defaults.length == 1 && ads[j].getCardinality() == 0) {
                                defaultValues.put(ads[j].getID(), defaults[0]);
                            } else {
                                boolean isArray = ads[j].getCardinality() > 0;
                                StringBuffer defs = new StringBuffer(isArray ? "{" : "[");
                                for (int i = 0; i < defaults.length; i++) {
                                    defs.append(defaults[i]).append(',');
                                }
                                defs.deleteCharAt(defs.length() - 1);
                                defs.append(isArray ? "}" : "]");
                                defaultValues.put(ads[j].getID(), defs.toString());
                            }
                        }
                    }
                } else {
                	Activator.logWarning("No Attribude definitions found for pid: " + pid, null);
                }
            } else {
            	Activator.logWarning("No Object class definition found for pid: " + pid, null);
            }
        } else {
        	Activator.logWarning("No Metatype provider found for pid: " + pid, null);
        }
    } else {
    	Activator.logWarning("MetaDataManager is NULL", null);
    }
    return defaultValues;
  }
  
  void setCompatibilityMode(boolean mode) {
  	compatibilityMode = mode;
  }
  /**
   * Callback for PrivilegedRunner; the type selects the call and the meaning of the arguments.
   * Without Configuration Admin the configuration cases return null, which callers treat as no
   * configuration.
   */
  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) 
  																																		throws IOException, InvalidSyntaxException{
  	ConfigurationAdmin cm = cmSvc;
  	switch(type) {
	  	case POST_EVENT:
	  		 ((EventAdmin)arg1).postEvent((Event)arg2);
	  		 break;
	  	case LIST_CONFIGURATIONS:
	  		if (null != cm) {
	  			return cm.listConfigurations((String)arg1);
	  		}
	  		break;
	  	case CREATE_FACTORY_CONFIGURATION:
	  		if (null != cm) {
	  			return cm.createFactoryConfiguration((String)arg1, (String)arg2);
	  		}
	  		break;
	  	case CREATE_THREAD:
	  		return ThreadUtils.createThread(null, (Runnable)arg1, 
									   (String)arg2);
	  	default:
	  		break;
  	}
  	return null;	
  }
  
  /*
   * Lists configurations as a privileged action.
   */
  private Configuration[] listConfigurationsSecure(String filter) 
			throws Exception {
		// Returns null when no configuration matches or Configuration Admin is absent; callers
		// test for null rather than an empty array.
		return (Configuration[])PrivilegedRunner.doPrivileged(null, this, LIST_CONFIGURATIONS, filter);
  }

}
