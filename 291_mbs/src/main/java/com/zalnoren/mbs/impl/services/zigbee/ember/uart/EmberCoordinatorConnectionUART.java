/*
 * Brings up an Ember coordinator reached over a UART link and recovers it when the link fails.
 * configure resets the chip, reads and possibly updates the firmware, then takes one of two paths:
 * it resumes the network the chip already holds, or it sets the stack up from scratch and forms a
 * network, optionally from restored frame counters. tryToRecoverFromFailedState tears the
 * connection down, registers the listeners again and reopens it. getBootloaderModeHandlerInstance
 * hands the UART communicator to a bootloader handler.
 */
package com.zalnoren.mbs.impl.services.zigbee.ember.uart;

import com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnection;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnectionManager;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberEndpointManager;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EmberConstants;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;

public class EmberCoordinatorConnectionUART extends EmberCoordinatorConnection {

	public EmberCoordinatorConnectionUART(Dictionary props, BundleContext bc, Log log, BasicTracker tracker,
			EmberCoordinatorConnectionManager ccManager, ZigBeeEventsDispatcher zigbeeEventsDispatcher,
			String name) {
		super(props, bc, log, tracker, ccManager, zigbeeEventsDispatcher, name, false);
	}
	
	/**
	 * Recursion goes at most one level deep: the nested calls pass reset=true, which always lands
	 * in the else branch, and that branch never calls configure again.
	 */
	protected void configure(Dictionary properties, boolean reset, boolean hardReset) throws ZigBeeException {
		boolean isRestore = false;
		// A failing restore check is treated as no restore, so configuration goes on normally.
		try {
			isRestore = dbRestore();
		} catch (Throwable t) {
			log.error("[EmberCoordinatorConnection] Could not check the restore flag.", null);
		}
		log.info("[EmberCoordinatorConnection] [configure] reset: " + reset + " hard reset: " + hardReset + " isRestore: " + isRestore);
		// Hard reset and restore both imply a reset; e.g. reset=false with hardReset=true yields
		// reset=true, so the current network is not reused.
		reset |= isRestore || hardReset;
		reset();
		String firmwareVersion = null;
		try {
			// If getVersion throws, firmwareVersion stays null and setAshState is skipped;
			// firmwareUpdate still receives the null.
			firmwareVersion = getVersion();
			((EmberCommunicatorUART) communicator).setAshState(0);
		} catch (Exception ex) {
			log.error("For some reason firmware version can't be aqcuired.", ex);
		}
		log.info("[EmberCoordinatorConnection] EZSP Firmware Version: " + firmwareVersion);
		boolean firmwareUpdated = firmwareUpdate(properties, firmwareVersion);
		if (firmwareUpdated) {
			// After an update the chip is reset again and the version re-read; if that read fails,
			// the earlier version string is kept and only an error is logged.
			reset();
			try {
				firmwareVersion = getVersion();
			} catch (Exception ex) {
				log.error("For some reason firmware version can't be aqcuired after firmware update. It will boot in recovery mode.", ex);
			}
			log.info("[EmberCoordinatorConnection] Updated EZSP Firmware Version: " + firmwareVersion);
		}
		int nwkState = getNetworkState();
		// Reuse the existing network unless there is none, it is being reset or it has to be restored
		if (nwkState != 0 && !reset && !isRestore) {
			// Check if network ULK and NLK are unavailable
			// If so, reconfigure the network 
			if (checkLinkKey(new byte[16]) || checkNetworkKey(new byte[16])) {
				// Forces the fresh-setup path when either key check reports true.
				configure(properties, true, false);
				return;
			}
			try {
        		configureEZSPPolicy(properties);
            	configureConcentrator();
        		configureEZSPOthers(properties, (byte) 1);
    		} catch (IOException ioe) {
		    	throw new ZigBeeException("Error when configuring controller.", ioe);
    		}
			int[] activeEPs = readActiveEndpoints();
			endpointManager = new EmberEndpointManager(this);
			log.info("[EmberCoordinatorConnection] Configure Endpoints");
			boolean recoverNetwork = false;
			// Each endpoint index whose property is a positive Integer and passes checkEndpoint
			// against the chip's active endpoints is configured; the first failure stops the loop.
			for (int i = 0; i < EmberConstants.PROPERTY_ENDPOINT_INDEX.length; i++) {
				Integer endpointProperty = (Integer) properties.get(EmberConstants.PROPERTY_ENDPOINT_INDEX[i]);
				if (endpointProperty != null && endpointProperty.intValue() > 0) {
					if (checkEndpoint(activeEPs, endpointProperty, i)) {
						try {
							configureEndpoint(properties, endpointProperty, i);
						} catch (ZigBeeException ex) {
							log.warning("Can't configure endpoint " + endpointProperty, ex);
							recoverNetwork = true;
							break;
						}
					}
				}
			}
			if (recoverNetwork) {
				// something wrong with the ZigBee network is happend. So, let's reset and recover to clean state
				configure(properties, true, false);
				return;
			}
			networkInit();
			configureChannelMask();
		} else {
			// Network is reset/restoring. Initialize it with new/old configuration.
			if (!reset) {
				// Reached without a reset only when the chip reports network state 0, so the chip
				// is reset and its version read here before the stack is configured.
				reset();
				getVersion();
			}
			try {
				configStackProfile();
				configureEZSPPolicy(properties);
        		configureEZSP(properties);
            	configureConcentrator();
        		configureEZSPOthers(properties, (byte)0);
    		} catch (IOException ioe) {
		    	throw new ZigBeeException("Error when configuring controller.", ioe);
    		}
			if (isRestore) {
				log.info("[EmberCoordinatorConnection] Configure frame counters");
				// Restored frame counters are written before the network is created.
				setOutgoingFrameCounter(36, linkKeyFrameCounter);
				setOutgoingFrameCounter(35, nwkKeyFrameCounter);
			}
			configureEndpoints(properties);
			// Hard reset and restore skip networkInit and take status 147 directly, which sends
			// them into the network-forming branch below; otherwise networkInit's result decides,
			// and 147 from it also forms a network.
			int status = hardReset || isRestore ? 147 : networkInit();
			if (!hardReset) {
				log.info("[EmberCoordinatorConnection] Initialize network status: " + status);
			}
			// If the network has to be formed..
			if (status == 147) {
				if (hardReset || isRestore) {
					cleanBindingTable();
					cleanKeyTable();
				}
				status = createNetwork(isRestore);
				// If the network is restoring and the creation has been successfully. Clean the flag.
				if (isRestore && status == 0) {
					// If creation fails, the restore flag stays set, so the next configure tries
					// the restore again.
					try {
						dbRestoreDone();
					} catch (Throwable t) {
						log.error("[EmberCoordinatorConnection] Could not reset the restore flag.", null);
					}
				}
			} else {
				checkNetworkKey(new byte[16]);
				configureChannelMask();
			}
		}
	}

