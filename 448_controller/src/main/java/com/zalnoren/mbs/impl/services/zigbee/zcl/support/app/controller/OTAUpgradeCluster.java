/*
 * Serves the OTA Upgrade cluster and publishes it as an OTAUpgradeAdmin service. Each device that
 * lists cluster 0x0019 among its output clusters gets one OTAUpgradeDevice, kept in a map keyed by
 * the IEEE address hex string. That object is created lazily by either lookup helper and loaded
 * from storage when its state is NORMAL. Incoming cluster commands, device announces and device
 * removals are forwarded to it, while the admin methods drive it from outside. Per-device
 * properties are stored through the manager's database methods under this cluster's ID, the
 * connection's panServicePid and the IEEE string.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Cluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ReceivedCommand;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityDelegate;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * OTA Upgrade cluster implementation.
 */
public class OTAUpgradeCluster extends Cluster implements OTAUpgradeAdmin {

	/** Constant identifies the OTA Upgrade cluster. */
	public static final String 									ID  = Id(0x0104, 0x0019, true);

	/**
	 * With no configured value, retries default to zero.
	 */
	private final static int 									DEFAULT_MAX_RETRIES 			= 0;
	
	/** OTAUpgrade processes for each device. */
	private final Map<String, OTAUpgradeDevice>					otaUpgradeProcesses 			= new HashMap<String, OTAUpgradeDevice>();
	/** Service registration for OTAUpgradeAdmin service. */
	private ServiceRegistration<OTAUpgradeAdmin>				sRegOTA;
	
	/** The maximum number of retries. */
	private int 												iMaxRetries 					= DEFAULT_MAX_RETRIES;
	
	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            The connection manager.
	 * @param bc
	 *            The bundle context.
	 */
	public OTAUpgradeCluster(ClustersManager manager, BundleContext bc, Log log) {
		super(manager, 0x0104, 0x0019, true, bc, log);
	}
	
	public void setMaximumReties(Integer maxReties) {
		// A null argument resets the count to the default.
		iMaxRetries = maxReties == null ? DEFAULT_MAX_RETRIES : maxReties.intValue();
		if (log.getDebug()) {
			log.debug(LOG_PREFIX + "Set the maximum number of retries: " + iMaxRetries, null);
		}
	}
	
