/*
 * Turns a TI transceiver reached over a serial port into a working ZigBee coordinator. The
 * constructor wires one TICommunicator to five message handlers, which act as packet listeners,
 * and to shared node discovery and transmit services; the AF and ZDO handlers also serve as
 * transmit helpers, and ZDO shares a ZDOStateManager with the SYS resets.
 * configurePANCoordinatorProperties then runs a fixed sequence: ping or reset, read the version,
 * compare stored non-volatile settings and rewrite defaults on a mismatch, create the endpoint,
 * form the network, and pick a permit-join method. The version must be read before the settings
 * are compared, because isVersion_2_7_1 chooses the reset arguments, the link key handling and the
 * channel mask path.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.NodeDiscoveryServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.comm.CommCoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIConstants;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.security.SecureRandom;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * 
 * Extends the <code>CommCoordinatorConnection</code> class and adds specific
 * functionality for TI transceiver.
 *  
 *
 */
public class TICoordinatorConnection extends CommCoordinatorConnection {

	/* --- CONSTANTS --- consts-tag --- */

	/**
	 * Version of Z-Stack that requires additional startup initialization.
	 */
	public static final Version ZSTACK_VERSION_2_7_1 = new Version(2, 7, 1);

	/**
	 * Possible versions of the Z-Stack stack.
	 */
	public static final Version ZSTACK_VERSION_2_6_0 = new Version(2, 6, 0);
	public static final Version ZSTACK_VERSION_2_5_0 = new Version(2, 5, 0);

	/* --- DATA FIELDS --- data-tag --- */

    /**
     * SYS message handler.
     */
    SYSMessageHandler sysMessageHandler;

    /**
     * SAPI message handler.
     */
    SAPIMessageHandler sapiMessageHandler;

    /**
     * AF message handler.
     */
    AFMessageHandler afMessageHandler;

    /**
     * ZDO message handler.
     */
    ZDOMessageHandler zdoMessageHandler;
    
    /**
     * UTIL message handler.
     */
    UTILMessageHandler utilMessageHandler;
    
    /**
     * ZDO state manager. Holds the current state of the device.
     */
    ZDOStateManager zdoStateManager;
    
    /**
     * Impl of the <code>CoordinatorInterface</code>
     */
    private final TICoordinatorInterface coordinatorInterface;
    
    /**
     * Z-Stack version that is used in the current connection.
     */
    Version zStackVersion;
    
    /**
     * Indicates whether target transceiver uses Z-Stack 2.7.1 version or newer. Initialized at the beginning 
     * according to the Z-Stack version of the coordinator interface.
     */
    private boolean isVersion_2_7_1;

    
	/* --- CONSTRUCTORS --- cons-tag --- */
    
