package com.zalnoren.mbs.services.zigbee.zcl.utils;

import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class provided default implementation of the <code>EventHandler</code>
 * interface to be used handle and distribute frames received by the ZigBee
 * Connector component.
 */
@ConsumerType
public abstract class ZCLMessagesHandler implements EventHandler {

	/**
	 * The <code>ZCLMetaDataService</code>.
	 */
	protected ZCLMetaDataService zclMetaDataService;

	/** The log. */
	protected Log log;

	/**
	 * Creates new instance.
	 * 
	 * @param zclMetaDataService
	 *            the <code>ZCLMetaDataService</code> service object
	 * @param log
	 *            the <code>Log</code> object to be used for error reporting.
	 */
	public ZCLMessagesHandler(ZCLMetaDataService zclMetaDataService, Log log) {
		this.zclMetaDataService = zclMetaDataService;
		this.log = log;
	}

	/**
	 * Handles received ZCL frames.
	 * 
	 * @param panId
	 *            the id of the PAN service through which the responses are
	 *            arrived
	 * @param ieeeAddressBytes
	 *            extended IEEE Address of the source device
	 * @param shortAddressBytes
	 *            short Address of the source device
	 * @param srcEPId
	 *            the identifier of the source endpoint
	 * @param destEPId
	 *            the identifier of the destination endpoint
	 * @param profile
	 *            the <code>ProfileDescription</code> instance
	 * @param cluster
	 *            the <code>ClusterDescription</code> instance describing
	 *            cluster
	 * @param command
	 *            the <code>CommandDescription</code> instance describing
	 *            command
	 * @param frameControl
	 *            the frame control bitmap
	 * @param manufacturerCode
	 *            the manufacturer code of the frame
	 * @param tsn
	 *            the frame transaction sequence identifier
	 * @param parameterValues
	 *            the values of all parameters of the command specified by the
	 *            description
	 * @see CommandDescription#getParameterDescriptions()
	 */
	protected abstract void handleZCLNotification(String panId,
			byte[] ieeeAddressBytes, byte[] shortAddressBytes, int srcEPId,
			int destEPId, ProfileDescription profile,
			ClusterDescription cluster, CommandDescription command,
			int frameControl, int manufacturerCode, int tsn,
			Object[] parameterValues);

