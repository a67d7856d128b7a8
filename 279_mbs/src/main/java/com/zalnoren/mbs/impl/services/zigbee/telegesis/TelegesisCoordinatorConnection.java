/*
 * Connects to a Telegesis ZigBee coordinator through a serial communicator, wires up its helper
 * objects, and configures the device by writing S-registers. When configured, it first reads the
 * firmware version. If the version can't be read, it enters bootloader mode to run or upload an
 * image. If the version doesn't match the provided firmware, it upgrades the device and reads the
 * version again. The endpoint, prompt, key and channel register writes repeat on each configure
 * call until establishPAN succeeds. External setRegister calls refuse registers in the private
 * set, then delegate to the ATCommandsManager that all helpers share.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.NodeDiscoveryServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisNativeInterface;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;

public class TelegesisCoordinatorConnection extends CommCoordinatorConnection implements
		TelegesisNativeInterface {

	/**
	 * Carries every register read and write in this class, reports the firmware version and
	 * establishes the PAN; the coordinator interface holds the same instance.
	 */
	private final ATCommandsManager       sRegisterManager;
	private final TelegesisTransmissionHandler   telegesisTransmissionHandler;
	private final TelegesisCoordinatorConnectionManager ccManager;
	private final TelegesisCoordinatorInterface  coordinatorInterface;
	/**
	 * Created only for firmware build 11 or later when register 112 reads non-negative, and
	 * cleared on close, so getEndpointManager may return null.
	 */
	private TelegesisEndpointManager   endpointManager;

	/**
	 * Stays false until establishPAN returns true, so until then every configure call repeats the
	 * whole initial register block.
	 */
	private boolean               initialSetupDone = false;
	/**
	 * channelMask, linkKey and networkKey cache the last values written, so an unchanged property
	 * value is not written again.
	 */
	private Integer               channelMask;
	private String               linkKey;
	private String               networkKey;
	/**
	 * Remains 0 until the initial setup block computes and writes it.
	 */
	private int                  mainFunctionMask = 0x0;
	/**
	 * Defaults to true; only the "tcForbidJoin" property changes it.
	 */
	private boolean               tcForbidJoin = true;
	
	private static final String   DTAG_FIRMWARE_VERSION_PREFIX = "309C-DTAG build";

	
	
	public TelegesisCoordinatorConnection(Dictionary props, BundleContext bc, Log log,
			BasicTracker tracker, TelegesisCoordinatorConnectionManager ccManager,
			ZigBeeEventsDispatcher driverEventsDispatcher, String name) throws ZigBeeException {
		this.bc = bc;
		this.properties = props;
		this.log = log;
		this.zigbeeEventsDispatcher = driverEventsDispatcher;

		this.ccManager = ccManager;
		this.communicator = new TelegesisCommunicator(this, ccManager, tracker,
				driverEventsDispatcher, bc, log, name);
		this.nodeDiscoveryService = new NodeDiscoveryServiceAccess(this, tracker,
				driverEventsDispatcher, Activator.backup, bc, log);
		this.transmitService = new TransmitServiceAccess(this, tracker, driverEventsDispatcher, log, bc, true,
				7);
		this.sRegisterManager = new ATCommandsManager(communicator, this,
				zigbeeEventsDispatcher, log);
		this.telegesisTransmissionHandler = new TelegesisTransmissionHandler(this,
				transmitService, communicator, tracker, bc, log);
		this.coordinatorInterface = new TelegesisCoordinatorInterface(communicator,
				ccManager, this, sRegisterManager, tracker, log);

		// The transmission handler both receives incoming packets and helps the transmit service;
		// exitBootloaderMode registers it again after the communicator restarts.
		this.communicator.addPacketListener(telegesisTransmissionHandler);
		this.transmitService.addTransmitServiceHelper(telegesisTransmissionHandler);
	}

	/**
	 * In manual mode the AT_BLOAD command is sent with half-second pauses before and after it. In
	 * both modes the communicator is then stopped, and the bootloader handler is registered as a
	 * listener before the switch, so it is already listening when bootloader mode begins.
	 */
	private void enterBootloaderMode(TelegesisCommunicator telegCommunicator,
			BootloaderModeHandler bootloader, boolean manual) throws Exception {
		if (manual) {
			Thread.sleep(500);
			
			telegCommunicator.sendPacket(TelegesisConstants.AT_BLOAD);
			
			Thread.sleep(500);
		}

		telegCommunicator.stop();
		
		telegCommunicator.addPacketListener(bootloader);
		
		telegCommunicator.enterBootLoaderMode();
	}

	/**
	 * Restores normal packet handling; the version in the log message is read fresh from the
	 * device after the restart.
	 */
	private void exitBootloaderMode(TelegesisCommunicator telegCommunicator) throws Exception {
		telegCommunicator.exitBootLoaderMode();
		this.communicator.addPacketListener(telegesisTransmissionHandler);
		this.communicator.start();
		this.log.info("Exit bootloader mode after firmware update with version ("
				+ sRegisterManager.getFirmwareVersion() + ")");
	}

	/**
	 * Tries the requested image type without throwing. If that image is missing or its upload
	 * fails, it tries the other type with throwOnError set, so only the second failure propagates;
	 * e.g. secured=true with no secured image falls back to the unsecured one.
	 */
	private boolean uploadFirmwareImage(BootloaderModeHandler bootloader,
			boolean secured) throws ZigBeeException {
		zigbeeEventsDispatcher.postDisconnectedEvent(properties, EventConstants.COMMUNICATION_ERROR,
				"Coordinator is in bootloader mode.", null);
		zigbeeEventsDispatcher.postUpdatingFirmwareEvent(properties);
		if (uploadFirmwareImage(bootloader, secured, false)) {
			return true;
		}
		return uploadFirmwareImage(bootloader, !secured, true);
	}

	/**
	 * Returns false when no image of that type is provided, or when the upload fails and
	 * throwOnError is false.
	 */
	private boolean uploadFirmwareImage(BootloaderModeHandler bootloader,
			boolean secured, boolean throwOnError) throws ZigBeeException {
		URL resource = this.ccManager.getProvidedFirmware(secured);
		if (resource != null) {
			String rFirmwareVersion = this.ccManager.getProvidedFirmwareVersion(secured);
			this.log.info("Upload firmware image with version: " + rFirmwareVersion);
			try {
				bootloader.uploadAndRunEbl(resource);
				return true;
			} catch (ZigBeeException e) {
				this.log.error("Failed to upload firmware image with version: " + rFirmwareVersion, e);
				if (throwOnError) {
					throw e;
				}
			}
		}
		return false;
	}

	private String readFirmwareVersion() throws ZigBeeException {
		try {
			return this.sRegisterManager.getFirmwareVersion();
		} catch (IOException e) {
			throw new ZigBeeException(e);
		}
	}

	/**
	 * Works in two stages. If the version is unreadable, it enters bootloader mode without sending
	 * AT_BLOAD, runs the stored EBL image or uploads one, and leaves bootloader mode even when the
	 * handler never reported it. Either way the version is then reread. Any failure is wrapped in
	 * a ZigBeeException.
	 */
	private String updateFirmwareVersion(Dictionary properties)
			throws ZigBeeException {
		String firmwareVersion = readFirmwareVersion();
		if (firmwareVersion == null) {
			BootloaderModeHandler bootloader = new BootloaderModeHandler(this.communicator, this.log);
			TelegesisCommunicator telegCommunicator = (TelegesisCommunicator) this.communicator;
			try {
				this.log.info("Enter bootloader mode in order to updated its firmware version. "
						+ "Current firmware version is unknown.");

				enterBootloaderMode(telegCommunicator, bootloader, false);

				if (bootloader.isBootloaderMode()) {
					if (bootloader.isEblAvailable()) {
						this.log.warning(
								"The coordinator with properties: "
										+ properties
										+ " is in bootloader mode with available EBL image, switching to normal mode.",
								null);
						bootloader.runEbl();
					} else {
						this.log.warning(
								"No EBL image was found on coordinator with properties: "
										+ properties, null);
						Integer iProductId = (Integer) properties.get("productId");
						// Only a productId of exactly 0x89FB selects the secured image first; a
						// missing productId tries the unsecured one first.
						boolean secured = (iProductId != null && (iProductId.intValue() == 0x89FB));

						this.log.info("Perform a firmware upgrade for coordinator ProductId: "
								+ iProductId);
						this.uploadFirmwareImage(bootloader, secured);
					}
				}
				exitBootloaderMode(telegCommunicator);
			} catch (Throwable t) {
				throw new ZigBeeException("Error during coordiantor firmware run/upgrade with properties: " + properties, t);
			}
			firmwareVersion = readFirmwareVersion();
		}
		// Also runs after the first stage, so firmware recovered from bootloader mode but still
		// outdated is upgraded in the same call; the image type follows
		// FirmwareResourceManager.isSecuredVersion for the current version.
		if (firmwareVersion != null && !isLatestFimrware(firmwareVersion)) {
			BootloaderModeHandler bootloader = new BootloaderModeHandler(this.communicator, this.log);
			TelegesisCommunicator telegCommunicator = (TelegesisCommunicator) this.communicator;
			this.log.info("Perform a firmware upgrade for coordinator with version: "
					+ firmwareVersion);
			try {
				enterBootloaderMode(telegCommunicator, bootloader, true);
				this.uploadFirmwareImage(bootloader, FirmwareResourceManager.isSecuredVersion(firmwareVersion));
				exitBootloaderMode(telegCommunicator);
			} catch (Throwable t) {
				throw new ZigBeeException("Error during coordiantor firmware upgrade with properties: " + properties, t);
			}
			firmwareVersion = readFirmwareVersion();
		}
		return firmwareVersion;
	}

	/**
	 * Returns true for any version containing "SIMULATION", when neither a secured nor an
	 * unsecured version is provided, or when the version equals either provided one; with both
	 * provided versions null, no upgrade is ever attempted.
	 */
	private boolean isLatestFimrware(String version) {
		// Simulated firmware is always treated as the latest one.
		if (version.indexOf("SIMULATION") != -1) {
			return true;
		}
		
		String v1 = this.ccManager.getProvidedFirmwareVersion(true);
		String v2 = this.ccManager.getProvidedFirmwareVersion(false);
		return (v1 == null && v2 == null) || version.equals(v1) || version.equals(v2);
	}


	
	/**
	 * Configure the coordinator with initial properties.
	 */
	protected void configurePANCoordinatorProperties(Dictionary properties) throws ZigBeeException {
		// A version that is still null after the update attempts ends in the exception below,
		// before any register is touched.
		String firmwareVersion = updateFirmwareVersion(properties);
		if (firmwareVersion != null) {
			properties.put("firmwareVersion", firmwareVersion);
			// The flag is passed to the transmission handler and also selects which of the two
			// fixed values register 14 receives.
			boolean useConfirmations = getBoolean(properties, "useConfirmations");
			telegesisTransmissionHandler.setUseConfirmations(useConfirmations);
			try {
				if (useConfirmations) {
					//Configuring the stored registers
					sRegisterManager.setRegister(14,
							"FE16",
							false);
				} else {
					sRegisterManager.setRegister(14,
							"FED6",
							false);
				}

				// Bit 0 of register 16 is written inverted: attachEUI64 true writes "0", false
				// writes "1", and an absent property leaves the register alone.
				Boolean pAttachEUI64 = (Boolean) properties.get("attachEUI64");
				if (pAttachEUI64 != null) {
					sRegisterManager.setRegister(16,
							0, pAttachEUI64 ? "0" : "1", false);
				}
				// Runs on every configure call after the fixed writes above, so entries from
				// "setRegisters" can override registers 14 and 16.
				setRegistersConfig(properties);
			} catch (IOException ioe) {   
				throw new ZigBeeException(ioe);  
			}
		
			if (!initialSetupDone){
				//setup stored registers
				int iPromptEnable2 = 0x6501;
				
				Boolean bNodeLeft = (Boolean) properties.get("nodeLeft");
				if (bNodeLeft != null && bNodeLeft){
					iPromptEnable2 |= 0x800;
				}				
								
				try {
					sRegisterManager.setRegister(18,
							"0510",
							false);
	
					//Enable message prompts
					sRegisterManager.setRegister(15,
							TelegesisUtils.toHexString(iPromptEnable2, 4),
							false);
	
					sRegisterManager.setRegister(78,
							"0605",
							false);
	
					sRegisterManager.setRegister(79,
							"2710",
							false);
					
	
					//[ENDPOINT #2 Configuration]
					configureEndpoint2(properties);
					// getFirmwareBuildNumber returns -1 for versions without the DTAG prefix, so
					// endpoint 3, the extended endpoints and the endpoint manager are set up only
					// for DTAG builds 11 and up.
					if (getFirmwareBuildNumber(firmwareVersion) >= 11) {
						// [ENDPOINT #3 Configuration]
						configureEndpoint3(properties);
						//[Extended Endpoint Configuration]
						configureExtendedEndpoints(properties);
						//[Endpoint Map]
						int mask = sRegisterManager.getRegisterValue16Bit(112);
						// A negative value from register 112 leaves endpointManager unset.
						if (mask >= 0) {
							endpointManager = new TelegesisEndpointManager(mask, this);
						}
					}
					//Setup Main Function and Fine Tuning mask
					boolean unsecuredRejoin = getBoolean(properties, "unsecuredRejoin");

					Boolean pTCForbidJoin = (Boolean) properties.get("tcForbidJoin");
					if (pTCForbidJoin != null) {
						tcForbidJoin = pTCForbidJoin.booleanValue();
					}

					// Starts at 0x087D. unsecuredRejoin clears 0x08, giving 0x0875. tcForbidJoin
					// false clears 0x20, giving 0x085D. Both together give 0x0855. The mask is
					// written to register 10 with the password flag set.
					mainFunctionMask = 0x087D;
					if (unsecuredRejoin) {
						mainFunctionMask &= ~(0x08);
					}
					// Forbid join by default
					if(!tcForbidJoin) {
						mainFunctionMask &= ~(0x20);
					}
					String mainFunctionMaskStr = TelegesisUtils.toHexString(mainFunctionMask, 4);
					sRegisterManager.setRegister(10,
							        			 mainFunctionMaskStr,
							        			 true);
	
					//set channel mask initialy
					Integer pChannelMask = (Integer) properties.get("channelMask");
	
				    //Nwk keys
				    String pLinkKey = (String)properties.get("linkKey");
				    // A key is written only when it is non-empty and differs from the cached
				    // value.
				    if (pLinkKey != null && !pLinkKey.equals(linkKey) && pLinkKey.length() > 0) {
				        linkKey = pLinkKey;
				        sRegisterManager.setRegister(9,
						   	        					linkKey,
						   	        					true);
				    }
	
				    String pNetworkKey = (String)properties.get("networkKey");
				    // The channel mask is written as unpadded hex from Integer.toHexString.
				    if (pChannelMask != null && !pChannelMask.equals(channelMask)) {
				        channelMask = pChannelMask;
				        sRegisterManager.setRegister(0,
			   	        				         Integer.toHexString(channelMask.intValue()),
			   	        				         false);
				    }
	
				    if (pNetworkKey != null && !pNetworkKey.equals(networkKey) && pNetworkKey.length() > 0) {
				        networkKey = pNetworkKey;
				        sRegisterManager.setRegister(8,
		   	        				             networkKey,
		   	        				             true);
				    }
	
					// A false result leaves initialSetupDone unset, so the next configure call
					// runs this block again.
					initialSetupDone = sRegisterManager.establishPAN();
	
					properties.put("panId", sRegisterManager.getPanID());
	
					//Ensure current channel matches the requested channel mask
					sRegisterManager.manageChannelChanges(channelMask);
	
					//set the current channel
					int currentChannel = getCurrentChannel();
					// A channel of 0 means none could be determined, so the property is left as it
					// was.
					if (currentChannel != 0) {
						properties.put("currentChannel", new Integer(currentChannel));
					}
				} catch (IOException ioe) {   
					throw new ZigBeeException(ioe);  
				}
			}
		} else {
			throw new ZigBeeException("Could not get Telegesis Firware Version.", null);
		}
	}

	/**
	 * Each entry has the form "id/value", "id.bit/value" or either form with a third token. id and
	 * bit are parsed as hex, and a third token of "1" marks a password write; e.g. "18.3/1" sets
	 * bit 3 of register 0x18 to "1". Bad entries throw RuntimeExceptions, which are logged and
	 * skipped. An IOException from a write aborts the remaining entries. Values that are not a
	 * String[] are ignored.
	 */
	private void setRegistersConfig(Dictionary properties) throws IOException {
		if (properties != null) {
			Object setRegistersObj = properties.get("setRegisters");
			if (setRegistersObj instanceof String[]) {
				String[] setRegisters = (String[]) setRegistersObj;
				for (int i = 0; i < setRegisters.length; i++) {
					int id = 0x00;
					int bit = -1;
					String value = null;
					boolean password = false;
					StringTokenizer st = new StringTokenizer(setRegisters[i], "/");
					try {
						String idAndBitStr = st.nextToken();
						int dotIndex;
						if ((dotIndex = idAndBitStr.indexOf('.')) != -1) {
							id = Integer.parseInt(idAndBitStr.substring(0, dotIndex), 16);
							bit = Integer.parseInt(idAndBitStr.substring(dotIndex + 1), 16);
						} else {
							id = Integer.parseInt(idAndBitStr, 16);
						}
						value = st.nextToken();
						if (st.hasMoreElements()) {
							if ("1".equals(st.nextElement())) {
								password = true;
							}
						}
						checkRegisterParams(id, bit, value);
						sRegisterManager.setRegister(id, bit, value, password);
					} catch (RuntimeException re) {
						log.error("Error while setting register configuration: " + setRegisters[i], re);
					}
				}
			}
		}
	}

	/**
	 * A bit of -1 means the whole register; otherwise the bit must be in 0x00..0xFF and the value
	 * "0" or "1".
	 */
	private void checkRegisterParams(int id, int bit, String value) {
		if (id < 0x00 || id > 0xFF) {
			throw new NumberFormatException(
					"Register id expected in the range of [0x00, 0xFF], but was "
					+ ByteUtils.toHexString(id));
		}
		if (bit != -1) {
			if (bit < 0x00 || bit > 0xFF) {
				throw new NumberFormatException(
					"Register bit expected in the range of [0x00, 0xFF], but was "
					+ ByteUtils.toHexString(bit));
			}
			if(!"0".equals(value) && !"1".equals(value)) {
				throw new IllegalArgumentException(
					"Bit value can only be set to '0' or '1', but was " + value);
			}
		}
	}

	//fill stored register in ZigBee Command mode
	private void configureEndpoint2(Dictionary properties) throws IOException {
		// Each register receives the property value or a fixed default; the output cluster list is
		// written before the input list.
		Integer iProfileIdentifier = (Integer)properties.get("applicationProfileId");
		setRegisterInt(72,
				iProfileIdentifier,
				"0104");
		
	    Integer iDeviceIdentifier = (Integer)properties.get("applicationDeviceId");
	    setRegisterInt(73,
	    		iDeviceIdentifier,
	    		"0005");

	    Integer iDeviceVersion = (Integer)properties.get("applicationDeviceVersion");
	    setRegisterInt(74,
	    		iDeviceVersion,
	    		"0000");

	    List lOutputClusterList = (List)properties.get("outputClustersList");
	    setRegisterList(76,
	    		lOutputClusterList,
	    		"0000,0003,0004,0005");

		List lInputClustersList = (List)properties.get("inputClustersList");
		setRegisterList(75,
				lInputClustersList,
				"0000,0003");
	}
	//fill stored register in ZigBee Command mode
	private void configureEndpoint3(Dictionary properties) throws IOException {
		List lOutputClusterList = (List)properties.get("outputClustersListEndpoint3");
		setRegisterList(60,
				lOutputClusterList,
				"0000,0003,0004,0005");

		List lInputClustersList = (List)properties.get("inputClustersListEndpoint3");
		setRegisterList(59,
				lInputClustersList,
				"0000,0003");
	}
	//fill stored register in ZigBee Command mode
	private void configureExtendedEndpoints(Dictionary properties) throws IOException {
		Integer exProfileIdentifier = (Integer)properties.get("extendedApplicationProfileId");
		setRegisterInt(113,
				exProfileIdentifier,
				"0104");
		
	    Integer exDeviceIdentifier = (Integer)properties.get("extendedApplicationDeviceId");
	    setRegisterInt(114,
	    		exDeviceIdentifier,
	    		"0005");

	    Integer exDeviceVersion = (Integer)properties.get("extendedApplicationDeviceVersion");
	    setRegisterInt(115,
	    		exDeviceVersion,
	    		"0000");

	    List exOutputClusterList = (List)properties.get("extendedOutputClustersList");
	    setRegisterList(117,
	    		exOutputClusterList,
	    		"0000,0003,0004,0005");

		List exInputClustersList = (List)properties.get("extendedInputClustersList");
		setRegisterList(116,
				exInputClustersList,
				"0000,0003");
	}

	/**
	 * The Integer is formatted by TelegesisUtils.toHexString with width 4; the string actually
	 * written, the value or the default, is returned.
	 */
	protected String setRegisterInt(int register, Integer property, String def) throws IOException {
		String value = (property != null) ?
				TelegesisUtils.toHexString(property.intValue(), 4) :
				def;
		sRegisterManager.setRegister(register, value, false);
		return value;
	}

	/**
	 * An empty list is treated like a missing one and the default list is written.
	 */
	private void setRegisterList(int register, List property, String def) throws IOException {
		String value = (property != null && property.size() > 0) ?
				intListToHexString(property, 4) :
				def;
		sRegisterManager.setRegister(register, value, false);
	}

	private static boolean getBoolean(Dictionary properties, String key) {
		Boolean bValue = (Boolean)properties.get(key);
		return (bValue != null && bValue);
	}

	/**
	 * Reads the decimal digits that follow the prefix directly, up to the first non-digit;
	 * "309C-DTAG build11x" gives 11, and a space after the prefix gives 0.
	 */
	private static int getFirmwareBuildNumber(String version) {
		if (version != null && version.startsWith(DTAG_FIRMWARE_VERSION_PREFIX)) {
			int number = 0;
			for (int i = DTAG_FIRMWARE_VERSION_PREFIX.length(); i < version.length(); i++) {
				char ch = version.charAt(i);
				if (ch >= '0' && ch <= '9') {
					number = number * 10 + (ch - '0');
				}
				else {
					break;
				}
			}
			return number;
		}
		return -1;
	}
	
	/**
	 * Elements must be Integers; each is formatted with width 4, and the fields are joined by
	 * commas with no trailing comma.
	 */
	private static String intListToHexString(List list, int lenght) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			Integer element = (Integer) list.get(i);
			buffer.append(TelegesisUtils.toHexString(element.intValue(), 4));
			if (i < list.size() - 1) buffer.append(',');
		}
		return buffer.toString();
	}

	@Override
	protected void closeConnection() throws ZigBeeException {
		// The superclass closes first; the register manager is then told the resulting open state,
		// and the endpoint manager is closed and dropped so a new one can be built on the next
		// setup.
		super.closeConnection();
		telegesisTransmissionHandler.removePairingTimer();
		sRegisterManager.setConnectionClosed(isOpen());
		if (endpointManager != null) {
			endpointManager.close();
			endpointManager = null;
		}
		coordinatorInterface.closeRSSIQueue();
	}

	@Override
	public void setRegister(int id, String value, boolean password) throws IOException {
		for (int i = 0; i < TelegesisConstants.S_REGISTER_PRIVATE_SET.length; i++) {
			if (id == TelegesisConstants.S_REGISTER_PRIVATE_SET[i]) {
				throw new IllegalArgumentException("Register with \"0x"
						+ Integer.toHexString(id)
						+ "\" is private. It can not be modified outside.");
			}
		}
		sRegisterManager.setRegister(id, value, password);
	}

	@Override
	public void setRegister(int id, int bit, String value, boolean password) throws IOException {
		for (int i = 0; i < TelegesisConstants.S_REGISTER_PRIVATE_SET.length; i++) {
			if (id == TelegesisConstants.S_REGISTER_PRIVATE_SET[i]) {
				throw new IllegalArgumentException("Register with \"0x"
						+ Integer.toHexString(id)
						+ "\" is private. It can not be modified outside.");
			}
		}
		sRegisterManager.setRegister(id, bit, value, password);
	}

	@Override
	public void turnOnLED() throws IOException {
		// The LED bit is inverted: "0" in bit 6 of register 24 turns it on, and "1" turns it off.
		setRegister(24, 6, "0", false);
	}

	@Override
	public void turnOffLED() throws IOException {
		setRegister(24, 6, "1", false);
	}

	@Override
	public void switchChannel(int channel) throws IOException {
		sRegisterManager.switchChannel(new ChannelChoiceInfo(channel, 0));
	}

	@Override
	public int getCurrentChannel() {
		ChannelChoiceInfo channel = sRegisterManager.getCurrentChannel();
		if (channel == null) {
			sRegisterManager.establishCurrentChannel();
		}
		channel = sRegisterManager.getCurrentChannel();
		if (channel != null) {
			return channel.getChannel();
		} else {
			return 0;
		}
	}

	public int getMainFunctionMask() {
		return mainFunctionMask;
	}

	public boolean getTcForbidJoin() {
		return tcForbidJoin;
	}

	/**
	 * Sets bit 5 of register 10, the 0x20 bit that initial setup clears when tcForbidJoin is
	 * false, with the password flag set as in the full-mask write.
	 */
	public void setForbidJoinToRegister() throws IOException {
		sRegisterManager.setRegister(
				10,
				5,
				"1",
				true);
	}
	
	public CoordinatorInterface getCoordinatorInterface() {
		return coordinatorInterface;
	}
	
	public EndpointManager getEndpointManager() {
		return endpointManager;
	}
}