	/**
	 * Constructor.
	 * 
	 * @param properties
	 * @param bc
	 * @param log
	 * @param tracker
	 * @param ccManager
	 * @param driverEventsDispatcher
	 * @param portid
	 * @throws ZigBeeException
	 */
	public TICoordinatorConnection(final Dictionary properties,
                                   final BundleContext bc, final Log log, final BasicTracker tracker,
                                   final CoordinatorConnectionManager ccManager,
                                   final ZigBeeEventsDispatcher driverEventsDispatcher,
                                   final String portid) throws ZigBeeException {
		// These inherited fields are set before anything else, because the communicator and
		// services built next are handed this connection.
		this.properties = properties;
		this.log = log;
		this.zigbeeEventsDispatcher = driverEventsDispatcher;

        // impl of the communicator which connects to the serial interface
		communicator = new TICommunicator(this, ccManager, tracker, driverEventsDispatcher, bc, this.log, portid);
		
		// integrate and manage the node discovery service
        this.nodeDiscoveryService = new NodeDiscoveryServiceAccess(this, tracker,
                driverEventsDispatcher, Activator.backup, bc, this.log);
        
        // integrate the transmit service
        this.transmitService = new TransmitServiceAccess(this, tracker,
                driverEventsDispatcher, this.log, bc, true, 7);

        // TI specific message handlers 
        this.sysMessageHandler = new SYSMessageHandler(this.communicator, tracker, this.log);
        // Each SYS, SAPI and UTIL handler talks through the same communicator, so replies from all
        // of them arrive on one stream.
        this.sapiMessageHandler = new SAPIMessageHandler(this.communicator, tracker, this.log);                
        // The AF handler takes transmitService, so the transmit service has to be created above
        // this line.
        this.afMessageHandler = new AFMessageHandler(this.transmitService, this.communicator, tracker, this.log);
    	// The state manager must exist before the ZDO handler is built, because that handler and
    	// every SYS reset record the device state in it.
    	this.zdoStateManager = new ZDOStateManager(this.log);
        // The ZDO handler also receives the connection properties, the same Dictionary object that
        // is stored in this.properties.
        this.zdoMessageHandler = new ZDOMessageHandler(this.transmitService, this.communicator, tracker,
                this.zdoStateManager, this.properties, this.log);
        this.utilMessageHandler = new UTILMessageHandler(this.communicator, tracker, this.log);
        
        // coordinator interface impl
    	this.coordinatorInterface = new TICoordinatorInterface(this, ccManager, tracker, this.log);
    	// The coordinator interface is built after the handlers, so the ZDO handler's reference to
    	// it can only be set here, once both objects exist.
    	this.zdoMessageHandler.coordinatorInterface = this.coordinatorInterface;

        // add packet listeners
        this.communicator.addPacketListener(this.sysMessageHandler);
        // Every handler is registered, so each packet the communicator reads is offered to all
        // five listeners.
        this.communicator.addPacketListener(this.sapiMessageHandler);
        this.communicator.addPacketListener(this.afMessageHandler);
        this.communicator.addPacketListener(this.zdoMessageHandler);
        this.communicator.addPacketListener(this.utilMessageHandler);

        // add transmit service helpers
        this.transmitService.addTransmitServiceHelper(this.afMessageHandler);
        // Only the AF and ZDO handlers help the transmit service; SYS, SAPI and UTIL traffic does
        // not go through it.
        this.transmitService.addTransmitServiceHelper(this.zdoMessageHandler);
	}
			