	/**
	 * @see EventHandler#handleEvent(Event)
	 */
	public void handleEvent(final Event event) {
		// Unboxing throws NullPointerException when the event lacks profile.id; the same holds for
		// cluster.id below.
		int profileId = (Integer) event.getProperty("profile.id");
		// A profile id of 0 marks a ZDP message, which this handler does not process.
		if (profileId == 0) {
			// This is a ZDP message - ignore it.
			return;
		}
		String panId = (String) event.getProperty("pan.service.pid");
		byte[] ieeeAddrBytes = (byte[]) event
				.getProperty("ieee.address");
		byte[] shortAddrBytes = (byte[]) event
				.getProperty("network.address");
		Integer srcEPIdInt = (Integer) event.getProperty("source.endpoint");
		// A missing endpoint property becomes -1 rather than failing.
		int srcEPId = (srcEPIdInt == null)? -1:srcEPIdInt.intValue();
		Integer destEPIdInt = (Integer) event.getProperty("destination.endpoint");
		int destEPId = (destEPIdInt == null)? -1:destEPIdInt.intValue();
		int cId = (Integer) event.getProperty("cluster.id");
		ZCLFrame frame = (ZCLFrame) event.getProperty("frame");

		if (frame == null) {
			if (log != null) {
				log.error("No frame contained in the ZigBee event!", null);
			}
			return;
		}

		int frameControl = frame.getFrameControl();
		int manufacturerCode = frame.getManufacturerCode();
		int tsn = frame.getTransactionId();
		boolean isGeneralCommand = !FrameControlImpl
				.isClusterSpecificFrame(frameControl);
		boolean isGeneratedByServer = FrameControlImpl
				.isServerInitiatedFrame(frameControl);
		int commandId = frame.getCommandIdentifier();
		ProfileDescription profile = zclMetaDataService
				.getProfileDescription(profileId);
		ClusterDescription cluster = null;
		// The manufacturer extension is tried first; on a miss it falls back to the general
		// cluster.
		if (FrameControlImpl.isManufacturerSpecificFrame(frameControl)) {
			cluster = zclMetaDataService.getClusterExtension(cId,
					Integer.MAX_VALUE, manufacturerCode);
		}
		if (cluster == null) {
			cluster = zclMetaDataService.getGeneralClusterDescription(cId,
					Integer.MAX_VALUE);
		}
		if (cluster == null) {
			if (log != null) {
				log.error("No metadata available for cluster: " + cId, null);
			}
			return;
		}
		CommandDescription command = null;
		// General commands are looked up in the shared general-commands description, generated
		// first, then received.
		if (isGeneralCommand) {
			ClusterDescription gcluster = zclMetaDataService
					.getGeneralCommandsDescription();
			if (gcluster == null) {
				if (log != null) {
					log.error("No metadata available for General ZCL commands!",null);
				}
				return;
			}
			// The command may still be null here; it is passed on to the parser as it is.
			command = gcluster.getServerSectionDescription()
					.getGeneratedCommandDescription(commandId);
			if (command == null) {
				command = gcluster.getServerSectionDescription()
						.getReceivedCommandDescription(commandId);
			}
		} else if (isGeneratedByServer) {
			command = cluster.getServerSectionDescription()
					.getGeneratedCommandDescription(commandId);
		} else {
			// For a cluster-specific frame, the frame direction picks the generated or received
			// command list of the server section.
			command = cluster.getServerSectionDescription()
					.getReceivedCommandDescription(commandId);
		}
		Object[] parameterValues = null;
		try {

			// Without a device, both encodings stay null and the parser gets null encodings.
			ZigBeeDevice zigBeeDevice = getNotifiedDevice(ieeeAddrBytes, panId);
			String octetStringEncoding = null;
			String charStringEncoding = null;
			if (zigBeeDevice != null) {
				InternalDescriptor iDescriptor = zigBeeDevice
						.getInternalDescriptor();
				if (iDescriptor != null) {
					octetStringEncoding = iDescriptor.getOctetStringEncoding();
					charStringEncoding = iDescriptor.getCharStringEncoding();
				}
			}
			parameterValues = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
					command, frame, octetStringEncoding, charStringEncoding);
		} catch (Throwable t) {
			if (log != null) {
				log.error("Error while parsing ZCL frame "
						+ ByteUtils.bytesToHexString(frame.getFrameData()), t);
			}
			return;
		}

		try {
			handleZCLNotification(panId, ieeeAddrBytes, shortAddrBytes, srcEPId,
					destEPId, profile, cluster, command, frameControl,
					manufacturerCode, tsn, parameterValues);
		} catch (Throwable t) {
			if (log != null) {
				log.error(
						"Error while delivering ZCL notification from ZigBee device "
								+ ByteUtils.bytesToHexString(ieeeAddrBytes), t);
			}
		}
	}

	/**
	 * Tries to retrieve a <code>ZigBeeDevice</code> instance identified by its
	 * IEEE address and pan service id.
	 * 
	 * @param ieeeAddrBytes
	 *            extended IEEE address of the device
	 *            
	 * @param panId
	 *            the id of the PAN service
	 * @return the <code>ZigBeeDevice</code> instance or <code>null</code>
	 *         if the device is not registered or currently not available.
	 */
	protected ZigBeeDevice getNotifiedDevice(byte[] ieeeAddrBytes,String panId) {
		// The default returns null, so unless a subclass overrides this, no device-specific string
		// encodings are applied.
		return null;
	}

}
