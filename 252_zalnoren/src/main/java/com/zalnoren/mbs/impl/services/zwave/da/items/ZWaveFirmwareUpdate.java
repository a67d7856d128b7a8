/*
 * Drives a firmware update for one Z-Wave node and reports its progress as a FirmwareUpdateStatus
 * property. init caches the command class's firmware metadata report and registers an OSGi
 * EventHandler on the firmware update event topics. start publishes PENDING and hands the
 * controller a stream opened from the given URL. The handler turns the later running, failed,
 * cancelled and succeeded events into new statuses and publishes each one. It unregisters itself
 * once the state is no longer RUNNING, and start registers it again for the next run. The status
 * field is shared between start, cancel and the handler, and each transition replaces it with a
 * new object. getVersion builds the version string from cached version data.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.impl.services.zwave.da.items.osgi.Activator;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateState;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.zwave.commandclasses.CCFirmwareUpdateMD;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Binds to the firmware update metadata command class, which is also the only required command
 * class; version 2 is implemented.
 */
@ZWaveCommandClassId(CCFirmwareUpdateMD.COMMAND_CLASS_FIRMWARE_UPDATE_MD)
@ZWaveRequiredCommandClasses({ CCFirmwareUpdateMD.COMMAND_CLASS_FIRMWARE_UPDATE_MD })
@ZWaveCommandClassVersion(0x80000000)
@ZWaveImplementedCommandClassVersion(2)
@LogSource
public class ZWaveFirmwareUpdate extends ZWaveMetaDeviceClass implements
		FirmwareUpdate {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveFirmwareUpdate.class);

	// Supplies the manufacturer and firmware ids passed to the controller in start; set to null in
	// dispose.
	private CCFirmwareUpdateMD.FirmwareMDReport fwupReport;
	//cached devices version
	private String version;
	// Null until the first start; each transition replaces it and publishes it as property
	// "status".
	private FirmwareUpdateStatus status;
	// Null whenever no handler is registered; start checks it to decide whether to register again.
	private ServiceRegistration<EventHandler> fwUpdateListenerReg;
	
	/* 
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#init(com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess)
	 */
	public void init(ZWaveNetworkAccess zwNetAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zwNetAccess);
		
		final int methodId = 9;
		
		// Trace the following message for debug purpose
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveFirmwareUpdate.java", 79, methodId, "Initializing - ZWaveFirmwareUpdate", new Object[]{});
		}
		//Init command class 
		CCFirmwareUpdateMD ccFwup = (CCFirmwareUpdateMD) this
				.getCommandClass(CCFirmwareUpdateMD.COMMAND_CLASS_FIRMWARE_UPDATE_MD);
		// Takes the report cached by the command class; this can be null, and start then falls
		// back to -1 ids.
		fwupReport = ccFwup.getCachedFirmwareMD();
		//adding a listener 
		registerFirmwareUpdateListener();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.maintenance.FirmwareUpdate#getVersion()
	 */
	public String getVersion() throws IOException {
		
		final int methodId = 8;
		
		// Searches for the command class cast to CCVersion, using the device, secure flag and
		// channel; the result may be null.
		CCVersion ccver = 
				(CCVersion) ZWaveHDMAdapterUtils
						.getCommandClassDeepSearch(0x86,
								this.zwNetAccess.getDevice(),
								this.zwNetAccess.isSecure(),
								this.zwNetAccess.getChannel());
		CCVersion.VersionReport versionReport = null;
		// If the command class or its cached report is missing, the previously built string is
		// returned, or null if none was ever built. Example: application version 3 and sub-version
		// 12 give "3.12".
		if (ccver != null) {
			versionReport = ccver.getCachedFirmwareVersions();
			if (versionReport != null) {
				version = versionReport.applicationVersion
						+ "."
						+ versionReport.applicationSubVersion;
			}
		}
			
		return version;
		
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.maintenance.FirmwareUpdate#getStatus()
	 */
	public FirmwareUpdateStatus getStatus() throws IOException {
		
		final int methodId = 7;
		
		return status;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.maintenance.FirmwareUpdate#start(java.lang.String)
	 */
	public void start(String location) throws IOException {
		
		final int methodId = 14;
		
		// Only PENDING and RUNNING block a new start; a run may be restarted after FAILED,
		// CANCELED or SUCCEEDED.
		if (status != null
				&& (status.getState() == FirmwareUpdateState.PENDING || status
						.getState() == FirmwareUpdateState.RUNNING)) {
			throw new IllegalStateException("Already started.");
		}
		// -1 stands in for each id when no metadata report was cached.
		int manufacturerId = fwupReport != null ? fwupReport.manufacturerId
				: -1;
		int firmwareId = fwupReport != null ? fwupReport.firmwareId : -1;
		// The handler unregisters itself after each run ends, so a new run must register it again
		// before events arrive.
		if (fwUpdateListenerReg == null) {
			registerFirmwareUpdateListener();
		}
		// Published before the controller call so that observers see PENDING with progress 0.
		status = new FirmwareUpdateStatus(location,
				FirmwareUpdateState.PENDING, (byte) 0);
		zwNetAccess.deviceClassObjectPropertyChanged("status", status);
		try {
			// Any failure here becomes FAILED, keeping the URL and progress, with protocol status
			// -1 and the exception message. This includes a malformed URL, a stream that cannot be
			// opened, or an error from the controller.
			zwNetAccess.getController().firmwareUpdate(
					zwNetAccess.getDevice().getNodeID(), manufacturerId,
					firmwareId, new URL(location).openStream());
		} catch (Exception e) {
			status = new FirmwareUpdateStatus(status.getUrl(),
					FirmwareUpdateState.FAILED, status.getProgress(), -1,
					e.getMessage());
			logger.trace_error_new("ZWaveFirmwareUpdate.java", 243, methodId, e, "Error updating firmware for node: %d", new Object[]{ zwNetAccess.getDevice().getNodeID() });
		} finally {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveFirmwareUpdate.java", 246, methodId, "", new Object[]{});
			}
			// Publishes either PENDING, when the hand-off succeeded and later events carry the
			// progress, or FAILED.
			zwNetAccess.deviceClassObjectPropertyChanged("status", status);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.items.maintenance.FirmwareUpdate#cancel()
	 */
	public void cancel() throws IOException {
		
		final int methodId = 1;
		
		try {
			// Status becomes CANCELED only if the controller call returns normally. Otherwise the
			// status stays unchanged and the error is wrapped in an IOException; the finally block
			// republishes the status in both cases.
			zwNetAccess.getController().cancelFirmwareUpdate(
					zwNetAccess.getDevice().getNodeID());
			status = new FirmwareUpdateStatus(status.getUrl(),
					FirmwareUpdateState.CANCELED, status.getProgress(), -1,
					null);
		} catch (Exception e) {
			logger.trace_warning_new("ZWaveFirmwareUpdate.java", 278, methodId, e, "", new Object[]{});
			throw new IOException("Error while canceling the FirwareUpdate!" + e.getMessage());
		} finally {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveFirmwareUpdate.java", 282, methodId, "", new Object[]{});
			}
			zwNetAccess.deviceClassObjectPropertyChanged("status", status);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#getDeviceClassInterface()
	 */
	public Class<?> getDeviceClassInterface() {
		return FirmwareUpdate.class;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#processWakeUp()
	 */
	public void processWakeUp() {}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#processNIF()
	 */
	public void processNIF() {}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#doInitialRead()
	 */
	public void doInitialRead() {
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClass#doFakeInitialRead()
	 */
	public void doFakeInitialRead() {
	}

	/**
	 * NO-OP
	 */
	public void poll() throws Exception {
	}
	
	/**
	 * NO-OP 
	 */
	protected void doGetAfterSet(int property, int parameter) throws Exception {
	}
	
	// Removes the event handler before the base class disposes of the object.
	@Override
	public void dispose() {
		// remove listener
		unregisterFirmwareUpdateListener();
		this.fwupReport = null;
		super.dispose();
	}
	
	private final void registerFirmwareUpdateListener() {
		
		final int methodId = 13;
		// check if listener is registered
		if (fwUpdateListenerReg == null) {
			// A one-entry table with capacity 1 and load factor 1.
			final Dictionary<String, String> props = new Hashtable<String, String>(1, 1);	
			// The wildcard subscribes to every sub-topic of the firmware update events; the
			// handler acts on four of them.
			props.put("event.topics", "mbs/zwave/device/firmware/update/*");
			// Under a security manager, registration runs as a privileged action, so permission
			// checks stop at this frame instead of including the callers.
			if (System.getSecurityManager() != null) {
				fwUpdateListenerReg = AccessController.doPrivileged(new PrivilegedAction<ServiceRegistration<EventHandler>>() {
					public ServiceRegistration<EventHandler> run() {
						return Activator.bundleContext.registerService(
								EventHandler.class,
								new FWUpdateListener(), props);
					}
				});
			} else {
				fwUpdateListenerReg = Activator.bundleContext.registerService(
						EventHandler.class,
						new FWUpdateListener(), props);
			}
		} else { // if it is registered - then just trace a warning
			// A second registration is skipped; only a warning is logged.
			logger.trace_warning_new("ZWaveFirmwareUpdate.java", 364, methodId, "listener is not unregistered", new Object[]{});
		}
	}
	
	private final void unregisterFirmwareUpdateListener() {
		
		final int methodId = 15;
		// check if listener is registered
		if (fwUpdateListenerReg != null) {
			// unregister listener
			try {
				// unregister throws IllegalStateException when the registration is already gone;
				// the field is cleared in both cases.
				fwUpdateListenerReg.unregister();
			} catch (IllegalStateException e) {
				logger.trace_warning_new("ZWaveFirmwareUpdate.java", 375, methodId, "already unregistered", new Object[]{});
			}
			fwUpdateListenerReg = null;
		} else { // if it is not registered - then just trace a warning
			logger.trace_warning_new("ZWaveFirmwareUpdate.java", 379, methodId, "already unregistered", new Object[]{});
		}
	}
	
	
	/** Listener for firmware update events */
	public class FWUpdateListener implements EventHandler {

		/* (non-Javadoc)
		 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
		 */
		public void handleEvent(Event event) {
			
			final int methodId = 17;
			
			String topic = event.getTopic();
			// Read for every topic and carried into each new status; it may be null.
			Integer protocolStatus = (Integer) event.getProperty("mbs.zwave.device.firmware.update.status");
			// Topics are matched exactly; any other sub-topic leaves the status as it is but still
			// reaches the unregister check and the publish below.
			if ("mbs/zwave/device/firmware/update/running".equals(topic)) {
				
				// The progress is narrowed to a byte; for example, 57 stays 57.
				Integer progress = (Integer) event.getProperty("mbs.zwave.firmware.update.progress");
				status = new FirmwareUpdateStatus(status.getUrl(),
						FirmwareUpdateState.RUNNING, progress.byteValue(), protocolStatus, null);
					
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveFirmwareUpdate.java", 398, methodId, " progress changed: %d", new Object[]{ progress });
				}
			} else if ("mbs/zwave/device/firmware/update/failed".equals(topic)) {
				
				Exception ex = (Exception) event.getProperty("mbs.zwave.device.firmware.update.error");
				status = new FirmwareUpdateStatus(status.getUrl(),
						FirmwareUpdateState.FAILED, status.getProgress(), protocolStatus, ex != null ? ex.getMessage() : null);
				
			} else if ("mbs/zwave/device/firmware/update/cancelled".equals(topic)) {
				
				status = new FirmwareUpdateStatus(status.getUrl(),
						FirmwareUpdateState.CANCELED, status.getProgress(), protocolStatus, null);
				
			} else if ("mbs/zwave/device/firmware/update/succeedded".equals(topic)) {
				
				status = new FirmwareUpdateStatus(status.getUrl(),
						FirmwareUpdateState.SUCCEEDED, status.getProgress(), protocolStatus, null);
				
			}

			// Any state other than RUNNING ends the subscription, including PENDING left unchanged
			// by an unmatched topic; the next start registers the handler again.
			if (status.getState() != FirmwareUpdateState.RUNNING) {
				unregisterFirmwareUpdateListener();
			}

			if (logger.enabled) {
				logger.trace_debug_new("ZWaveFirmwareUpdate.java", 425, methodId, "will fire status change", new Object[]{});
			}
			
			// Published after every event, including events whose topic matched nothing.
			zwNetAccess.deviceClassObjectPropertyChanged("status", status);
				
		}

	}

}