	/**
	 * Configures PAN coordinator.
	 */
	protected void configurePANCoordinatorProperties(Dictionary properties) throws ZigBeeException {
	        	    	    	    
        // ping the transceiver; reset it if there is no response
		int capability;
        // A ping failure is not fatal: it is logged and the device is reset with mode 1. Any
        // exception thrown by that reset does propagate to the caller.
        try {
        	if (this.log.getDebug()) {
        		this.log.debug("Do Ping", null);
        	}
            // The capability value is only logged; nothing below depends on it.
            capability = this.sysMessageHandler.sendSYSPing();
			if (this.log.getDebug()) {
				this.log.debug("TI coordinator connection with capability 0x" 
						+ ByteUtils.toHexString(capability), null);				
			}
        } catch (ZigBeeException zbe) {
            this.log.error("No response from coordinator!", zbe);
        	if (this.log.getDebug()) {
        		this.log.debug("Do SYS_RESET", null);
        	}
        	this.sysMessageHandler.sendSYSResetRequest(1, this.zdoStateManager);
        }
        
        // read the version
        int [] versions = null;
        // Elements 2, 3 and 4 of the version reply become the major, minor and micro parts of
        // zStackVersion. If the read fails, versions stays null and the version properties below
        // are not written.
        try {
        	if (this.log.getDebug()) {
        		this.log.debug("Read version", null);
        	}
			versions = this.sysMessageHandler.sendSYSVersion();
			this.zStackVersion =  new Version(versions[2], versions[3], versions[4]); 

            // When the version read throws, this line is skipped and the flag keeps its previous
            // value, which is false on a first call, so later steps take the pre-2.7.1 path. The
            // flag is computed from the coordinator interface's version, not from zStackVersion
            // directly.
            isVersion_2_7_1 = this.coordinatorInterface.getZStackVersion().
                compareTo(ZSTACK_VERSION_2_7_1) >= 0;

			if (this.log.getDebug()) {
                this.log.debug("TI coordinator connection with Z-Stack version: " + this.zStackVersion, null);
			}
		}
        catch (ZigBeeException zbe) {
            this.log.error("No response from coordinator!", zbe);
        }
		
		// Write default configuration if the stored one differs
        if (readConfiguration(properties)) {
            writeDefaultConfiguration(properties);
        }

		// create the application endpoint
		if (this.log.getDebug()) {
			this.log.debug("Create endpoint", null);
		}
		// Each endpoint setting falls back to a default when absent: endpoint 11, profile 260,
		// device id 5, version 0. A property that is present but not an Integer causes a
		// ClassCastException.
		Integer applicationEndpointProperty = (Integer) properties.get("applicationEndpoint");
		int appEndpoint = applicationEndpointProperty != null ? applicationEndpointProperty.intValue() : 11;

		Integer applicationProfileIdentifierProperty = (Integer) properties
			.get("applicationProfileId");
		
		int appProfile = applicationProfileIdentifierProperty != null ? applicationProfileIdentifierProperty.intValue()
				: 260;
		
		Integer applicationDeviceIdProperty = (Integer) properties.get("applicationDeviceId");
		
		int appDaviceId = applicationDeviceIdProperty != null ? applicationDeviceIdProperty.intValue()
				: 5;

		Integer applicationDeiceVersionProperty = (Integer) properties.get("applicationDeviceVersion");
		int appDaviceVer = applicationDeiceVersionProperty != null ? applicationDeiceVersionProperty.intValue()
				: 0;
		
		// The cluster lists are passed on as stored, including null when they are not configured.
		List inputClustersListProperty = (List) properties.get("inputClustersList");
		List outputClusterListProperty = (List) properties.get("outputClustersList");
		this.afMessageHandler.createEndpoint(appEndpoint, appProfile, appDaviceId, appDaviceVer,
                inputClustersListProperty, outputClusterListProperty);
		// The endpoint is recorded in the AF handler separately from its creation; the retry below
		// recreates the endpoint but does not call this again.
		this.afMessageHandler.setAppEndpoint(appEndpoint);
		
		// formating version numbers to hex string to more readable presentation
		if ( versions != null ){
			// hardwareVersion comes from element 4, and firmwareVersion is elements 2 and 3 in hex
			// joined by a dot. Both are written only when the version read succeeded.
			properties.put("hardwareVersion", ByteUtils.toHexString(versions[4]));
			properties.put("firmwareVersion", ByteUtils.toHexString(versions[2]) + "." +
					ByteUtils.toHexString(versions[3]));
		}

		// Forms the network.
		if (this.log.getDebug()) {
			this.log.debug("formNetwork", null);
		}		
		// After forming, any state other than 9 triggers exactly one retry: rewrite the defaults,
		// recreate the endpoint and form again. A second miss throws, which aborts configuration.
		this.zdoMessageHandler.formNetwork(this.zdoStateManager);

		// if the device is not a coordinator yet, do another try - re-write configuration and restart
		if (this.zdoStateManager.getState() != 9) {
			this.writeDefaultConfiguration(properties);
            // and issue new forming attempt
			this.afMessageHandler.createEndpoint(appEndpoint, appProfile, appDaviceId, appDaviceVer,
                    inputClustersListProperty, outputClusterListProperty);
			this.zdoMessageHandler.formNetwork(this.zdoStateManager);
	        if (this.zdoStateManager.getState() != 9) {
	            throw new ZigBeeException("Could not form network");
	        }		
	    }

		// test, how permit join is configured: use SAPI or ZDO
		if (this.log.getDebug()) {
			this.log.debug("Testing zdo permit joint", null);
		}
		// permitJoin(0) is used as a probe. Success selects the ZDO command and a ZigBeeException
		// selects SAPI; any other exception propagates.
		try {
			this.zdoMessageHandler.permitJoin(0);
			this.zdoMessageHandler.setZdoPermitJoint(true);
			this.log.info("permitJoint will use ZDO command");
		}
		catch (ZigBeeException e) {
			this.zdoMessageHandler.setZdoPermitJoint(false);
			this.log.info("permitJoint will use SAPI command");
		}
		// A failure here of any Exception type is only logged, and currentChannel is then left
		// unset.
		try {
			int channel = this.zdoMessageHandler.getChannel();
			properties.put("currentChannel", new Integer(channel));
		} catch (Exception ex) {
            this.log.error("Error is uccured while getting ZigBee channel.", ex);
			
		}
	}
	
