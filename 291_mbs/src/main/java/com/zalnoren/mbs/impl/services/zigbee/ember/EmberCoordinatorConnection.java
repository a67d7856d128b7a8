/*
 * Drives a ZigBee network coprocessor over EZSP, through an SPI or a UART communicator chosen by a
 * constructor flag. It negotiates the protocol version, applies configuration values, policies,
 * trust center settings and endpoints taken from a properties dictionary, forms or restores the
 * PAN, and can flash new firmware through a bootloader handler. EZSP requests are built with the
 * current ezspProtocolVersion, so the version exchange in setVersion has to settle that value
 * before other commands are sent. The properties dictionary is shared state: methods read settings
 * from it and write back values they discover, such as firmwareVersion, panId, extPanId and
 * currentChannel, which later steps depend on.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.impl.services.zigbee.ember.spi.EmberCommunicatorSPI;
import com.zalnoren.mbs.impl.services.zigbee.ember.spi.NetworkScanHandlerSPI;
import com.zalnoren.mbs.impl.services.zigbee.ember.spi.ResetHandlerSPI;
import com.zalnoren.mbs.impl.services.zigbee.ember.uart.EmberCommunicatorUART;
import com.zalnoren.mbs.impl.services.zigbee.ember.uart.NetworkScanHandler;
import com.zalnoren.mbs.impl.services.zigbee.ember.uart.ResetHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.NodeDiscoveryServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberConstants;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ActiveEndpointResponse;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAndServiceDiscoveryServices;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptorResponse;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zdo.obj.DeviceAndServiceDiscoveryServicesImpl;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Subclasses decide the order of the configuration steps in configure and supply the bootloader
 * handler. TimerListener is implemented so the wildcard transient link key can be added again when
 * the timer set in configureTCPolicy fires.
 */
public abstract class EmberCoordinatorConnection extends CommCoordinatorConnection implements TimerListener {

	/**
	 * Prefix put in front of log and exception messages written by this class.
	 */
	public static final String MODULE = "[EmberCoordinatorConnection] ";

	public static final byte ADDRESS_TABLE_SIZE = 0x0E;

	/** Used to set configuration after network reset. */
	public static final byte SET_CONFIG_AFTER_RESET = 0x00;

	/** Used to set always configuration. */
	public static final byte SET_CONFIG_ALWAYS = 0x01;

	/**
	 * Manager passed in by the creator; firmwareUpdate asks it for the bundled firmware image and
	 * its version string for the current transport.
	 */
	protected EmberCoordinatorConnectionManager ccManager;

	/**
	 * Not assigned in this class; closeConnection closes it and sets it to null, so
	 * getEndpointManager can return null.
	 */
	protected EmberEndpointManager endpointManager;

	/** Stack's handler for 'reset' related operations. */
	public final AbstractResetHandler resetHandler;

	/** Handler which works with general commands and their responses. */
	public final GeneralCommandHandler generalCommandHandler;

	/** Stack's transmission sequence logic is implemented in here. */
	public final EmberTransmisstionHandler transmissionHandler;

	/** Stack's handler for 'network_scan' related operations. */
	public final AbstractNetworkScanHandler networkScanHandler;

	/** Provides information or functionality of this CoordinatorConnection's coordinator. */
	public final EmberCoordinatorInterface coordinatorInterface;

	/** Basic utility tracker used internally by service instances. */
	public final BasicTracker tracker;

	/** Flag which grants us information if the Coordinator is connected through SPI or not. */
	public final boolean useSPI;

	/** Use this field to hold the highest outgoing Link Key Frame Counter, before the coordinator is terminated. */
	protected int linkKeyFrameCounter;

	/** Use this field to hold the highest outgoing Network Key Frame Counter, before the coordinator is terminated. */
	protected int nwkKeyFrameCounter;

	/** Timestamp used to adjust the restored outgoing frame counters. */
	protected long timestampFrameCounter;

	/**
	 * Trust center decision byte most recently sent by configureTCPolicy; it is compared with the
	 * newly computed decision so an unchanged value is not sent again.
	 */
	private byte lastTrustCenterPolicy;

	/** True once lastTrustCenterPolicy holds the policy sent to the current NCP session. */
	private boolean lastTrustCenterPolicySent;

	/**
	 * Cached IEEE address of the coordinator, stored reversed from the getEUI64 reply; filled on
	 * the first successful read and then returned without asking the NCP again.
	 */
	private byte[] coordinatorEUI64Address;

	/**
	 * EZSP protocol version stamped on each EZSPMessage built here; it starts at 4, setVersion
	 * changes it before each version request, and a firmware update sets it back to 4.
	 */
	private byte ezspProtocolVersion = 0x04;

	/**
	 * Assignment order matters: the communicator must exist before the handlers that wrap it, and
	 * transmitService before the transmission handler that is registered with it. Reset and
	 * network scan handlers are chosen to match the transport, the SPI variants when useSPI is
	 * true and the UART ones otherwise.
	 */
	public EmberCoordinatorConnection(Dictionary props, BundleContext bc, Log log, BasicTracker tracker,
			EmberCoordinatorConnectionManager ccManager, ZigBeeEventsDispatcher zigbeeEventsDispatcher, String name,
			boolean useSPI) {

		super();
		this.bc = bc;
		properties = props;
		this.log = log;
		this.zigbeeEventsDispatcher = zigbeeEventsDispatcher;
		this.useSPI = useSPI;
		this.ccManager = ccManager;
		this.tracker = tracker;

		// Init EZSP communicator
		if (useSPI) {

			communicator = new EmberCommunicatorSPI(this, ccManager, tracker, zigbeeEventsDispatcher, bc, log, name);
		} else {

			communicator = new EmberCommunicatorUART(this, ccManager, tracker, zigbeeEventsDispatcher, bc, log, name);
		}

		// Node discovery and transmit services
		nodeDiscoveryService = new NodeDiscoveryServiceAccess(this, tracker, zigbeeEventsDispatcher, Activator.backup, bc,
				log);
		transmitService = new TransmitServiceAccess(this, tracker, zigbeeEventsDispatcher, log, bc, true, 7);

		// Init packet listeners/transmit helpers
		transmissionHandler = new EmberTransmisstionHandler(this, transmitService, communicator, tracker,
				useSPI, log);
		generalCommandHandler = new GeneralCommandHandler(this, communicator, tracker, log);

		if (useSPI) {

			resetHandler = new ResetHandlerSPI(communicator, tracker, log);
			networkScanHandler = new NetworkScanHandlerSPI(communicator, tracker, this, log);
		} else {

			resetHandler = new ResetHandler(communicator, tracker, log);
			networkScanHandler = new NetworkScanHandler(communicator, tracker, this, log);
		}

		// Get coordinator specific implementation
		coordinatorInterface = new EmberCoordinatorInterface(this, ccManager, tracker, log);

		// Runs last because it needs all four handlers built; it registers them with the
		// communicator, and the transmission handler is then also handed to the transmit service.
		addPecketListeners();
		transmitService.addTransmitServiceHelper(transmissionHandler);
	}

	public CoordinatorInterface getCoordinatorInterface() {

		return coordinatorInterface;
	}

	@Override
	protected void openConnection(Dictionary properties) throws ZigBeeException {

		super.openConnection(properties);
		// The connection is registered with the backup component only after the base class opens
		// without error, since an exception from super.openConnection skips this line.
		Activator.backup.addEmberCoordinatorConnection(this);
	}

	@Override
	protected void closeConnection() throws ZigBeeException {

		// Unregistered from backup before the base close runs, so backup stops seeing this
		// connection first.
		Activator.backup.removeEmberCoordinatorConnection(this);

		super.closeConnection();
		// After the base close, the RSSI queue and the endpoint manager are released; the field is
		// nulled so a second close skips it and getEndpointManager does not hand out a closed
		// instance.
		coordinatorInterface.closeRSSIQueue();
		if (endpointManager != null) {

			endpointManager.close();
			endpointManager = null;
		}
	}

	@Override
	public boolean isOpen() {

		return super.isOpen();
	}

	public EndpointManager getEndpointManager() {

		return endpointManager;
	}

	public byte[] getPanId() {

		// panId is kept as a hex string written by createNewNetwork or configureChannelMask;
		// parseAddress turns it back into 2 bytes.
		String panIdStr = (String) properties.get("panId");
		return ByteUtils.parseAddress(panIdStr, 2);
	}

	/**
	 * Adds the apropriate packet listeners for all concrete implementations of that class.
	 */
	public void addPecketListeners() {

		// Registers the reset, general command, transmission and network scan handlers with the
		// communicator; the constructor calls this once after building them.
		communicator.addPacketListener(resetHandler);
		communicator.addPacketListener(generalCommandHandler);
		communicator.addPacketListener(transmissionHandler);
		communicator.addPacketListener(networkScanHandler);
	}

	// COORDINATOR CONFIGURATION FUNCTIONS:

	/**
	 * Updates the firmware and initiates the update of the coordinator.
	 * @param properties
	 * @param firmwareVersion
	 * @return true if the coordinator firmware is updated and false otherwise
	 * @throws ZigBeeException
	 */
	protected boolean firmwareUpdate(Dictionary properties, String firmwareVersion) throws ZigBeeException {
		// A firmware version containing SIMULATION never triggers an update; a null version passes
		// this check and is compared with the provided version below.
		if (firmwareVersion != null && firmwareVersion.indexOf("SIMULATION") != -1) {
			return false;
		}

		// The version string decides between the secured and the unsecured image first, but any
		// nonzero productId property forces the unsecured one.
		boolean secured = FirmwareResourceManager.isSecuredVersion(firmwareVersion);
		Integer productIdProperty = (Integer) properties.get("productId");
		if (productIdProperty != null && productIdProperty.intValue() != 0) {
			secured = false;
		}
		URL resource = ccManager.getProvidedFirmware(secured, useSPI);
		String providedVersion = ccManager.getProvidedFirmwareVersion(secured, useSPI);
		// An update happens only when an image is bundled for this transport and its version
		// differs from what the NCP reports; otherwise false is returned and no event is posted.
		if (resource != null && !providedVersion.equals(firmwareVersion)) {

			if (log.getDebug()) {

				log.debug("The coordinator with properties " + properties + " is going to have its firmware updated.", null);
			}

			String info = "Enter bootloader mode in order to updated its firmware from version (" + firmwareVersion + ") to version ("
					+ providedVersion + ")";
			log.info(info);

			// Listeners are told the coordinator is disconnected and updating before the
			// bootloader takes over the link.
			zigbeeEventsDispatcher.postDisconnectedEvent(properties, EventConstants.COMMUNICATION_ERROR, "Coordinator is in bootloader mode.", null);
			zigbeeEventsDispatcher.postUpdatingFirmwareEvent(properties);
			try {
				// Enter, upload and exit must run in this order. On success the protocol version
				// goes back to 4 so the next negotiation starts over with the new firmware; any
				// Throwable, errors included, is logged and rethrown as a ZigBeeException and the
				// version is left unchanged.
				BootloaderModeHandler bootloaderHandler = getBootloaderModeHandlerInstance();
				bootloaderHandler.enterBootloaderMode(); //sets the NCP in bootloader mode
				bootloaderHandler.uploadAndRunEbl(resource);
				bootloaderHandler.exitBootloaderMode(); //exits the bootloader mode

				//reset the gateway protocol version (back to initial version 4)
				ezspProtocolVersion = 0x04;
				return true;
			} catch (Throwable t) {

				log.error("Error is occured while update firmware from version " + firmwareVersion + " to " + providedVersion, t);
				throw new ZigBeeException(
						"Exception occurred while trying to update firmware for coordinator connection with properties: " + properties);
			}

		}
		return false;
	}