	protected BootloaderModeHandler getBootloaderModeHandlerInstance(){
		// The cast requires communicator to be an EmberCommunicatorUART.
		return new BootloaderModeHandlerUART(transmitService, this, (EmberCommunicatorUART) communicator, tracker, log);
	}
	
	void tryToRecoverFromFailedState() throws ZigBeeException {
		try {
			// A failure to close is rethrown before any disconnect event is posted.
			closeConnection();
		} catch (ZigBeeException zbe) {
			throw new ZigBeeException("Error while closing connection with properties : " + properties, zbe);
		}
		zigbeeEventsDispatcher.postDisconnectedEvent(properties,
				EventConstants.COMMUNICATION_ERROR,
				"Ash protocol entered in failed state.", null);
		try {
			// Pauses one second before reconnecting; an interrupt only cuts the pause short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		// Listeners and the transmission helper are registered again before openConnection, so
		// they are in place when the connection opens.
		addPecketListeners();
		this.transmitService.addTransmitServiceHelper(this.transmissionHandler);
		try {
			openConnection(properties);
		} catch (Throwable t) {
			// On a failed reopen the half-open connection is closed, ignoring close errors, and a
			// second disconnect event is posted before the error is rethrown.
			if (isOpen()) {
				try {
					closeConnection();
				} catch (ZigBeeException e) {
				}
				zigbeeEventsDispatcher.postDisconnectedEvent(properties,
						EventConstants.COMMUNICATION_ERROR,
						"Recovering configuration caused an error.", null);
			}
			throw new ZigBeeException("Error while openning connection with properties : " + properties, t);
		}		
	}
}