	/**
	 * Reads the stored configuration and compares it with the expected one.
	 * 
	 * @param properties
	 * @return <code>true</code> if the configuration differs and must be rewritten
	 * @throws ZigBeeException
	 */
	private boolean readConfiguration(Dictionary properties) throws ZigBeeException {
		// On 2.7.1 or newer the device is reset with mode 1 before any value is read; older stacks
		// are read without a reset.
		if (isVersion_2_7_1) {
			this.sysMessageHandler.sendSYSResetRequest(1, this.zdoStateManager);
		}
		byte[] confValue;

		// The value from this read is overwritten by the next read. Because this call has no try,
		// its failure propagates out through configurePANCoordinatorProperties.
		confValue = sysMessageHandler.sendSYSOSALNonVolatileRead(0x84, 0);

		// Check if ZDO callbacks are enabled. A failed read is ignored.
		if (this.log.getDebug()) {
			this.log.debug("Read ZCD_NV_ZDO_DIRECT_CB", null);
		}

        // Each check follows the same pattern: a mismatch returns true right away, while a failed
        // read is only logged and counts as a match, so the comparison moves on to the next item.
        try {
            confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_ZDO_DIRECT_CB, 0);
            byte [] demandedBytes = {1};
            if (!ByteUtils.match(confValue, demandedBytes)) return true;
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_ZDO_DIRECT_CB has failed", e); 
        }