	protected abstract BootloaderModeHandler getBootloaderModeHandlerInstance();

	/**
	 * Sends frame 145 with an empty payload and waits for a reply with the same frame id. Byte 0
	 * of the reply is the build number and byte 1 holds major and minor in its high and low
	 * nibbles. Example: reply 0x05, 0x23 gives build 5, major 2, minor 3, so the result is 2.3.5.
	 * An IOException becomes a ZigBeeException.
	 */
	String readBootladerVersion() throws ZigBeeException {

		String version = null;

		try {

			EZSPMessage message = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
					145, new byte[] {}, getProtocolVersion());

			EZSPMessage response = generalCommandHandler.sendGeneralCommand(message, 145, false);

			// The major and minor versions are packed in one byte, 4 bits each
			int buildNumber = response.getPayload()[0] & 0xFF;
			int majorVersion = (response.getPayload()[1] >> 4) & 0x0F;
			int minorVersion = response.getPayload()[1] & 0x0F;

			version = majorVersion + "." + minorVersion + "." + buildNumber;

			log.info("Get Bootloader Version: " + ByteUtils.bytesToHexString(response.getPayload(), 0, 2) + ", " + version);

		} catch (IOException e) {

			throw new ZigBeeException(e);
		}

		return version;
	}

	/**
	 * Configures the coordinator as PAN coordinator with services specified in the properties. If the network is already
	 * created does nothing.
	 * @param properties
	 * @throws ZigBeeException
	 */
	protected void configurePANCoordinatorProperties(Dictionary properties) throws ZigBeeException {

		// Delegates with both reset flags false; hardReset and softReset make the same call with
		// reset set to true.
		configure(properties, false, false);
	}

	/**
	 * Sends the reset command, configures all needed parameters and creates the PAN. If reset = true,
	 * it sets all policies and configuration of the stack - used after reset.
	 * @param properties
	 * @param reset
	 * @param hardReset
	 * @throws ZigBeeException
	 */
	protected abstract void configure(Dictionary properties, boolean reset, boolean hardReset) throws ZigBeeException;

	/**
	 * Creates network, or only sets the right parameters. If it is a network restore, it only has the right parameters.
	 * @param isRestore
	 * @return status
	 * @throws ZigBeeException
	 */
	protected int createNetwork(boolean isRestore) throws ZigBeeException {

		log.info(MODULE + "Create Network");

		try {

			// The channelMask property holds one bit per channel starting at channel 11; shifting
			// left by 11 moves bit n to bit n+11. Example: 0x0010 becomes 0x8000, which is channel
			// 15. A missing property falls back to the default mask.
			Integer channelMaskInt = (Integer) properties.get("channelMask");
			if (channelMaskInt == null) {

				channelMaskInt = EmberConstants.DEFAULT_CHANNEL_MASK;
			}
			int channelMaskConfig = channelMaskInt.intValue() << 11;

			byte[] linkKeyConfig = getLinkKey();
			// On restore the network key is removed from the properties as it is read, so it does
			// not stay in the connection's dictionary; otherwise it is only read. A missing or
			// empty string yields null, and createNewNetwork then makes a random key.
			String networkKeyStr = !isRestore ? (String) properties.get("networkKey")
					: (String) properties.remove("networkKey");
			byte[] networkKeyConfig = (networkKeyStr != null) && (networkKeyStr.length() != 0) ? EmberUtils.stringToByteArray(networkKeyStr, 16)
					: null;
			int status = createNewNetwork(channelMaskConfig, linkKeyConfig, networkKeyConfig, isRestore);
			log.info(MODULE + "Create network status: " + status);
			return status;

		} catch (IOException ioe) {

			throw new ZigBeeException("Error while create PAN of coordinator!", ioe);
		}
	}

	/**
	 * Runs two commands in sequence, the initial security state and then form network, each of
	 * which must succeed before the next step. Channel, PAN ids and keys come from properties on
	 * restore, and otherwise from scanning, the coordinator address or a random source. The chosen
	 * panId and extPanId are written back to properties as hex strings.
	 */
	protected int createNewNetwork(int channelMask, byte[] linkKey, byte[] networkKey, boolean isRestore) throws IOException {

		// Tries to initialize the radio channel, previously reported to be current
		Integer channelInt = (Integer) properties.get("currentChannel");
		int channel;
		// A restore reuses the saved currentChannel; a new network, or a restore without that
		// property, picks a channel by scanning.
		if (isRestore && (channelInt != null)) {

			channel = channelInt.intValue();

		} else {

			channel = getRadioChannel(channelMask);
		}

		// setInitialSecurityState
		byte[] payload = new byte[43];
		// Security payload layout: bytes 0-1 bitmask, 2-17 link key, 18-33 network key, and the
		// last 9 bytes left zero.
		if (isRestore) {
			payload[0] = EmberConstants.EMBER_INITIAL_SECURITY_BITMASK[0];
			// On restore bit 4 of the second bitmask byte is set, which the inline comment ties to
			// the network key being supplied.
			payload[1] = (byte) (EmberConstants.EMBER_INITIAL_SECURITY_BITMASK[1] | (1 << 4)); // the network key is provided
		} else {
			System.arraycopy(EmberConstants.EMBER_INITIAL_SECURITY_BITMASK, 0, payload, 0, 2);
		}
		// linkKey must hold at least 16 bytes or arraycopy throws.
		System.arraycopy(linkKey, 0, payload, 2, 16);
		int currOff = 2 + 16;
		SecureRandom random = new SecureRandom();
		// A key that is missing or not exactly 16 bytes is replaced by 16 random bytes, which go
		// into the payload but are not stored in properties.
		if (networkKey != null && networkKey.length == 16) {
			System.arraycopy(networkKey, 0, payload, currOff, 16);
		} else {
			networkKey = new byte[16];
			random.nextBytes(networkKey);
			System.arraycopy(networkKey, 0, payload, currOff, 16);
		}

		// Expects a one-byte reply equal to 0; anything else, including no reply, aborts with
		// IOException before the network is formed.
		EZSPMessage response = generalCommandHandler.sendGeneralCommand(
				new EZSPMessage(EmberUtils.generateSeqNumber(), 0, 104, payload, getProtocolVersion()),
				104, false);
		if (response == null || response.getPayload() == null || response.getPayload().length != 1
				|| ((response.getPayload()[0] & 0xFF) != 0)) {

			throw new IOException("Error while making setInitialSecurityState command!");

		} else {
			log.debug(MODULE + "[createNewNetwork] setInitialSecurityState OK", null);
		}

		// formNetwork
		payload = new byte[20];
		// Form network payload: bytes 0-7 extended PAN id reversed, 8-9 PAN id reversed, 10 TX
		// power, 11 channel, 12-15 zero, 16-19 the shifted channel mask little endian.
		String extPanIdStr = (String) properties.get("extPanId");
		byte[] extPanId;
		if (isRestore && extPanIdStr != null) {
			extPanId = ByteUtils.parseAddress(extPanIdStr, 8);
		} else {
			try {
				// Without a saved extended PAN id the coordinator's own IEEE address is used; if
				// reading it fails, 8 random bytes are used instead.
				extPanId = getCoordinatorEUI64Address();
			} catch (IOException ex) {
				log.warning("Error occured while get IEEE Addres of coordinator.", ex);
				extPanId = new byte[8];
				random.nextBytes(extPanId);
			}
		}

		ByteUtils.invert(extPanId, 0, payload, 0, 8);
		// Stored before reversal, the same order configureChannelMask stores after reversing the
		// bytes it reads from the NCP.
		properties.put("extPanId", ByteUtils.bytesToHexString(extPanId));
		String panIdStr = (String) properties.get("panId");
		byte[] panId;
		// A new network gets a random 2-byte PAN id; only a restore with a saved panId keeps it.
		if (isRestore && panIdStr != null) {
			panId = ByteUtils.parseAddress(panIdStr, 2);
		} else {
			panId = new byte[2];
			random.nextBytes(panId);
		}
		ByteUtils.invert(panId, 0, payload, 8, 2);
		properties.put("panId", ByteUtils.bytesToHexString(panId));
		int offset = 8 + 2;

		// A missing radioTxPower writes 0; the property must be a Byte or the cast fails.
		Byte radioTxPower = (Byte) properties.get("radioTxPower");
		if (radioTxPower != null) {
			payload[offset] = radioTxPower.byteValue();
		} else {
			payload[offset] = 0;
		}
		offset++;

		// radio channel
		payload[offset] = (byte) channel;
		offset++;
		payload[offset] = 0;
		offset++;
		EmberUtils.write16BitLitlleEndian(0, payload, offset);
		offset += 2;
		payload[offset] = 0;
		offset++;

		// scan channels mask
		EmberUtils.write32BitLitlleEndian(channelMask, payload, offset);
		// Sent as frame 30 but the awaited reply is frame 25, the same id networkInit waits for;
		// the last argument is true only for the UART transport.
		response = generalCommandHandler.sendGeneralCommand(
				new EZSPMessage(EmberUtils.generateSeqNumber(), 0, 30, payload, getProtocolVersion()),
				25, !useSPI);
		// Status 0 and 144 are both accepted and returned to the caller; any other value, a reply
		// that is not one byte, or no reply throws.
		if (response == null || response.getPayload() == null || response.getPayload().length != 1
				|| (((response.getPayload()[0] & 0xFF) != 144)
						&& ((response.getPayload()[0] & 0xFF) != 0))) {

			throw new IOException("Error while making formNetwok command!");

		} else {

			log.debug(MODULE + "[createNewNetwork] formNetwork OK", null);
		}

		return response.getPayload()[0] & 0xFF;
	}

	/**
	 * If channel mask is not valid throws IOException. If no free channels and no
	 * channels with energy below the minimum energy level takes a one of the
	 * channels in the mask.
	 * @param channelMask
	 * @return radio channel
	 * @throws IOException
	 */
	protected int getRadioChannel(int channelMask) throws IOException {

		// Tries three strategies in order: the lowest channel with no network found, then the
		// quietest channel from an energy scan, then a random channel from the mask.
		int channel = getFirstFreeChannel(channelMask);
		if (channel == -1) {

			channel = getChannelWithLeastBackgroundNoise(channelMask);
			if (channel == -1) {

				// Only the 16 bits from position 11 count; with none set there is nothing to pick
				// from, so the method throws instead of calling nextInt on an empty list.
				int mask = (channelMask >>> 11) & 0xFFFF;
				if (mask == 0) {

					throw new IOException("There are no up bits in channel mask.");
				}
				ArrayList<Integer> list = new ArrayList<>();
				int i = 0;
				// Collects the indices of set bits; index i maps to channel i+11. Example: shifted
				// mask 0x0011 gives the list [0, 4], so the result is 11 or 15.
				while (i < 16) {

					if ((mask & 1) == 1) {

						list.add(Integer.valueOf(i));
					}

					i++;
					mask = mask >>> 1;
				}

				int randomIndex = new SecureRandom().nextInt(list.size());
				channel = (list.get(randomIndex)).intValue() + 11;
			}
		}
		log.debug(MODULE + "[getRadioChannel] Selected radio channel: " + channel, null);
		return channel;
	}

	/**
	 * Runs an active scan over channelMask and returns the lowest channel whose bit remains after
	 * XOR with the reported occupied set, or -1 if no bit remains.
	 */
	private int getFirstFreeChannel(int channelMask) throws IOException {

		// Payload: byte 0 is 1 (the inline comment calls it an active scan), bytes 1-4 the channel
		// mask little endian, byte 5 the scan duration 6.
		byte[] payload = new byte[6];

		// Active network scan
		payload[0] = 1;

		// Scan channels mask
		EmberUtils.write32BitLitlleEndian(channelMask, payload, 1);

		// Scan duration
		payload[5] = 6;

		// A null result from the scan handler counts as a failed scan and becomes an IOException.
		Integer channelsInt = networkScanHandler.networkScan(new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
				26, payload, getProtocolVersion()), 10000L);

		if (channelsInt == null) {

			throw new IOException("Error while making scan network!");
		}
		log.debug(MODULE + "[getFirstFreeChannel] scanNetwork OK", null);
		int channelsOccupied = channelsInt.intValue();
		log.debug(MODULE + "[getFirstFreeChannel] Active radio channels: " + Integer.toHexString(channelsOccupied), null);
		int channel = -1;

		// Select the optimal channel to create a network
		int channelsFree = channelMask ^ channelsOccupied;
		int j = 0;
		channelsFree = channelsFree >>> 11;
		while (j < 16) {

			// check whether it exist channel with the lowest number from the free
			if ((channelsFree & 1) == 1) {

				break;
			}

			j++;
			channelsFree = channelsFree >>> 1;
		}

		// j reaches 16 only when none of the 16 positions had a bit set, leaving the result at -1.
		if (j != 16) {

			channel = j + 11;
		}

		return channel;
	}

	/**
	 * Picks the channel with the lowest reported energy; null entries are skipped, and -1 comes
	 * back when every entry is null or the array is empty. A null array from the handler counts as
	 * failure.
	 */
	int getChannelWithLeastBackgroundNoise(int channelMask) throws IOException {

		Integer[] channelsEnergies = networkScanHandler.energyScan(channelMask, 20000L);

		if (channelsEnergies == null) {

			throw new IOException("Error occured while performing energy channels scan.");
		}

		int bestChannel = -1;
		int bestChannelEnergy = Integer.MAX_VALUE;

		// The indices of the array correspond to the scanned channels, i.e. the first index
		// in the array is channel 11, the second is channel 12 and so on. The values represent
		// the ambient energy in each of the channels.

		for (int i = channelsEnergies.length - 1; i >= 0; i--) {

			// Scanning down from the highest index with a strict less-than means a tie keeps the
			// highest-numbered channel.
			if (channelsEnergies[i] != null) {

				if ((channelsEnergies[i]).intValue() < bestChannelEnergy) {

					bestChannelEnergy = (channelsEnergies[i]).intValue();
					bestChannel = i + 11;
				}
			}
		}

		return bestChannel;
	}

	/**
	 * Sends the <code>addEndpoint</code> command based on the data in the properties.
	 * @param properties
	 * @throws ZigBeeException
	 */
	protected void configureEndpoints(Dictionary properties) throws ZigBeeException {

		log.info(MODULE + "Configure Endpoints");

		// Each slot of PROPERTY_ENDPOINT_INDEX names an endpoint property; slots without a
		// positive endpoint are skipped, and a failure on one endpoint is logged so the rest are
		// still tried.
		for (int i = 0; i < EmberConstants.PROPERTY_ENDPOINT_INDEX.length; i++) {

			Integer endpointProperty = (Integer) properties.get(EmberConstants.PROPERTY_ENDPOINT_INDEX[i]);
			if (endpointProperty != null && endpointProperty.intValue() > 0) {

				try {

					configureEndpoint(properties, endpointProperty.intValue(), i);

				} catch (ZigBeeException ex) {

					log.error("Can't configure endpoint " + endpointProperty, ex);
				}
			}
		}
	}

	/**
	 * Sends the <code>addEndpoint</code> command based on the data in the properties.
	 * @param properties
	 * @param endpoint
	 * @param configEpIndex
	 * @throws ZigBeeException
	 */
	protected void configureEndpoint(Dictionary properties, int endpoint, int configEpIndex) throws ZigBeeException {

		// Per-slot properties override the defaults of profile 260, device 5 and version 0;
		// checkEndpoint uses the same defaults when comparing, so the two must change together.
		Integer profileIdProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_PROFILE_ID[configEpIndex]);
		int profileId = (profileIdProperty != null) ? profileIdProperty.intValue() : 260;

		Integer deviceIdProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_DEVICE_ID[configEpIndex]);
		int deviceId = (deviceIdProperty != null) ? deviceIdProperty.intValue() : 5;

		Integer deviceVersionProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_DEVICE_VERSION[configEpIndex]);
		int deviceVersion = (deviceVersionProperty != null) ? deviceVersionProperty.intValue() : 0;

		// Missing cluster lists are passed on as null and replaced by the EmberConstants defaults
		// in the private overload.
		List outputClustersListProperty = (List) properties.get(EmberConstants.PROPERTY_OUTPUT_CLUSTERS_LIST[configEpIndex]);

		List inputClustersListProperty = (List) properties.get(EmberConstants.PROPERTY_INPUT_CLUSTERS_LIST[configEpIndex]);

		configureEndpoint(endpoint, profileId, deviceId, deviceVersion, outputClustersListProperty, inputClustersListProperty);
	}

	/**
	 * Cluster lists from properties must hold Integer values; any other element type fails the
	 * cast.
	 */
	private void configureEndpoint(int endpoint, int profileId, int deviceId, int deviceVersion, List outputClustersListProperty,
			List inputClustersListProperty) throws ZigBeeException {

		// output cluster list
		int[] outputClustersList;
		if (outputClustersListProperty != null) {

			outputClustersList = new int[outputClustersListProperty.size()];
			for (int i = 0; i < outputClustersList.length; i++) {

				outputClustersList[i] = ((Integer) (outputClustersListProperty.get(i))).intValue();
			}
		} else {

			outputClustersList = EmberConstants.OUTPUT_CLUSTER_LIST;
		}

		// input cluster list
		int[] inputClustersList;
		if (inputClustersListProperty != null) {

			inputClustersList = new int[inputClustersListProperty.size()];
			for (int i = 0; i < inputClustersList.length; i++) {

				inputClustersList[i] = ((Integer) (inputClustersListProperty.get(i))).intValue();
			}
		} else {

			inputClustersList = EmberConstants.INPUT_CLUSTER_LIST;
		}

		// Payload: byte 0 endpoint, 1-2 profile, 3-4 device id, 5 version, 6 input count, 7 output
		// count, then input ids and then output ids, 2 bytes each little endian. Example: one
		// input and two outputs give 8 + 2 + 4 = 14 bytes, with the input at 8 and the outputs at
		// 10 and 12.
		byte[] payload = new byte[8 + inputClustersList.length * 2 + outputClustersList.length * 2];
		payload[0] = (byte) endpoint;
		EmberUtils.write16BitLitlleEndian(profileId, payload, 1);
		EmberUtils.write16BitLitlleEndian(deviceId, payload, 3);
		payload[5] = (byte) deviceVersion;
		payload[6] = (byte) inputClustersList.length;
		payload[7] = (byte) outputClustersList.length;

		for (int i = 0; i < inputClustersList.length; i++) {

			EmberUtils.write16BitLitlleEndian(inputClustersList[i], payload, 8 + i * 2);
		}

		for (int i = 0; i < outputClustersList.length; i++) {

			EmberUtils.write16BitLitlleEndian(outputClustersList[i], payload, 8 + inputClustersList.length * 2 + i * 2);
		}

		try {

			EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(),
					0, 2, payload, getProtocolVersion());
			// The reply must be exactly one status byte; 0 means success, and any other value
			// becomes a ZigBeeException carrying that status.
			EZSPMessage response = generalCommandHandler.sendGeneralCommand(request, 2, false);
			if (response == null || response.getPayload() == null || response.getPayload().length != 1) {

				throw new ZigBeeException("Error while adding endpoint: " + endpoint, null);
			}
			int status = response.getPayload()[0] & 0xFF;
			if (response.getPayload().length != 1 || status != 0) {

				throw new ZigBeeException(status, "Error while adding endpoint" + " - Status(" + status + ")! " + endpoint, null);

			} else {

				log.debug(MODULE + "[configure] addEndpoint " + endpoint + " OK", null);
			}
		} catch (IOException ex) {

			// I/O failures are logged and rethrown; configureEndpoints catches the ZigBeeException
			// so one bad endpoint does not stop the others.
			log.error("Error while adding endpoint!" + endpoint, ex);
			throw new ZigBeeException("Error while adding endpoint!" + endpoint, ex);
		}
	}

	/**
	 * Reads the IEEE address with frame 38 on the first call and caches it; a reply that is not
	 * exactly 8 bytes throws IOException without caching, so the next call asks again.
	 */
	byte[] getCoordinatorEUI64Address() throws IOException {

		if (coordinatorEUI64Address != null) {

			return coordinatorEUI64Address;
		}

		EZSPMessage response = generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(),
				0, 38, null, getProtocolVersion()), 38, false);
		if (response == null || response.getPayload() == null || response.getPayload().length != 8) {

			throw new IOException("Error while making getEUI64 command!");

		} else {

			// The reply is reversed before caching, so callers get the opposite byte order from
			// the one on the wire.
			coordinatorEUI64Address = ByteUtils.invert(response.getPayload());
			return coordinatorEUI64Address;
		}
	}

	/**
	 * Resets the NCP.
	 * This method resets the NCP and gives the NCP time to restart, it's different from the hardReset
	 * in terms of the context of the operation - no configure methods are called.
	 * @throws ZigBeeException
	 */
	protected void reset() throws ZigBeeException {

		log.info(MODULE + "Reset NCP.");

		try {

			// A handler failure becomes a ZigBeeException and skips the wait below.
			resetHandler.reset();

		} catch (IOException ioe) {

			throw new ZigBeeException(MODULE + "Error while making a coordinator reset!", ioe);
		}

		// Let the NCP take breath
		try {
			// The one-second pause lets the NCP restart before the next command; an interrupt ends
			// the pause early and is otherwise ignored.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		if (log.getDebug())
			log.debug(MODULE + "[configure] Reset OK", null);

	}

	/**
	 * Performs a hard reset by calling the configure() method.
	 * @throws IOException
	 */
	protected void hardReset() throws IOException {
		try {
			// Same configure path as softReset but with hardReset=true; a ZigBeeException is
			// logged and rethrown as an IOException that carries only the message, not the cause.
			configure(properties, true, true);
		} catch (ZigBeeException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Performs a soft reset by calling the configure() method.
	 * @throws IOException
	 */
	protected void softReset() throws IOException {
		try {
			// Same as hardReset except that configure gets hardReset=false.
			configure(properties, true, false);
		} catch (ZigBeeException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Set EZSP policies from the configuration. Used after reset.
	 * @param properties
	 * @throws IOException
	 */
	protected void configureEZSPPolicy(Dictionary properties) throws IOException {

		log.info(MODULE + "Configure EZSP Policy");

		// In debug mode every policy is read and logged first, so the log shows the values before
		// the changes below.
		if (log.getDebug()) {

			//dump all policies
			dumpPolicies();
		}

		// ezspPolicies entries have the form policy/decision in hex; for example 5/1 sets policy 5
		// to decision 1. A value that is not a String array is ignored; an entry without exactly
		// one slash, non-hex text or an id outside 0 to 0xFF throws IllegalArgumentException.
		Object policyObj = properties.get("ezspPolicies");

		if (policyObj instanceof String[]) {

			String[] policies = (String[])policyObj;

			for (int i = 0; i < policies.length; i++) {
				String[] policyDecision = policies[i].split("/");

				if (policyDecision.length != 2) {
					throw new IllegalArgumentException("Invalid policy: " + policies[i]);
				}

				int policyId = Integer.parseInt(policyDecision[0], 16); //hexa
				int decisionId = Integer.parseInt(policyDecision[1], 16); //hexa

				if (policyId > 0xff || policyId < 0 || decisionId > 0xff || decisionId < 0) {
					throw new IllegalArgumentException("Policy or decision id not in range[0,255]: policyId: " + policyId + " decisionId: " + decisionId);
				}

				// Policy 0 is not set from the configuration
				if (policyId != 0) {
					// Policy 0 is the one configureTCPolicy sends as the trust center policy, so
					// it is left to that method. sendCommand checks the status byte, so a rejected
					// policy throws IOException and ends the loop; the status logged here is
					// therefore always 0.
					String policyName = EmberUtils.getPolicyName((byte)policyId);
					byte[] payload = sendCommand(85, new byte[] {(byte)policyId, (byte)decisionId});
					int status = payload[0] & 0xff;
					log.info(MODULE + "Set " + policyName + " status(" + ByteUtils.toHexString(status, 2, true) + ") = "
							+ ByteUtils.toHexString(decisionId, 2, true));
				}

			}
		}

		// Clearing the flag makes configureTCPolicy send the trust center policy even if its value
		// matches the last one sent, as this runs as part of setup after a reset.
		lastTrustCenterPolicySent = false;
		configureTCPolicy(false);
		log.debug(MODULE + "[configure] set Tables OK", null);
	}

	private boolean checkVersion(String version) {

		// Compares the firmwareVersion property with the given version using OSGi Version
		// ordering; getVersion writes that property, so it must have run first. Example: firmware
		// 6.6.2 passes both checkVersion("6.3") and checkVersion("6.6").
		return Version.valueOf((String) properties.get("firmwareVersion")).compareTo(Version.valueOf(version)) >= 0;
	}

	/**
	 * Dumps all EZSP policies's status, decision valued to the log file. Method used only for debug purpose.
	 * @throws IOException
	 */
	private void dumpPolicies() throws IOException {
		// Reads policies 0 to 8 with frame 86 and no status check; each reply must be exactly 2
		// bytes, status then decision.
		for (byte policyId = 0; policyId <= 8; policyId++) {
			String policyName = EmberUtils.getPolicyName(policyId);
			byte[] payload = sendCommand(86, new byte[] {policyId}, false, 2);
			int status = payload[0] & 0xff;
			log.info(MODULE + "Get " + policyName + " status(" + ByteUtils.toHexString(status, 2, true)
					+ ") = " + ByteUtils.toHexString(payload[1], 2, true));
		}
	}

	/**
	 * Configures the trust center policy depending on what the desired join
	 * state is and which policies are activated in the panel.
	 * (just after initializing network)
	 * @throws IOException
	 */
	public void configureTCPolicy(boolean permitJoin) throws IOException {

		// The decision is computed from permitJoin and the properties; if it matches the cached
		// value, the method returns at once and neither the policy nor the transient key handling
		// below runs.
		byte trustCenterPolicy = getTCPolicy(permitJoin);

		//Don't resend policy if not changed policy.
		if (lastTrustCenterPolicySent && lastTrustCenterPolicy == trustCenterPolicy) {
			return;
		}

		lastTrustCenterPolicy = trustCenterPolicy;
		lastTrustCenterPolicySent = true;

		//Add a wild card transient key, so new devices are able to join during the permit join time.
		if (permitJoin) {
			// While joining is permitted, a wildcard transient key made from the link key is
			// added, and a timer is set to add it again after the NCP's transient key timeout,
			// converted here from seconds to milliseconds.
			if (addTransientLinkKey(Constants._64_BIT_INVALID_ADDRESS, getLinkKey())) {
				long timeout = getTransientKeyTimeout();
				if (timeout > 0) {
					//Re-add the transient key when its timeout expires
					tracker.getTimer().addNotifyListener(this, 5, 1, timeout * 1000L, 0);
				} else if (log.getDebug()) {
					log.debug(MODULE + "Unexpected transient key timeout: " + timeout, null);
				}
			}
		} else {
			//Remove the previously set timer
			tracker.getTimer().removeListener(this, 0);
			// The timer was removed just before, so timer() cannot add the wildcard key back after
			// the keys are cleared.
			clearTransientLinkKeys();
		}

		// Sends policy id 0 with the computed decision; sendCommand throws if the status byte is
		// not 0.
		byte[] payload = sendCommand(85, new byte[] {0, trustCenterPolicy});

		int status = payload[0] & 0xff;
		log.info(MODULE + "Set EZSP_TRUST_CENTER_POLICY status(" + status + ") = " + ByteUtils.toHexString(trustCenterPolicy, 2, true));
	}

	/**
	 * Returns trust center policy
	 * @return trust center policy
	 */
	private byte getTCPolicy(boolean permitJoin) {
		//EZSP_TRUST_CENTER_POLICY
		if (getProtocolVersion() < 8) {
			// Below protocol version 8 a single decision value is chosen: 3 when joins are closed,
			// unsecuredRejoin is off and tcForbidJoin is on; otherwise 6 when firmware is at least
			// 6.3 and tcOnlyInstallCodeJoin is on; otherwise 1.
			if (!permitJoin && !toBoolean("unsecuredRejoin") && toBoolean("tcForbidJoin")) {
				return 3;
			} else if (checkVersion("6.3") && toBoolean("tcOnlyInstallCodeJoin")) {
				return 6;
			} else {
				return 1;
			}
		} else {
			//For protocol version 8 and later the decision is a bitmask
			return getTCPolicyVersion8(permitJoin);
		}
	}

	/**
	 * From version 8 the decision is a bitmask: bits 3 are set unless joining is closed with
	 * tcForbidJoin on and unsecuredRejoin off, and 0x10 is added for tcOnlyInstallCodeJoin.
	 * Example: permitJoin false, tcForbidJoin true, unsecuredRejoin false and
	 * tcOnlyInstallCodeJoin true give 0x10.
	 */
	private byte getTCPolicyVersion8(boolean permitJoin) {
		//EZSP_TRUST_CENTER_POLICY
		byte decision = 0;
		if (permitJoin || toBoolean("unsecuredRejoin") || !toBoolean("tcForbidJoin")) {
			decision |= 3;
		}
		if (toBoolean("tcOnlyInstallCodeJoin")) {
			decision |= 0x10;
		}
		return decision;
	}

	/**
	 * A missing property counts as false; a value that is not a Boolean fails the cast.
	 */
	private boolean toBoolean(String property) {

		Boolean value = (Boolean) properties.get(property);
		return (value != null) ? value.booleanValue() : false;
	}

	/**
	 * Payload: bytes 0-7 the IEEE address reversed, 8-23 the key. Returns false instead of
	 * throwing, so callers carry on and the failure is only logged.
	 */
	private boolean addTransientLinkKey(byte[] ieeeAddress, byte[] dslk) {
		byte[] payload = new byte[24];

		ByteUtils.invert(ieeeAddress, 0, payload, 0, 8);
		System.arraycopy(dslk, 0, payload, 8, 16);

		try {
			sendCommand(175, payload);
			return true;
		} catch (IOException ioe) {
			log.error(MODULE + "Error when adding transient link key.", ioe);
		}

		return false;
	}

	/**
	 * This timer sets a wild card transient link key. It allows new devices to join
	 * the network during the permit join time.
	 * @see TimerListener#timer(int)
	 */
	@Override
	public void timer(int event) {

		// Runs when the timer set in configureTCPolicy fires; the key is added only while the
		// connection is open, and the event number is not checked.
		if (isOpen()) {
			addTransientLinkKey(Constants._64_BIT_INVALID_ADDRESS, getLinkKey());
		} else {
			log.warning(MODULE + "Could not set wild card Transient Link Key, connection is closed.", null);
		}
	}

	/**
	 * Clears ALL transient link keys in the coordinator.
	 */
	private void clearTransientLinkKeys() {
		// Frame 107 with no payload; the reply is not inspected and I/O errors are only logged.
		try {
			generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
					107, null, getProtocolVersion()), 107, false);
		} catch (IOException ioe) {
			log.error(MODULE + "Error when clearing transient link keys.", ioe);
		}
	}

	/**
	 * Uses the linkKey property, or a built-in default hex string when it is absent; either way it
	 * is parsed into 16 bytes.
	 */
	private byte[] getLinkKey() {
		String linkKeyStr = (String) properties.get("linkKey");
		if (linkKeyStr == null) {
			linkKeyStr = "5A6967426565416C6C69616E63653039";
		}

		return EmberUtils.stringToByteArray(linkKeyStr, 16);
	}

	/**
	 * Returns the transient key timeout in seconds.
	 * @return transient key timeout in seconds
	 */
	private long getTransientKeyTimeout() {

		try {

			// Firmware 6.6 or later reads the value with frame 170 and id 59: byte 1 of the reply
			// is a length and the value follows from byte 2, little endian. Older firmware reads
			// configuration id 54 with frame 82, the read dumpConfigurations also uses, and takes
			// the 16-bit value at offset 1.
			if (checkVersion("6.6")) {
				byte[] payload = {59};
				byte[] rspPayload = sendCommand(170, payload);
				int length = rspPayload[1] & 0xFF;
				return ByteUtils.variableLengthLittleEndianToLong(rspPayload, 2, length);
			}

			byte[] payload = {54};
			byte[] rspPayload = sendCommand(82, payload);

			return ByteUtils._16BitLittleEndianToInt(rspPayload, 1);
		} catch (IllegalArgumentException | IOException e) {
			// Any failure, including an IllegalArgumentException from the length parser, falls
			// back to 300 seconds.
			log.error(MODULE + "Error when getting transient key timeout.", e);
		}

		//default timeout in seconds
		return 300;
	}

	/**
	 * Gets the coordinator version, based on the NCP version, and stores it as
	 * firmware version in the coordinator connection properties.
	 * @return the firmware version
	 * @throws ZigBeeException
	 */
	protected String getVersion() throws ZigBeeException {

		// setVersion settles the protocol version first; its 4-byte reply holds protocol version,
		// stack type and a 16-bit stack version.
		EZSPMessage version = setVersion();

		int protocolVersion = version.getPayload()[0];
		int stackType = version.getPayload()[1];
		int stackVersion = EmberUtils.read16BitLitlleEndian(version.getPayload(), 2);
		// Each hex digit of the stack version becomes one version part, and a fourth part is added
		// only when the last digit is not 0. Example: 0x6710 gives 6.7.1 and 0x6712 gives 6.7.1.2.
		String stackVersionStr = Integer.toHexString(stackVersion);

		StringBuilder returnVersion = new StringBuilder(6).append(Character.digit(stackVersionStr.charAt(0), 16)).append('.')
				.append(Character.digit(stackVersionStr.charAt(1), 16)).append('.').append(Character.digit(stackVersionStr.charAt(2), 16));
		if (stackVersionStr.charAt(3) != '0') {

			returnVersion.append('.').append(Character.digit(stackVersionStr.charAt(3), 16));
		}
		log.info(MODULE + "Version OK, Stack Version: " + returnVersion + ", Stack Type: " + Integer.toHexString(stackType) + ", Protocol Version: "
				+ protocolVersion);
		String firmwareVersion = returnVersion.toString();
		// Stored so checkVersion and later callers compare against the version just read.
		properties.put("firmwareVersion", firmwareVersion);

		return firmwareVersion;
	}

	/**
	 * Sends a version command to the coordinator.
	 * @return EZSPMessage response message - can be parsed for firmware version
	 * @throws ZigBeeException
	 */
	protected EZSPMessage setVersion() throws ZigBeeException {

		// Asks first with the lower of the current and the maximum allowed version. If the NCP
		// answers with a higher version, that answer is capped to the maximum, the NCP is reset
		// and the request is repeated at that version. Example: current 4, max 8, NCP reports 8:
		// reset, then setVersion(8).
		EZSPMessage version = setVersion((byte) Math.min(getProtocolVersion(), getMaxProtocolVersion()));
		byte protocolVersion = version.getPayload()[0];
		if (protocolVersion > getProtocolVersion()) {
			// NCP initialized to the max supported by the NCP, set communicator to that version
			protocolVersion = (byte) Math.min(protocolVersion, getMaxProtocolVersion());
			reset();
			version = setVersion(protocolVersion);
		}

		return version;
	}

	/**
	 * ezspMaxVersion property, defaulting to 8 when missing or below 4; it must be a Byte or the
	 * cast fails.
	 */
	private byte getMaxProtocolVersion() {
		Byte maxVersionProperty = (Byte) properties.get("ezspMaxVersion");
		if (maxVersionProperty == null) {

			return 8;
		}
		byte maxVersion = maxVersionProperty.byteValue();

		return (maxVersion < 4) ? (byte) 8 : maxVersion;
	}

	private EZSPMessage setVersion(byte version) throws ZigBeeException {

		log.info(MODULE + "Try to initialize NCP with version: " + version);
		try {
			// Set before sending so the request itself, and each later message, is built with the
			// version being tried.
			ezspProtocolVersion = version;
			EZSPMessage response = generalCommandHandler.sendGeneralCommand(
					new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
							0, new byte[] {getProtocolVersion()}, getProtocolVersion()), 0, false);

			if (response == null || response.getPayload() == null) {

				throw new ZigBeeException("Invalid response to version(" + version + ") command!", null);
			}

			// A reply that is not 4 bytes is taken as a failed exchange at this version. The
			// method steps up to 5 and then to 8, resetting before each try, but only as far as
			// the maximum allows. Example: version 4 with max 8 fails, 5 is tried, and if that
			// fails too, 8; a failure at 8 throws.
			if (response.getPayload().length != 4) {

				String info = "Invalid response to version(" + version + ") command: " + ByteUtils.bytesToHexString(response.getPayload());
				if (version < 5 && getMaxProtocolVersion() >= 5) {

					log.info(info);
					reset();
					return setVersion((byte) 5);
				}

				if (version < 8 && getMaxProtocolVersion() >= 8) {

					log.info(info);
					reset();
					return setVersion((byte) 8);
				}

				throw new ZigBeeException(info, null);
			}

			log.info(MODULE + "NCP version initialized to: " + version);
			return response;
		} catch (IOException ioe) {

			throw new ZigBeeException("Error while send EZSP Version command to the coordinator!", ioe);
		}
	}

	/**
	 * Returns the EZSP Protocol Version currently set.
	 * @return EZSP Protocol Version currently set
	 */
	public byte getProtocolVersion() {
		return ezspProtocolVersion;
	}

	/**
	 * Reads the network state of the coordinator.
	 * @return the network state
	 * @throws ZigBeeException
	 */
	protected byte getNetworkState() throws ZigBeeException {

		log.info(MODULE + "Read Network State");

		try {

			// Frame 24 with no payload; the single reply byte is returned as is, and any other
			// reply length throws.
			EZSPMessage response = generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(),
					0, 24, null, getProtocolVersion()), 24, false);
			if (response == null || response.getPayload() == null || response.getPayload().length != 1) {

				throw new ZigBeeException("Error while get network state of coordinator! Response is null!");

			}

			byte nwkState = response.getPayload()[0];
			log.info(MODULE + "Network state: " + nwkState);

			return nwkState;

		} catch (IOException ioe) {

			throw new ZigBeeException("Error while get network state of coordinator!", ioe);
		}
	}

	/**
	 * Configure the Stack Profile which depends on the profile integer value. Default stack profile is 2.
	 * @throws IOException
	 */
	protected void configStackProfile() throws IOException {
		log.info(MODULE + "Configure Stack Profile");

		Integer stackProfile = (Integer) properties.get("stackProfile");

		if (stackProfile == null) {
			stackProfile = 2;
		}

		// Frame 83 sets a configuration value: byte 0 config id 12, byte 1 the low byte of the
		// profile, byte 2 zero. The default profile is 2, and sendCommand requires status 0.
		sendCommand(83, new byte[] {12, stackProfile.byteValue(), 0});

		log.debug(MODULE + "[configure] set Stack Profile OK", null);
	}

	/**
	 * Enables concentrator support that would discover many to one routes in the entire mesh.
	 * The call is in blocking mode.
	 * @throws IOException
	 */
	protected void configureConcentrator() throws IOException {

		log.info(MODULE + "Configure Concentrator");

		// Fixed parameters sent with frame 16; sendCommand fails the call if the status byte is
		// not 0.
		byte[] payload = {1, -8, -1, 10, 0, 60, 0, 3, 1, 0};

		sendCommand(16, payload);

		log.debug(MODULE + "Enable concentrator support as low ram concentrator OK", null);
	}

	/**
	 * Configures EZSP parameters (e.g. multicast table size, stack profile, packet buffer count)
	 * @param properties
	 * @throws IOException
	 */
	protected void configureEZSP(Dictionary properties) throws IOException {

		log.info(MODULE + "Configure EZSP");

		// In debug mode the current configuration values are logged before anything is changed.
		if (log.getDebug()) {

			//dump all configurations
			dumpConfigurations();
		}

		int packetBufferValue = 255;
		// ezspConfigurations entries are configId/value in hex, with id from 1 to 0xFF and value
		// up to 0xFFFF; id 0 is rejected. Example: 19/20 sets config 0x19 to 0x20. The default
		// packet buffer count is 255.
		Object configurationObj = properties.get("ezspConfigurations");

		if (configurationObj instanceof String[]) {

			String[] configurations = (String[])configurationObj;

			for (int i = 0; i < configurations.length; i++) {
				String[] idValue = configurations[i].split("/");

				if (idValue.length != 2) {
					throw new IllegalArgumentException("Invalid configuration: " + configurations[i]);
				}

				int configId = Integer.parseInt(idValue[0], 16); //hexa
				int value = Integer.parseInt(idValue[1], 16); //hexa

				if (configId > 0xff || configId < 1 || value > 0xffff || value < 0) {
					throw new IllegalArgumentException("Config id or value not in range: configId[0x00, 0xFF]: " + configId + " value[0x0000, 0xFFFF]: " + value);
				}

				// the packet buffer count is set last
				if (configId == 1) {
					// Id 1 is the packet buffer count, held back until every other value is set;
					// if it appears more than once the last entry wins.
					packetBufferValue = value;
				} else {
					byte[] payload = new byte[3];
					payload[0] = (byte)configId;
					EmberUtils.write16BitLitlleEndian(value, payload, 1);

					// The status is not checked here, so a refused value shows only in the log.
					byte[] rspPayload = sendCommand(83, payload, false);
					int status = rspPayload[0] & 0xff;
					log.info(MODULE + "Set " + EmberUtils.getConfigName((byte)configId) + " status(" + ByteUtils.toHexString(status, 2, true)
							+ ") = " + ByteUtils.toHexString(value, 4, true));
				}
			}
		}

		configurePacketBufferSize(packetBufferValue);
	}

	/**
	 * Below version 8 the set is blocking and must return status 0. From version 8 on, the request
	 * goes out through the transmission handler without waiting, and the value is then read back
	 * with frame 82, which must return 3 bytes with status 0; the logged value is the one read
	 * back.
	 */
	private void configurePacketBufferSize(int value) throws IOException {

		byte[] payload = new byte[3];
		payload[0] = 1;
		EmberUtils.write16BitLitlleEndian(value, payload, 1);

		String configName = EmberUtils.getConfigName((byte) 1);
		// For EZSP version < 8 the call is performed in blocking mode - default.
		// For later versions it is an asynchronous command and the response is a configuration set informing message.
		if (getProtocolVersion() < 8) {
			byte[] rspPayload = sendCommand(83, payload);
			log.info(MODULE + "Set " + configName + " status(" + ByteUtils.toHexString(rspPayload[0], 2, true) + ") =" + ByteUtils.toHexString(value, 4,
					true));
		} else {
			EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
					83, payload, getProtocolVersion());
			transmissionHandler.sendMessage(request, null, 0L);

			byte[] rspPayload = sendCommand(82, new byte[] {1},
					true, 3);
			value = ByteUtils._16BitLittleEndianToInt(rspPayload, 1);
			log.info(MODULE + "Get " + configName + " value: " + ByteUtils.toHexString(value, 4, true));
		}
	}

	/**
	 * Dumps all EZSP configurations and their status, and values. Method used only for debug purpose.
	 * @throws IOException
	 */
	private void dumpConfigurations() throws IOException {
		// Reads config ids 0 to 48 that have a known name, each with frame 82 and no status check,
		// expecting a status byte and a 16-bit value.
		for (byte configId = 0; configId <= 48; configId++) {
			String configName = EmberUtils.getConfigName(configId);

			if (!configName.startsWith("UNKNOWN_CONFIG_")) {
				byte[] payload = sendCommand(82, new byte[] {configId}, false, 3);
				log.info(MODULE + "Get " + configName + " status(" + ByteUtils.toHexString(payload[0], 2, true) + ") ="
						+ ByteUtils._16BitLittleEndianToInt(payload, 1));
			}
		}
	}

	/**
	 * Configures other EZSP commands
	 * @param properties
	 * @param setByteFilter
	 * @throws IOException
	 */
	protected void configureEZSPOthers(Dictionary properties, byte setByteFilter) throws IOException {

		log.info(MODULE + "Configure EZSP Others");

		// ezspConfigOthers entries are setByte/frameId/payload in hex, and empty entries are
		// skipped. Example: 01/AB/0104 sends frame 171 with a 2-byte payload on every call. The
		// payload length is half the number of hex characters.
		Object configurationObj = properties.get("ezspConfigOthers");

		if (configurationObj instanceof String[]) {

			String[] configurations = (String[])configurationObj;

			for (int i = 0; i < configurations.length; i++) {
				if (!configurations[i].isEmpty()) {
					String[] values = configurations[i].split("/");

					if (values.length != 3) {
						throw new IllegalArgumentException("Invalid configuration: " + configurations[i]);
					}

					byte setByte = Byte.parseByte(values[0], 16); //hexadecimal
					int frameId = Integer.parseInt(values[1], 16); //hexadecimal
					byte[] payload = EmberUtils.stringToByteArray(values[2], values[2].length() / 2);

					// Each entry is checked before the filter, so an unknown frame id or set byte
					// throws IllegalArgumentException even for an entry that would not be sent.
					checkConfiguration(setByte, frameId, payload);

					// SET_CONFIG_ALWAYS entries are sent on every call; other entries only when
					// their set byte equals setByteFilter.
					if (setByte == SET_CONFIG_ALWAYS || setByte == setByteFilter) {

						sendCommand(frameId, payload);
						log.info(MODULE + "Set frameId: " + EmberUtils.getFrameIdStr(frameId) + " payload: " + ByteUtils.bytesToHexString(payload));
					}
				}
			}
		}
	}

	private void checkConfiguration(byte setByte, int frameId, byte[] payload) {
		if (setByte != SET_CONFIG_ALWAYS && setByte != SET_CONFIG_AFTER_RESET) {
			throw new IllegalArgumentException("The value of setByte is not within the expected ones, but " + setByte);
		}

		// Only frames 171 to 174 are allowed and each needs a payload; frame 171 is also the one
		// setOutgoingFrameCounter sends.
		switch (frameId) {
		case 171:
		case 172:
		case 173:
		case 174:
			if (payload == null) {
				throw new IllegalArgumentException("There is no payload.");
			}
			break;
		default:
			throw new IllegalArgumentException("The value of frameId is not within the expected ones, but " + frameId);
		}
	}

	/**
	 * Initialize the network and verifies whether the network is initialized
	 * Sends the network_init command and waits for response.
	 * @return the network initialization status
	 * @throws ZigBeeException
	 */
	protected int networkInit() throws ZigBeeException {

		log.info(MODULE + "Initialize Network");

		// From firmware 6.1 on two zero bytes are sent; older firmware gets no payload.
		byte payload[] = checkVersion("6.1") ? new byte[] {0, 0} : null;

		try {

			// Sent as frame 23 and awaited as frame 25, the same reply createNewNetwork waits for.
			EZSPMessage response = generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(),
					0, 23, payload, getProtocolVersion()),
					25, true);
			if (response == null || response.getPayload() == null) {

				throw new ZigBeeException("Error while making init of coordinator!", null);

			} else if (response.getPayload().length != 1) {

				throw new ZigBeeException("Error while making init of coordinator! " + ByteUtils.bytesToHexString(response.getPayload()), null);

			}

			// Pauses one second after a valid reply before returning the status; an interrupt
			// here, like any other exception in the block, is wrapped in a ZigBeeException.
			Thread.sleep(1000L);

			int status = response.getPayload()[0] & 0xFF;
			log.info(MODULE + "Network initialization status: " + status);
			return status;

		} catch (Exception ioe) {

			throw new ZigBeeException("Error while making init of coordinator!", ioe);
		}
	}

	/**
	 * Configure the network channel.
	 * Get the channel from the properties and check whether the network should have other configuration channel.
	 * @throws ZigBeeException
	 */
	protected int configureChannelMask() throws ZigBeeException {

		log.info(MODULE + "Configure Radio Channel");

		try {

			Integer channelMaskInt = (Integer) properties.get("channelMask");
			if (channelMaskInt == null) {
				channelMaskInt = EmberConstants.DEFAULT_CHANNEL_MASK;
			}
			// Same shift as in createNetwork, so bit n of the result stands for channel n; this
			// shifted mask is what the method returns.
			int channelMask = (channelMaskInt.intValue()) << 11;

			EZSPMessage response = generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(),
					0, 40, null, getProtocolVersion()), 40, false);

			if (response == null || response.getPayload() == null) {

				throw new ZigBeeException("Error while making getNetworkParameters command!");
			}
			// A valid reply is 22 bytes starting with status 0; on error the status, or -1 for an
			// empty reply, goes into the exception.
			if (response.getPayload().length != 22
					|| ((response.getPayload()[0] & 0xFF) != 0)) {

				int status = (response.getPayload().length >= 1 ? response.getPayload()[0] & 0xFF : -1);
				throw new ZigBeeException(status, "Error while making getNetworkParameters command! " + status);

			}

			byte[] responsePayload = response.getPayload();
			// Byte 13 is the current channel, bytes 2-9 the extended PAN id in reverse order and
			// bytes 10-11 the PAN id low byte first; all three are written to properties, where
			// createNewNetwork and getPanId read them.
			int currentChannel = responsePayload[13];

			log.debug(MODULE + "[checkRadioChannel] getNetworkParameters OK", null);
			log.debug(MODULE + "[checkRadioChannel] current radio channel: " + currentChannel, null);
			properties.put("currentChannel", Integer.valueOf(currentChannel));

			byte[] extPanId = new byte[8];
			ByteUtils.invert(responsePayload, 2, extPanId, 0, 8);
			properties.put("extPanId", ByteUtils.bytesToHexString(extPanId));

			properties.put("panId", ByteUtils.bytesToHexString(new byte[] {responsePayload[11], responsePayload[10]}));

			// Check if the current channel is in the configured channel mask
			int position = 1 << currentChannel;
			// Because the mask is already shifted, 1 << channel tests that channel's bit directly.
			// Example: channelMask property 0x0010 gives 0x8000; channel 15 gives 0x8000 too, so
			// no switch is made, while channel 20 would call switchChannel.
			boolean preconfigureChannel = (channelMask & position) == 0;

			if (preconfigureChannel) {
				coordinatorInterface.switchChannel();
			}

			log.info(MODULE + "Channel mask: " + channelMask);

			return channelMask;

		} catch (IOException ioe) {

			throw new ZigBeeException("Error while configure channels mask of coordinator!", ioe);
		}

	}

	/**
	 * Reads key type 1 with frame 106 and copies 16 bytes from reply offset 4 into the caller's
	 * array, which must hold at least 16 bytes. Returns true when the key differs from the
	 * configured or default link key, meaning configuration is needed.
	 */
	protected boolean checkLinkKey(byte[] linkKey) throws ZigBeeException {

		log.info(MODULE + "Check Link Key");

		try {

			byte[] linkKeyConfig = getLinkKey();
			if (linkKeyConfig.length != 16) {

				throw new ZigBeeException("Try to configure link key with length different of 16 bytes!", null);
			}

			EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
					106, new byte[] {1}, getProtocolVersion());

			EZSPMessage response = generalCommandHandler.sendGeneralCommand(request, 106, false);

			if (response == null || response.getPayload() == null || response.getPayload().length < 20
					|| ((response.getPayload()[0] & 0xff) != 0)) {

				throw new ZigBeeException("Error while getting link key!", null);
			}
			log.debug(MODULE + "[configure] getKey OK", null);
			byte[] resPayload = response.getPayload();
			boolean linkKeyOK = true;
			for (int i = 0; i < 16; i++) {
				linkKey[i] = resPayload[4 + i];
				if (linkKeyConfig[i] != linkKey[i]) {
					linkKeyOK = false;
				}
			}

			if (log.getDebug()) {
				if (linkKeyOK) {
					log.debug(MODULE + "[configure] Link key are equal", null);
				} else {
					log.debug(MODULE + "[configure] Link key are NOT equal", null);
				}
			}
			//returns true if the link key is not okay, so configuration needs to be performed
			log.info(MODULE + "Preconfigure LinkKey: " + !linkKeyOK);

			return !linkKeyOK;

		} catch (IOException ioe) {

			throw new ZigBeeException("Error while check the Link key of coordinator!", ioe);
		}
	}

	/**
	 * Reads key type 3 the same way into networkKey. With no networkKey property nothing is
	 * compared and false is returned, so a missing setting never asks for reconfiguration.
	 */
	protected boolean checkNetworkKey(byte[] networkKey) throws ZigBeeException {

		log.info(MODULE + "Check Network Key");

		try {

			String networkKeyStr = (String) properties.get("networkKey");
			byte[] networkKeyConfig = (networkKeyStr != null) && (networkKeyStr.length() != 0) ? EmberUtils.stringToByteArray(networkKeyStr, 16)
					: null;
			if (networkKeyConfig != null && networkKeyConfig.length != 0 && networkKeyConfig.length != 16) {

				throw new ZigBeeException("Try to configure network key with length different of 16 bytes!", null);
			}

			EZSPMessage response = generalCommandHandler.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(),
					0, 106, new byte[] {3},
					getProtocolVersion()), 106, false);

			if (response == null || response.getPayload() == null) {

				throw new ZigBeeException("Error while getting network key!", null);

			} else if (response.getPayload().length < 20 || ((response.getPayload()[0] & 0xff) != 0)) {

				throw new ZigBeeException("Error while getting network key. Status: " + (response.getPayload()[0] & 0xff), null);
			}

			byte[] resPayload = response.getPayload();
			boolean networkKeyOK = true;
			for (int i = 0; i < 16; i++) {
				networkKey[i] = resPayload[4 + i];
				if (networkKeyConfig != null && networkKeyConfig[i] != networkKey[i]) {
					networkKeyOK = false;
				}
			}

			if (log.getDebug()) {
				if (networkKeyOK) {
					log.debug(MODULE + "[configure] Network key are equal", null);
				} else {
					log.debug(MODULE + "[configure] Network key are NOT equal", null);
				}
			}
			log.info(MODULE + "Preconfigure NetworkKey: " + !networkKeyOK);

			return !networkKeyOK;

		} catch (IOException ioe) {

			throw new ZigBeeException("Error while check the Network key of coordinator!", ioe);
		}
	}

	/**
	 * Reads the active endpoints of the coordinator.
	 * @return the active endpoints
	 * @throws ZigBeeException
	 */
	protected int[] readActiveEndpoints() throws ZigBeeException {

		// Asks the coordinator itself, network address 0x0000, for its active endpoints through
		// the transmit service and blocks for the reply.
		byte[] nwkAddress = new byte[] {0x00, 0x00};
		DeviceAndServiceDiscoveryServices deviceAndServiceDiscovery = DeviceAndServiceDiscoveryServicesImpl.getInstance();
		byte[] payload = deviceAndServiceDiscovery.getActiveEndpointsRequestPayload(nwkAddress);
		ZDOFrameImpl impl = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		ZigBeeMessage message = new ZigBeeMessageImpl(null, nwkAddress, 0, 0, 0, 5, impl, 1);

		ZigBeeMessage response = null;

		try {

			response = transmitService.sendZigBeeMessageBlocking(message, 10000L);

		} catch (ZigBeeException ex) {

			// Status 145 from the transmit service returns null, which checkEndpoint treats as
			// needing configuration; other failures propagate.
			if (ex.getStatus() == 145) {

				return null;
			}

			throw ex;
		}

		if (response == null) {

			// No reply maps to status -6 and a RuntimeException while parsing to -4; a nonzero ZDO
			// status is thrown with that status.
			throw new ZigBeeException(-6, "No Active_EP_rsp back from zbDevice : "
					+ this);
		}

		ZDOFrame responseFrame = (ZDOFrame) response.getFrame();

		try {

			ActiveEndpointResponse activeEndpointsResponse = deviceAndServiceDiscovery.parseActiveEndpointResponse(responseFrame.getPayloadData());
			if (activeEndpointsResponse.getStatus() != 0) {

				throw new ZigBeeException(activeEndpointsResponse.getStatus(), "Error while reading active endpoints"
						+ " for zbDevice " + this + "\nUnsuccessfull status received : "
						+ ZDOStatusEnumeration.getString(activeEndpointsResponse.getStatus()) + ". Response: " + activeEndpointsResponse, null);
			}

			return activeEndpointsResponse.getActiveEndpoints();

		} catch (RuntimeException e) {

			throw new ZigBeeException(-4, "Error while reading active endpoints for zbDevice "
					+ this, e);
		}
	}

	/**
	 * Checks the given endpoint.
	 * @return true if the endpoint needs to be configured
	 * @throws ZigBeeException
	 */
	protected boolean checkEndpoint(int[] activeEPs, int endpoint, int configEPIndex) throws ZigBeeException {

		// Returns false only when the endpoint is active and its descriptor matches profile,
		// device id, version and both cluster lists; every other path, null activeEPs included,
		// returns true.
		if (activeEPs != null) {

			boolean hasEndpoint = false;
			for (int i = 0; i < activeEPs.length; i++) {

				if (activeEPs[i] == endpoint) {

					hasEndpoint = true;
					break;
				}
			}

			if (hasEndpoint) {

				SimpleDescriptor simpleDescriptor = readSimpleDescriptor(endpoint);
				if (simpleDescriptor != null) {

					// Uses the same defaults as configureEndpoint, so an endpoint configured with
					// defaults compares equal.
					Integer profileIdProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_PROFILE_ID[configEPIndex]);
					int profileId = (profileIdProperty != null) ? profileIdProperty.intValue() : 260;
					if (profileId != simpleDescriptor.getApplicationProfileId()) {

						return true;
					}

					Integer deviceIdProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_DEVICE_ID[configEPIndex]);
					int deviceId = (deviceIdProperty != null) ? deviceIdProperty.intValue() : 5;
					if (deviceId != simpleDescriptor.getApplicationDeviceId()) {

						return true;
					}

					Integer deviceVersionProperty = (Integer) properties.get(EmberConstants.PROPERTY_APPLICATION_DEVICE_VERSION[configEPIndex]);
					int deviceVersion = (deviceVersionProperty != null) ? deviceVersionProperty.intValue() : 0;
					if (deviceVersion != simpleDescriptor.getApplicationDeviceVersion()) {

						return true;
					}

					List outputClustersListProperty = (List) properties.get(EmberConstants.PROPERTY_OUTPUT_CLUSTERS_LIST[configEPIndex]);
					if (outputClustersListProperty == null) {

						outputClustersListProperty = new ArrayList();
						for (int i = 0; i < EmberConstants.OUTPUT_CLUSTER_LIST.length; i++) {

							outputClustersListProperty.add(Integer.valueOf(EmberConstants.OUTPUT_CLUSTER_LIST[i]));
						}
					}

					List inputClustersListProperty = (List) properties.get(EmberConstants.PROPERTY_INPUT_CLUSTERS_LIST[configEPIndex]);
					if (inputClustersListProperty == null) {

						inputClustersListProperty = new ArrayList();
						for (int i = 0; i < EmberConstants.INPUT_CLUSTER_LIST.length; i++) {

							inputClustersListProperty.add(Integer.valueOf(EmberConstants.INPUT_CLUSTER_LIST[i]));
						}
					}

					// Cluster lists are compared by size and then by membership, so order does not
					// matter; a null list in the descriptor counts as a mismatch.
					int[] outputClustersList = simpleDescriptor.getOutputClusterList();
					if (outputClustersList == null) {

						return true;
					} else if (outputClustersListProperty.size() != outputClustersList.length) {

						return true;
					}

					for (int i = 0; i < outputClustersList.length; i++) {

						if (!outputClustersListProperty.contains(outputClustersList[i])) {

							return true;
						}
					}

					int[] inputClustersList = simpleDescriptor.getInputClusterList();
					if (inputClustersList == null) {

						return true;
					} else if (inputClustersListProperty.size() != inputClustersList.length) {

						return true;
					}

					for (int i = 0; i < inputClustersList.length; i++) {

						if (!inputClustersListProperty.contains(inputClustersList[i])) {

							return true;
						}
					}

					return false;
				}
			}

			return true;
		}

		return true;
	}

	/**
	 * Reads the coordinator's simple descriptor.
	 * @param endpoint the endpoint, which simple descriptor to read
	 * @return the simple descriptor of the given endpoint
	 * @throws ZigBeeException
	 */
	private SimpleDescriptor readSimpleDescriptor(int endpoint) throws ZigBeeException {

		// Same pattern as readActiveEndpoints but for one endpoint's simple descriptor; a missing
		// reply gives status -6, and a nonzero ZDO status is thrown.
		byte[] nwkAddress = new byte[] {0x00, 0x00};
		DeviceAndServiceDiscoveryServices deviceAndServiceDiscovery = DeviceAndServiceDiscoveryServicesImpl.getInstance();
		byte[] payload = deviceAndServiceDiscovery.getSimpleDescriptorRequestPayload(nwkAddress, endpoint);
		ZDOFrameImpl impl = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		ZigBeeMessage message = new ZigBeeMessageImpl(null, nwkAddress, 0, 0, 0, 4, impl, 1);

		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message, 10000L);

		if (response == null) {

			throw new ZigBeeException(-6, "No Simple_Desc_rsp"
					+ " back for zbDevice : " + this);
		}

		ZDOFrame responseFrame = (ZDOFrame) response.getFrame();
		SimpleDescriptorResponse simpleDescResponse = deviceAndServiceDiscovery.parseSimpleDescriptorResponse(responseFrame.getPayloadData());
		if (simpleDescResponse.getStatus() != 0) {

			throw new ZigBeeException(simpleDescResponse.getStatus(), "Status is not "
					+ 0 + " but " + ZDOStatusEnumeration.getString(simpleDescResponse.getStatus()) + ". Response: "
					+ simpleDescResponse);
		}
		return simpleDescResponse.getSimpleDescriptor();
	}

	/**
	 * Looks for exactly one stick entry in the mbs.zb.ember database; with none, several, or no DB
	 * service, nothing is restored and false is returned. A restore also needs enableBackupRestore
	 * and the stored restorePan flag to be true.
	 */
	protected boolean dbRestore() throws IOException {

		boolean isDBRestore = false;

		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef == null) {
			return isDBRestore;
		}

		DBManager dbMan;
		if ((dbMan = (DBManager) bc.getService(dbManRef)) != null) {

			try {

				DB sticks = dbMan.getCustomDB("mbs.zb.ember");
				DB db = null;
				try {

					String[] stickNames = sticks.list(new String[0], (byte) 2);
					if (stickNames != null && stickNames.length == 1) {

						db = Activator.backup.getDB(stickNames[0], dbMan);
						Boolean restorePan = (Boolean) db.getValue(new String[] {"restorePan"});
						if (isEnableBackupRestore() && restorePan != null && restorePan.booleanValue()) {

							if (log.getDebug())
								log.debug("Restore ZigBee PAN: " + stickNames[0], null);

							// The restore PAN process is in progress
							isDBRestore = true;

							// -1 marks the frame counters and the timestamp as not restored until
							// a matching node below is found.
							linkKeyFrameCounter = -1;
							nwkKeyFrameCounter = -1;
							timestampFrameCounter = -1L;

							DBNode panNode = db.getNode(new String[] {"pan"});
							DBNode propertyNode = panNode.firstChild();

							// Each child of the pan node is copied into properties by name, except
							// the frame counter and timestamp entries, which go to fields;
							// extPanId is also written into the NCP as its IEEE address. Values
							// must have the types cast here.
							while (propertyNode != null) {

								if (propertyNode.getName().equals("extPanId")) {

									properties.put(propertyNode.getName(), propertyNode.getValue());
									setIEEEAdress((String) propertyNode.getValue());

								} else if (propertyNode.getName().equals("linkKeyFrameCounter")) {

									linkKeyFrameCounter = ((Integer) propertyNode.getValue()).intValue();

								} else if (propertyNode.getName().equals("nwkKeyFrameCounter")) {

									nwkKeyFrameCounter = ((Integer) propertyNode.getValue()).intValue();

								} else if (propertyNode.getName().equals("timestampFrameCounters")) {

									timestampFrameCounter = ((Long) propertyNode.getValue()).longValue();

								} else {

									properties.put(propertyNode.getName(), propertyNode.getValue());
								}

								propertyNode = propertyNode.next();
							}
						}
					}

				} finally {

					// Both databases and the service are released even when reading fails, inner
					// ones first.
					if (db != null) {

						dbMan.ungetCustomDB(db);
					}
					dbMan.ungetCustomDB(sticks);
				}

			} finally {

				bc.ungetService(dbManRef);
			}
		}

		return isDBRestore;
	}

	/**
	 * Clears restorePan and deletes the stored network key, so a later dbRestore finds no restore
	 * pending. Unlike dbRestore it does not check enableBackupRestore.
	 */
	protected void dbRestoreDone() throws IOException {

		ServiceReference dbManRef = bc.getServiceReference(DBManager.class.getName());
		if (dbManRef == null) {

			return;
		}
		DBManager dbMan;
		if ((dbMan = (DBManager) bc.getService(dbManRef)) != null) {

			try {

				DB sticks = dbMan.getCustomDB("mbs.zb.ember");
				DB db = null;

				try {

					String[] stickNames = sticks.list(new String[0], (byte) 2);
					if (stickNames != null && stickNames.length == 1) {

						db = Activator.backup.getDB(stickNames[0], dbMan);
						Boolean restorePan = (Boolean) db.getValue(new String[] {"restorePan"});
						if (restorePan != null && restorePan.booleanValue()) {

							db.setValue(new String[] {"restorePan"}, Boolean.FALSE, (byte) 10);
							db.delete(new String[] {"pan", "networkKey"});
						}
					}

				} finally {

					if (db != null) {

						dbMan.ungetCustomDB(db);
					}
					dbMan.ungetCustomDB(sticks);
				}

			} finally {

				bc.ungetService(dbManRef);
			}
		}
	}

	/**
	 * Payload byte 0 is 12 and byte 1 is the length 8, followed by the address parsed to 8 bytes
	 * and reversed; it is sent with frame 12 and must return status 0.
	 */
	private void setIEEEAdress(String address) throws IOException {

		if (log.getDebug())
			log.debug("Restore PAN. Change IEEE address to: " + address, null);

		byte[] payload = new byte[10];
		payload[0] = 12;
		payload[1] = 8;
		ByteUtils.invert(ByteUtils.parseAddress(address, payload[1]), 0, payload, 2, payload[1]);

		sendCommand(12, payload);
	}

	public boolean isEnableBackupRestore() {

		Boolean enableBackupRestore = (Boolean) properties.get("enableBackupRestore");
		return enableBackupRestore != null && enableBackupRestore.booleanValue();
	}

	/**
	 * Reads the key of the given type with frame 106; bit mask 2 of reply byte 1 must be set or -1
	 * is returned. For type 3 the key bytes from offset 4 fill keyData; the counter is the 32-bit
	 * little endian value at offset 20. I/O errors, a nonzero status included, also give -1.
	 */
	public int getOutgoingFrameCounter(int key, byte[] keyData) {

		// Report Fc in Link Key (1) or Network Key (3) context.
		try {

			byte[] payload = sendCommand(106, new byte[] {(byte) key});

			if ((payload[1] & 2) != 2) {

				return -1;
			}

			if (keyData != null && key == 3) {

				System.arraycopy(payload, 4, keyData, 0, keyData.length);
			}

			return ByteUtils._32BitLittleEndianToInt(payload, 20);

		} catch (IOException ioe) {

			log.error("Error while getting outgoing frame counter for key: " + key, ioe);
		}

		return -1;
	}

	/**
	 * Sets outgoing frame counter.
	 * @param valueId the id of the outgoing frame counter value
	 * @param frameCounter
	 */
	protected void setOutgoingFrameCounter(int valueId, int frameCounter) {

		// Writes the counter increased by the seconds passed since the stored timestamp, plus a margin.
		int restoreFrameCounter = frameCounter + (int) ((System.currentTimeMillis() - timestampFrameCounter) / 1000L) + 255;

		// The counter computed above is the stored value plus the seconds since
		// timestampFrameCounter plus 255; for example 1000 stored 60 seconds ago gives 1315.
		// Payload: value id, length 4, then the counter little endian; failures are only logged.
		byte[] payload = new byte[6];

		payload[0] = (byte) valueId;
		payload[1] = 4;
		EmberUtils.write32BitLitlleEndian(restoreFrameCounter, payload, 2);

		try {

			sendCommand(171, payload);

		} catch (IOException ioe) {

			log.error("Error while setting counter:" + valueId, ioe);
		}

	}

	/**
	 * Checks the status byte and accepts any reply length.
	 */
	protected byte[] sendCommand(int frameId, byte[] payload) throws IOException {

		return sendCommand(frameId, payload, true, -1);
	}

	/**
	 * Accepts any reply length.
	 */
	protected byte[] sendCommand(int frameId, byte[] payload, boolean statusCheck) throws IOException {

		return sendCommand(frameId, payload, statusCheck, -1);
	}

	/**
	 * Wraps the request in an EZSPMessage with a new sequence number and the current protocol
	 * version, and waits for a reply with the same frame id. No reply or an empty payload throws;
	 * an expected length other than -1 must match exactly; with statusCheck the first byte must be
	 * 0. Returns the raw payload, status byte included.
	 */
	protected byte[] sendCommand(int frameId, byte[] payload, boolean statusCheck, int expectedPayloadLength) throws IOException {

		EZSPMessage response = generalCommandHandler
				.sendGeneralCommand(new EZSPMessage(EmberUtils.generateSeqNumber(), 0, frameId, payload, getProtocolVersion()),
						frameId, false);

		if (response == null || response.getPayload().length == 0) {

			throw new IOException(MODULE + "No response when sending command: " + EmberUtils.getFrameIdStr(frameId));
		}

		if ((expectedPayloadLength != -1 && response.getPayload().length != expectedPayloadLength)
				|| (statusCheck && response.getPayload().length == 0)) {

			throw new IOException(MODULE + "Unexpected response when sending command: " + EmberUtils.getFrameIdStr(frameId) + "\n" + response);
		}

		if (statusCheck) {

			int status = response.getPayload()[0] & 0xFF;
			if (status != 0) {

				throw new IOException(MODULE + "Unsuccessful status " + status + " when sending command: " + EmberUtils.getFrameIdStr(frameId));
			}
		}

		return response.getPayload();
	}

	/**
	 * Cleans the coordinator's key table, by executing the <code>EZSP_ERASE_KEY_TABLE</code> command.
	 */
	protected void cleanKeyTable() {

		log.info(MODULE + "Clean key table.");

		try {

			// Frame 177 with no payload; failures are logged, not thrown, so the caller continues.
			sendCommand(177, null);

			log.info(MODULE + "Key table was successfuly cleaned.");

		} catch (IOException ioe) {

			log.error(MODULE + "Error while cleaning key table.", ioe);
		}
	}

	/**
	 * Cleans the coordinator's binding table, by executing the <code>EZSP_CLEAR_BINDING_TABLE</code> command.
	 */
	protected void cleanBindingTable() {

		log.info(MODULE + "Clean binding table.");

		try {

			// Frame 42 with no payload; as in cleanKeyTable, errors are only logged.
			sendCommand(42, null);

			log.info(MODULE + "Binding table was successfuly cleaned.");

		} catch (IOException ioe) {

			log.error(MODULE + "Error while cleaning binding table.", ioe);
		}
	}
}
