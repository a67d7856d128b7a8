package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Cluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ReceivedCommand;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Configurable IASZone cluster implementation.
 */
public class IASZoneCluster extends Cluster {

	/** Constant identifies the IAS Zone cluster. */
	public static final String ID           = Id(0x0104, 0x0500, false);

	/** Map for zones identifiers: IEEE address -> ID. */
	private final Map<String, Integer> iZonesIds = new HashMap<String, Integer>();
	/** Identifies zone ids. */
	private int iZonesIdCounter;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the connection manager.
	 * @param bc
	 *            the current bundle context
	 * @param log
	 *            the current bundle log
	 */
	public IASZoneCluster(ClustersManager context, BundleContext bc, Log log) {
		super(context, 0x0104, 0x0500, false, bc, log);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>Processes IAS Zone specific commands.
	 */
	protected boolean processClusterCommand(CommandDescription cd, Object[] params,
			ReceivedCommand iReceivedCmd) throws ZigBeeException {
		// Manufacturer-specific commands are ignored, and true is always returned, so the command
		// is never passed to the base class.
		if (!iReceivedCmd.isManufacturerSpecific()) {
			if (cd.getIdentifier() == 0x1) {
				enroll(iReceivedCmd);
			} else if (cd.getIdentifier() == 0x0) {
				sendDefaultResponse(iReceivedCmd, 
						0x0, 
						0x00);
			}
		}
		return true;
	}

	
	/**
	 * Processing enroll request command. 
	 * 
	 * @param iReceivedCmd
	 *            the received command
	 * @throws ZigBeeException
	 */
	private void enroll(ReceivedCommand iReceivedCmd) throws ZigBeeException {
		String ieeeAddress = ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress());
		if (log.getDebug()) {
			log.debug(LOG_PREFIX
					+ "Received ZONE_ENROLL_REQ from device: " + ieeeAddress, null);
		}
		// Zone ids are handed out in arrival order starting at 0 and kept per IEEE address, so a
		// device that enrolls again gets the same id; the map is never cleared.
		Integer zoneId = iZonesIds.get(ieeeAddress);
		if (zoneId == null) {
			zoneId = new Integer(iZonesIdCounter++);
			iZonesIds.put(ieeeAddress, zoneId);
		}
		// The response carries status 0x00 and the zone id.
		Object[] response = { new Integer(0x00), new Integer(zoneId.intValue()) };
		sendResponse(iReceivedCmd, getClusterDescription()
				.getClientSectionDescription().getGeneratedCommandDescription(0), response,
				true);
		if (log.getDebug()) {
			log.debug(LOG_PREFIX
					+ "Device " + ieeeAddress + " was enrolled.", null);
		}
	}
}