        if (this.log.getDebug()) {
			this.log.debug("Read ZCD_NV_LOGICAL_TYPE", null);
		}
        try {
            confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_LOGICAL_TYPE, 0);
            byte [] demandedBytes = {0};
            if (!ByteUtils.match(confValue, demandedBytes)) return true;
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_LOGICAL_TYPE has failed", e); 
        }

        if (this.log.getDebug()) {
            this.log.debug("Read ZCD_NV_PRECFGKEYS_ENABLE", null);
        }
        try {
            confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_PRECFGKEYS_ENABLE, 0);
            byte [] demandedBytes = {0};
            if (!ByteUtils.match(confValue, demandedBytes)) return true;
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_PRECFGKEYS_ENABLE_VALUE has failed", e); 
        }

        if (this.log.getDebug()) {
            this.log.debug("read ZCD_NV_USE_DEFAULT_TCLK", null);
        }
        try {
            confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_USE_DEFAULT_TCLK, 0);
            byte [] demandedBytes = {0x01};
            if (!ByteUtils.match(confValue, demandedBytes)) return true;
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_USE_DEFAULT_TCLK_VALUE has failed", e); 
        }

        if (this.log.getDebug()) {
            this.log.debug("Read ZCD_NV_SECURITY_MODE", null);
        }
        try {
            confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_SECURITY_MODE, 0);
            byte [] demandedBytes = {0x01};
            if (!ByteUtils.match(confValue, demandedBytes)) return true;
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_SECURITY_MODE has failed", e); 
        }

        if (this.log.getDebug()) {
			this.log.debug("Read ZCD_NV_TCLK_TABLE_START -> Link key ", null);
		}
		// The link key is compared only on stacks older than 2.7.1, which are the same stacks
		// writeDefaultConfiguration writes it for. An empty or missing linkKey falls back to the
		// built-in default.
		if (!isVersion_2_7_1) {
			String linkKeyStr = (String) properties.get("linkKey");
			if (linkKeyStr == null || linkKeyStr.length() == 0) {
				linkKeyStr = "5A6967426565416C6C69616E63653039"; // default link key
			}
			byte[] linkKey = TIUtils.String2ByteArray(linkKeyStr, 16);
			// use exception-safe call here
			try {
				// Bytes 8 to 24 of the stored record are compared with the 16-byte key, matching
				// the layout written later: 8 bytes of 0xFF, the key, then 8 zero bytes.
				confValue = sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_TCLK_TABLE_START,0x00);
				// verify the read
				if (!ByteUtils.match(confValue, 8, 24, linkKey, 0, 16)) return true;
			}
			catch (ZigBeeException e) {
				this.log.warning("Reading ZCD_NV_TCLK_TABLE_START has failed", e);
			}
		}
	    
        if (this.log.getDebug()) {
			this.log.debug("Read pan id", null);
        }
        // This read has no try, so a failure aborts configuration. The fixed offsets below assume
        // the reply is at least 33 bytes long; a shorter reply throws
        // ArrayIndexOutOfBoundsException.
        confValue = this.utilMessageHandler.sendGetNVInfo();
        
        // If either of the top two bits of byte 14 is set, the settings are rewritten. This
        // mirrors the write side, which masks the high PAN id byte with 0x3F; for example 0xFF
        // becomes 0x3F.
        if ((confValue[14] & 0xC0) != 0) {
        	return true;
        }
        
        // verify pan id
        byte [] panId = new byte[2];
        // Bytes 13 and 14 become the reported panId. The property is updated even when a later
        // check then forces a rewrite, which replaces it.
        ByteUtils.invert(confValue, 13, panId, 0, 2);
        properties.put("panId", ByteUtils.bytesToHexString(panId));		

        // if the network key is specified
		String networkKeyStr = (String) properties.get("networkKey");
		// The network key is verified only when one is configured. A randomly generated key is
		// never stored in properties, so it cannot be compared here.
		if (networkKeyStr != null && networkKeyStr.length() > 0) {
            if (this.log.getDebug()) {
                this.log.debug("Read Network key", null);
            }
			byte[] networkKey = TIUtils.String2ByteArray(networkKeyStr, 16);
			if (!ByteUtils.match(confValue, 16, 32, networkKey, 0, 16)) return true;
		}
		
        if (this.log.getDebug()) {
            this.log.debug("Read channel mask", null);
        }
        // The mask is derived exactly as in writeDefaultConfiguration so the two can be compared.
        // For example, the default 25369 shifted left by 11 gives 51955712 (0x0318C800).
        Integer channelMaskInt = (Integer) properties.get("channelMask");
        if (channelMaskInt == null) {
            channelMaskInt = new Integer(25369);
        }
        int channelMask = channelMaskInt.intValue() << 11;
        try {
        	confValue = this.sysMessageHandler.sendSYSOSALNonVolatileRead(TIConstants.ZCD_NV_CHANLIST, 0);
            // The first four bytes are combined little-endian. For example, the bytes 00 C8 18 03
            // give 0x0318C800, which equals the default mask, so no rewrite is requested.
            int currentChannelMask = (confValue[0] & 0xff) | ((confValue[1] & 0xff) << 8) | ((confValue[2] & 0xff) << 16) |
            ((confValue[3] & 0xff) << 24);
            if (this.log.getDebug()) {
                this.log.debug("Current channel mask is 0x" + Integer.toHexString(currentChannelMask), null);
            }
            // notify for wrong channel mask 
            if (currentChannelMask != channelMask) {
            	return true;
            }
        }
        catch (ZigBeeException e) {
            this.log.warning("Reading ZCD_NV_CHANLIST has failed", e); 
        }
        
        // false is returned when every check matched or its read failed; the NV info read and the
        // first read are the only ones that can still abort.
        return false;
	}
	
	/**
	 * Writes default configuration to the non-volatile memory of the transceiver.
	 * 
	 * @param properties
	 * @throws ZigBeeException
	 */
	private void writeDefaultConfiguration(Dictionary properties) throws ZigBeeException {	
		// Rewrites every setting that readConfiguration checks. The startup option and logical
		// type writes and the resets are not wrapped in try, so their failures abort; the other
		// writes only log a warning.
		this.log.info("Reset configuration to default. Z-Stack version: " + this.coordinatorInterface.getZStackVersion());

		if (this.log.getDebug()) {
			this.log.debug("Write ZCD_NV_STARTUP_OPTION 0x03", null);
		}
		// The startup option is set to 0x03 before the reset, which takes mode 1 on 2.7.1 or newer
		// and mode 0 otherwise.
		this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_STARTUP_OPTION, 0, new byte [] {0x03});
		if (this.log.getDebug()) {
			this.log.debug("Do SYS_RESET", null);
		}
		this.sysMessageHandler.sendSYSResetRequest(isVersion_2_7_1
                ? 1 : 0, this.zdoStateManager);

		if (this.log.getDebug()) {
			this.log.debug("Write ZCD_NV_ZDO_DIRECT_CB", null);
		}
        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_ZDO_DIRECT_CB, 0, new byte[] {0x01});   
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_ZDO_DIRECT_CB has failed", e);
        }

		if (this.log.getDebug()) {
			this.log.debug("Write ZCD_NV_LOGICAL_TYPE", null);
		}
		// This write has no try, unlike its neighbours, so a failure here stops the rewrite and
		// reaches the caller.
		this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_LOGICAL_TYPE, 0, new byte [] {0x00});
        	
        if (this.log.getDebug()) {
            this.log.debug("Write ZCD_NV_PRECFGKEYS_ENABLE", null);
        }
        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_PRECFGKEYS_ENABLE, 0,
					new byte[] { 0x00 });
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_PRECFGKEYS_ENABLE has failed", e);
        }

        if (this.log.getDebug()) {
            this.log.debug("Write ZCD_NV_USE_DEFAULT_TCLK", null);
        }
        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_USE_DEFAULT_TCLK, 0, new byte[] {0x01});
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_USE_DEFAULT_TCLK has failed", e);
        }

        if (this.log.getDebug()) {
            this.log.debug("Write ZCD_NV_SECURITY_MODE", null);
        }        
        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_SECURITY_MODE, 0, new byte[] {0x01});
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_SECURITY_MODE has failed", e);
        }

        // the link key is written only on stacks older than 2.7.1
        if (!isVersion_2_7_1) {
			if (this.log.getDebug()) {
				this.log.debug("Write ZCD_NV_TCLK_TABLE_START -> Link key ", null);
			}
			String linkKeyStr = (String) properties.get("linkKey");
			if (linkKeyStr == null || linkKeyStr.length() == 0) {
				linkKeyStr = "5A6967426565416C6C69616E63653039";// default link key
			}
			// ok - now is to fit the structure in specified TCLinkKey_t
			byte[] linkKey = new byte[32];
			// frame counter reset to 0xFFFFFFFF (8bytes)
			for (int i=0;i<8;i++) linkKey[i] = (byte) 0xFF; 
			// now set the linkkey itself
			System.arraycopy(TIUtils.String2ByteArray(linkKeyStr, 16), 0, linkKey, 8, 16);
			// rx and tx value to zero at the end (8bytes)
			for (int i=0;i<8;i++) linkKey[24+i] = 0; 
			// use exception-safe call here
			try {
				// The link key is written only on stacks older than 2.7.1; on newer stacks the
				// TCLK table is left as it is.
				this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_TCLK_TABLE_START,0x00, linkKey);
			}
			catch (ZigBeeException e) {
				this.log.warning("Writing ZCD_NV_TCLK_TABLE_START has failed", e);
			}
		}
		
        if (this.log.getDebug()) {
			this.log.debug("Write ZCD_NV_PRECFGKEY", null);
		}
              
        String networkKeyStr = (String) properties.get("networkKey");
	   	byte [] networkKey;	   	
	   	
	   	// Without a configured key, 16 random bytes from SecureRandom are used. This key is not
	   	// kept in properties, so readConfiguration skips the network key check on later starts.
	   	if (networkKeyStr == null || networkKeyStr.length() == 0) {
	   		networkKey = new byte[16];
	   		SecureRandom random = new SecureRandom();
	        random.nextBytes(networkKey);	
	   	}
	   	else {	   		
	   	    networkKey = TIUtils.String2ByteArray(networkKeyStr, 16);
	   	}

        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_PRECFGKEY, 0, networkKey);
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_PRECFGKEY has failed", e);
        }

        if (this.log.getDebug()) {
			this.log.debug("Write pan id", null);
        }

        // The PAN id is always random; no property is read for it.
        byte [] panId = new byte[2];
        SecureRandom random = new SecureRandom();
        random.nextBytes(panId);
        // Clearing the top two bits of the high byte keeps the value within the range that
        // readConfiguration accepts at byte 14.
        panId[1] &= 0x3F;        
        try {
            this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_PANID, 0, panId);
            // panId is published in reversed byte order, and only when the write succeeds.
            properties.put("panId", ByteUtils.bytesToHexString(ByteUtils.invert(panId)));
        }
        catch (ZigBeeException e) {
            this.log.warning("Writing ZCD_NV_PANID has failed", e);
        }
        
        if (this.log.getDebug()) {
            this.log.debug("Write channel mask", null);
        }
        Integer channelMaskInt = (Integer) properties.get("channelMask");
        if (channelMaskInt == null) {
        	channelMaskInt = new Integer(25369);
        }
        // This uses the same default and shift as readConfiguration, so a freshly written mask
        // compares equal on the next start.
        int channelMask = channelMaskInt.intValue() << 11;
		writeChannelMask(channelMask);         
                
		// on stacks older than 2.7.1 restore the startup option and reset
		if (!isVersion_2_7_1) {
			// restore with zero
			if (this.log.getDebug()) {
				// Only older stacks restore the startup option to 0 and reset again with mode 0.
				// On 2.7.1 or newer the earlier reset is the only one.
				this.log.debug("Write ZCD_NV_STARTUP_OPTION 0x0", null);
			}
		    try {
		        this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_STARTUP_OPTION, 0, new byte[] {0x00});
		    }
		    catch (ZigBeeException e) {
		        this.log.warning("Writing ZCD_NV_STARTUP_OPTION has failed", e);
		    }		    
			if (this.log.getDebug()) {
				this.log.debug("Do SYS_RESET", null);
			}
			this.sysMessageHandler.sendSYSResetRequest(0, this.zdoStateManager);
		}
		
	}

	/**
     * write the chanel mask according to the current ZigBee stack version
     */
    private void writeChannelMask(int channelMask) {    	
       
		// On 2.7.1 or newer the mask goes through two UTIL calls: first the mask with true, then 0
		// with false. Any failure is logged, and the method never throws.
		if (isVersion_2_7_1) {
			try {
				this.utilMessageHandler.sendSetChannelMask(true, channelMask);  
				this.utilMessageHandler.sendSetChannelMask(false, 0);
			} catch (ZigBeeException e) {
	        	this.log.warning("Setting channel mask has failed", e);
			} 
		}
		// stacks older than 2.7.1
		else {
	        // Older stacks store the mask directly in ZCD_NV_CHANLIST. The byte order must match
	        // the little-endian assembly in readConfiguration, otherwise every start would see a
	        // mismatch and rewrite the settings.
	        byte[] payload = new byte[4];	
			ByteUtils._32BitsToLittleEndian(channelMask, payload, 0);
		    try {
		        this.sysMessageHandler.sendSYSOSALNonVolatileWrite(TIConstants.ZCD_NV_CHANLIST, 0, payload);
		    }
		    catch (ZigBeeException e) {
	        	this.log.warning("Writing ZCD_NV_CHANLIST has failed", e);
		    }			        
		}	
    }

    /**
     * Returns the single interface instance created in the constructor; it is final, so the same
     * object is shared with the ZDO handler.
     */
    public CoordinatorInterface getCoordinatorInterface() {
		return this.coordinatorInterface;
	}


}