	protected int getMaximumReties() {
		return iMaxRetries;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>For registering and unregistering OTAUpgradeAdmin service.
	 */
	public void setMessageFilter(String messageFilter) {
		super.setMessageFilter(messageFilter);
		// Any earlier registration is dropped first, so repeated calls never leave two services; a
		// null filter leaves the admin service unregistered.
		if (sRegOTA != null) {
			log.info(LOG_PREFIX + "Unregister service OTAUpgradeService.");
			sRegOTA.unregister();
			sRegOTA = null;
		}
		if (messageFilter != null) {
			sRegOTA = bc.registerService(OTAUpgradeAdmin.class, 
					SecurityDelegate.wrap(OTAUpgradeAdmin.class, this, null, bc), null);
			log.info(LOG_PREFIX + "Service OTAUpgradeService was registered.");
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Dispose methods and unregister service.
	 */
	public void dispose() {
		// The admin service is withdrawn before the base class is disposed.
		if (sRegOTA != null) { 
			sRegOTA.unregister();
			sRegOTA = null;
		}
		super.dispose();
	}

	/**
	 * {@inheritDoc}
	 * <p>For loading OTAUpgradeDevice instances for each device within connection.
	 */
	public void handleCoordinatorConnection(String pid, CoordinatorConnection connection) {
		// For a new connection, every category stored for this cluster and PID is taken as an IEEE
		// address. Each one that parses to 8 bytes and matches a device with the OTA client
		// cluster gets its OTAUpgradeDevice created and loaded. Unparseable entries are logged and
		// skipped, and a null connection does nothing here.
		if (connection != null) {
			List<String> categories = cManager.dbListCategories(getId(), pid);
			for (String ieee : categories) {
				try {
					byte[] ieeeAddress = ByteUtils.parseHexData(ieee, 8);
					if (ieeeAddress != null) {
						getOTAUpgradeByDeviceInternal(ieeeAddress, null);
					}
				} catch (Exception e) {
					log.warning(LOG_PREFIX + "Unknown property category (IEEE Address): " + ieee, e);
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>For handling device announce.
	 */
	protected void processDeviceAnnounce(byte[] nwkAddress, byte[] ieeeAddress) {
		// The per-device object is told about the announce before the base class handles it.
		OTAUpgradeDevice ota = getOTAUpgradeByDeviceInternal(ieeeAddress, nwkAddress);
		if (ota != null) {
			ota.onDeviceAnnounce();
		}
		super.processDeviceAnnounce(nwkAddress, ieeeAddress);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>For handling device remove.
	 */
	protected void processDeviceRemoved(String pid, byte[] ieeeAddress) {
		String ieee = ByteUtils.bytesToHexStringAsIs(ieeeAddress);
		// Removing the map entry means a later lookup builds and loads a fresh OTAUpgradeDevice.
		OTAUpgradeDevice ota = otaUpgradeProcesses.remove(ieee);
		if (ota != null) {
			ota.onDeviceRemoved(pid);
		}
		super.processDeviceRemoved(pid, ieeeAddress);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>Processes OTA Upgrade specific commands.
	 */
	protected boolean processClusterCommand(CommandDescription cd,
			Object[] payload, ReceivedCommand iReceivedCmd)
			throws ZigBeeException {
		int commandId = cd.getIdentifier();
		// Manufacturer-specific commands only get a success default response and are reported
		// handled. Others go to the device's OTA object, or to the base class when the sender is
		// unknown or has no OTA client cluster.
		if (iReceivedCmd.isManufacturerSpecific()) {
			sendDefaultResponse(iReceivedCmd, commandId, 0x00);
		} else {
			OTAUpgradeDevice ota = getOTAUpgradeByDeviceInternal(iReceivedCmd.getIEEEAddress(), iReceivedCmd.getNwkAddress());
			if (ota != null) {
				return ota.processClusterCommand(commandId, payload, iReceivedCmd);
			} else {
				return super.processClusterCommand(cd, payload, iReceivedCmd);
			}
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void start(byte[] ieeeAddress, int endpoint, URL location, Map<String, ?> parameters) throws IOException {
		// Like the other admin methods, this throws IllegalArgumentException for a null address,
		// an unknown device or one without the OTA client cluster.
		getOTAUpgradeByDevice(ieeeAddress).start(location, endpoint, parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancel(byte[] ieeeAddress) throws IOException {
		getOTAUpgradeByDevice(ieeeAddress).cancel();
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateParamters(byte[] ieeeAddress, Map<String, ?> parameters) throws IOException {
		getOTAUpgradeByDevice(ieeeAddress).updateParamters(parameters);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public OTAUpgradeStatus getStatus(byte[] ieeeAddress) {
		// Asking for status creates and loads the per-device object when none exists yet.
		return getOTAUpgradeByDevice(ieeeAddress).getStatus();
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> dbLoadProperties(byte[] ieeeAddress) {
		// Returns null when the device, and so its connection PID, cannot be found.
		Map<String, Object> properties = null;
		String connectionPid = getConnectionPidByDevice(ieeeAddress);
		if (connectionPid != null) {
			properties = cManager.dbLoadProperties(getId(), connectionPid, ByteUtils.bytesToHexStringAsIs(ieeeAddress));
		}
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dbStoreProperties(byte[] ieeeAddress, Map<String, Object> properties) {
		// Storing is skipped when the connection PID cannot be resolved, apart from the warning
		// logged by the lookup.
		String connectionPid = getConnectionPidByDevice(ieeeAddress);
		if (connectionPid != null) {
			cManager.dbStoreProperties(getId(), connectionPid, ByteUtils.bytesToHexStringAsIs(ieeeAddress), properties);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void dbRemoveCategory(byte[] ieeeAddress) {
		// Resolves the connection PID from the device; when it is null nothing is removed.
		dbRemoveCategory(getConnectionPidByDevice(ieeeAddress), ieeeAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	public void dbRemoveCategory(String connectionPid, byte[] ieeeAddress) {
		if (connectionPid != null) {
			cManager.dbRemoveCategory(getId(), connectionPid, ByteUtils.bytesToHexStringAsIs(ieeeAddress));
		}
	}
	
	/*================================== Helpers ===================================*/
	
	/**
	 * Get the OTA properties for a given device.
	 * 
	 * @param ieeeAddress
	 *            the IEEE address of the device
	 * @return OTA properties for a given device
	 */
	private OTAUpgradeDevice getOTAUpgradeByDevice(byte[] ieeeAddress) {
		// Unlike getOTAUpgradeByDeviceInternal, this throws instead of returning null, and keys
		// the map by the address passed in rather than the one the device reports.
		if (ieeeAddress == null) {
			throw new IllegalArgumentException("Device with IEEE addres can not be null!");
		}
		String ieee = ByteUtils.bytesToHexStringAsIs(ieeeAddress);
		ZigBeeDevice device = getDeviceByIEEEAddress(ieeeAddress, null);
		if (device == null) {
			throw new IllegalArgumentException("Device with IEEE addres " + ieee + " was not found!");
		}
		if (!hasOTAUpgradeCluster(device)) {
			throw new IllegalArgumentException("OTA Upgrade client cluster was not found for device with IEEE addres " + ieee);
		}
		OTAUpgradeDevice ota = otaUpgradeProcesses.get(ieee);
		if (ota == null) {
			ota = new OTAUpgradeDevice(ieeeAddress, this, log, bc);
			otaUpgradeProcesses.put(ieee, ota);
			// Only a newly created object in NORMAL state is loaded; existing map entries are
			// returned as they are.
			if (ota.getState() == OTAUpgradeStatus.State.NORMAL) {
				ota.load();
			}
		}
		return ota;
	}
	
	/**
	 * Checks whether the node needs OTA properties.
	 * 
	 * @param ieeeAddress
	 *            the IEEE address of the device
	 * @param nwkAddress the network address of the device
	 * @return OTAUpgradeDevice instance or null if OTA Upgrade is not supported.
	 */
	private OTAUpgradeDevice getOTAUpgradeByDeviceInternal(byte[] ieeeAddress, byte[] nwkAddress) {
		// Returns null for an unknown device, one without the OTA client cluster, or one reporting
		// no IEEE address; the map key comes from the address the device itself reports.
		ZigBeeDevice device = getDeviceByIEEEAddress(ieeeAddress, nwkAddress);
		if (device == null) {
			return null;
		} else if (!hasOTAUpgradeCluster(device)) {
			return null;
		}
		byte[] dAddress = device.getIEEEAddress();
		if (dAddress == null) {
			return null;
		}
		String ieee = ByteUtils.bytesToHexStringAsIs(dAddress);
		OTAUpgradeDevice ota = otaUpgradeProcesses.get(ieee);
		if (ota == null) {
			otaUpgradeProcesses.put(ieee, ota = new OTAUpgradeDevice(dAddress, this, log, bc));
			if (ota.getState() == OTAUpgradeStatus.State.NORMAL) {
				ota.load();
			}
		}
		return ota;
	}
	
	/**
	 * Check whether OTA Upgrade is supported.
	 * 
	 * @param device
	 *            the ZigBee device
	 * @return true if OTA Upgrade is supported, otherwise - false.
	 */
	private boolean hasOTAUpgradeCluster(ZigBeeDevice device) {
		boolean hasCluster = false;
		// Scans each active endpoint's output cluster list for 0x0019, this cluster's ID; null
		// endpoint, descriptor or cluster lists count as no match.
		int[] endpoints = device.getActiveEndpoints();
		if (endpoints == null) {
			return false;
		}
		for (int i = 0; i < endpoints.length; i++) {
			SimpleDescriptor sd = device.getSimpleDescriptor(endpoints[i]);
			if (sd != null) {
				int[] clusters = sd.getOutputClusterList();
				if (clusters != null) {
					for (int j = 0; j < clusters.length; j++) {
						int cluster = clusters[j];
						if (0x0019 == cluster) {
							hasCluster = true;
							break;
						}
					}
				}
			}
		}
		return hasCluster;
	}
	
	private String getConnectionPidByDevice(byte[] ieeeAddress) {
		// The connection PID is the panServicePid property of the device's coordinator connection;
		// an unknown device logs a warning and yields null.
		ZigBeeDevice device = getDeviceByIEEEAddress(ieeeAddress, null);
		if (device == null) {
			log.warning(LOG_PREFIX + "Device not found: " + ByteUtils.bytesToHexString(ieeeAddress), null);
			return null;
		}
		return (String) device.getCoordinatorConnection().getConnectionProperties().get("panServicePid");
	}
	
	/*================================== END - Helpers ===================================*/
}
