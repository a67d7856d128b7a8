package com.zalnoren.mbs.impl.services.zigbee.ember.spi;

import com.zalnoren.mbs.impl.services.zigbee.ember.BootloaderModeHandler;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnection;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberCoordinatorConnectionManager;
import com.zalnoren.mbs.impl.services.zigbee.ember.EmberEndpointManager;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberConstants;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * <p>
 * A class that represents a zigbee coordinator connection over SPI.
 * 
 * @see EmberCoordinatorConnection
 */
public class EmberCoordinatorConnectionSPI extends
		EmberCoordinatorConnection {
	/**
	 * Constructor.
	 * 
	 * @param properties
	 *            the connection properties
	 */
	public EmberCoordinatorConnectionSPI(Dictionary properties,
			BundleContext bc, Log log, BasicTracker tracker,
			EmberCoordinatorConnectionManager ccManager,
			ZigBeeEventsDispatcher zigbeeEventsDispatcher, String port) {
		// Passes true as the last constructor argument to the base connection; its meaning is
		// defined there.
		super(properties, bc, log, tracker, ccManager, zigbeeEventsDispatcher,
				port, true);
	}

	/* ************************************************************
	 * Configures the coordinator
	 */

	@Override
	protected void configure(Dictionary properties, boolean reset, boolean hardReset)
			throws ZigBeeException {

		boolean isRestore = false;
		try {
			// flag for the restore procedure
			isRestore = dbRestore();
		} catch (Throwable t) {
			log.error("[EmberCoordinatorConnection] Could not check the restore flag.", null);
		}
		
		log.info("[EmberCoordinatorConnection] [configure] reset: " + reset + " hard reset: " + hardReset + " isRestore: " + isRestore);
		
		// A pending restore or a hard reset is treated as a reset request, so the existing network
		// is never reused in those cases.
		reset |= isRestore || hardReset;

		/***************************************
		 * Reset the coordinator                *
		 ***************************************/

		reset();

		// verify firmware version and try to update it if required
		String firmwareVersion = null;
		try {
			// A failure here is only logged, so firmwareVersion stays null and the update check
			// below still runs with null.
			firmwareVersion = getVersion();
		} 
		catch (Exception ex) {
			log.error("For some reason firmware version can't be aqcuired.", ex);
		}
		log.info("[EmberCoordinatorConnection] EZSP Firmware Version: "
				+ firmwareVersion);

		// After a firmware update the NCP is reset again and the version re-read, so the stored
		// version reflects the new image.
		if (firmwareUpdate(properties, firmwareVersion)) {
			reset();
			try {
				firmwareVersion = getVersion();
			}
			catch (Exception ex) {
				log.error("For some reason firmware version can't be aqcuired after firmware update. It will boot in recovery mode.", ex);
			}
			log.info("[EmberCoordinatorConnection] Updated EZSP Firmware Version: "
					+ firmwareVersion);
		}
		
		((EmberCommunicatorSPI) communicator).startIoctlThread();
		
		/*******************************************************************
		 * Check if the network is already initiated and init the network. *
		 *******************************************************************/

		int nwkState = getNetworkState();

		// The existing network is kept only when the NCP reports a non-zero network state and no
		// reset or restore was asked for.
		if (nwkState != 0 && !reset && !isRestore) {
			// the existing network is reused only if neither key check reports a problem
			if (!checkLinkKey(new byte[16]) && !checkNetworkKey(new byte[16])) {
				/* Configure EZSP frames */
				try {
					configureEZSPPolicy(properties);
					configureConcentrator();
					// Policy configuration 1 is used when an existing network is reused, 0 when a
					// new one is set up.
					byte policyConfiguration = 1;
					configureEZSPOthers(properties, policyConfiguration);
					
				} catch (IOException ioe) {
					throw new ZigBeeException(
							"Error when configuring controller.", ioe);
				}
				// ZigBee stack endpoints configuration
				int[] activeEPs = readActiveEndpoints();
				
				// initialize zigbee endpoint manager
				endpointManager = new EmberEndpointManager(this);
				
				log.info("[EmberCoordinatorConnection] Configure Endpoints");
				// this flag becomes true in the case when there is a problem configuring endpoint
				boolean recoverNetwork = false;
				// Endpoint properties are read by index; a missing or non-positive value skips
				// that index.
				for (int i = 0; i < EmberConstants.PROPERTY_ENDPOINT_INDEX.length; i++) {
					Integer endpointProperty = (Integer) properties.get(EmberConstants.PROPERTY_ENDPOINT_INDEX[i]);
					if (endpointProperty != null && endpointProperty.intValue() > 0) {
						if (checkEndpoint(activeEPs, endpointProperty, i)) {
						   try {
							configureEndpoint(properties, endpointProperty, i);
						   }
						   catch (ZigBeeException ex) {
						     log.warning("Can't configure endpoint " + endpointProperty, ex);
						     //indication that there is something wrong with ZigBee network 
						     recoverNetwork = true;
						     // The first endpoint that fails to configure stops the loop, since
						     // the whole network is then recovered.
						     break;
						   }
						}
					}
			    }
				
				// Recovery calls configure again with reset forced, which takes the new-network
				// branch below; the return avoids running the rest of this call.
				if (recoverNetwork) {
				  // force network recover
				  configure(properties, true, false);
				  return;
				}
				else {
				  networkInit();
				// configure channel mask
				configureChannelMask();
				}
			} else {
				// force network recover
				configure(properties, true, false);
			}
		} else {
			// Without an earlier reset request the NCP has not been reset a second time yet, so it
			// is done here before reconfiguring.
			if (!reset) {
				reset();
				getVersion();
			}

			/* Configure EZSP frames */
			try {
				// configure stack profile
				configStackProfile();

				configureEZSPPolicy(properties);

				configureEZSP(properties);
				configureConcentrator();
				byte policyConfiguration = 0;
				configureEZSPOthers(properties, policyConfiguration);
				
			} catch (IOException ioe) {
				throw new ZigBeeException(
						"Error when configuring controller.", ioe);
			}
			
			// ember restore, setup outgoing frame counters
			// for the network key and link key
			if (isRestore) {
			log.info("[EmberCoordinatorConnection] Configure frame counters");
			// On restore the outgoing frame counters saved for the link key and network key are
			// put back before the network is created.
			setOutgoingFrameCounter(36, linkKeyFrameCounter);
			setOutgoingFrameCounter(35, nwkKeyFrameCounter);
			}
				

			// ZigBee stack endpoints configuration
			configureEndpoints(properties);

			// Hard reset and restore skip networkInit and go straight to the status 147 path that
			// creates a new network.
			int status = (hardReset || isRestore) ? 147
					: networkInit();

			if (!hardReset)
				log
						.info("[EmberCoordinatorConnection] Initialize network status: "
								+ status);

			// Status 147 is handled as "no network to resume" and leads to creating one; any other
			// status keeps the initialized network.
			if (status == 147) {
			    // The binding and key tables are cleared only when the network is rebuilt on
			    // purpose, not when init merely found no network.
			    if (hardReset || isRestore) {
			      // Drop binding table
                  cleanBindingTable(); 
                  // Drop key table
                  cleanKeyTable();  
			    }

				status = createNetwork(isRestore);

				// The restore flag is cleared only after the network was created with status 0, so
				// a failed restore is retried on the next configure.
				if (isRestore && status == 0) {
					try {
						// reset restore flag
						dbRestoreDone();
					} catch (Throwable t) {
						log.error("[EmberCoordinatorConnection] Could not reset the restore flag.", null);
					}
				}
				
			} else {
				// The returned result is ignored; only the channel mask is configured after a
				// successful init.
				checkNetworkKey(new byte[16]);
				// configure channel mask
				configureChannelMask();
			}
		}

		// saving the firmware version of the controller in the database.
		this.properties.put("firmwareVersion", firmwareVersion);

	}

	/**
	 * Switches the NCP into the bootloader over SPI, then sends frame 143 and expects status 0 in
	 * the reply.
	 */
	void recoveryMode() throws IOException {
		((EmberCommunicatorSPI) communicator).ioctl_int(29441, 0, false);
		EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
				143, new byte[] { 1 },
				getProtocolVersion());
		EZSPMessage response = generalCommandHandler.sendGeneralCommand(
				request, 143, false);
		int status = response.getPayload()[0] & 0xff;
		if (status != 0x00) {
			throw new IOException("Wrong status is returned while launch bootloader. Status: " + status);
		}
		//small delay so the bootloader could be initialized
		try {
			// The interrupt is swallowed and the method returns early.
			Thread.sleep(300);
		} catch (InterruptedException e) {}
	}

	@Override
	protected BootloaderModeHandler getBootloaderModeHandlerInstance() {
		return new BootloaderModeHandlerSPI(transmitService, this, (EmberCommunicatorSPI) communicator,
				tracker, log);
	}

	/**
	 * Resets the NCP, closes the connection, then reopens it with the same properties after a
	 * one-second pause.
	 */
	public void tryToRecoverFromReset() throws ZigBeeException {
		try {
			resetHandler.reset();
		} catch (IOException ioe) {
			throw new ZigBeeException(
					"Error while reseting ember coordinator.", ioe);
		}

		// reestablish connection
		try {
			closeConnection();
		} catch (ZigBeeException zbe) {
			throw new ZigBeeException(
					"Error while closing connection with properties : "
							+ properties, zbe);
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// do nothing
		}
		// Listeners and the transmit helper are registered again before reopening, because closing
		// the connection removes them.
		addPecketListeners();
		transmitService.addTransmitServiceHelper(transmissionHandler);
		try {
			openConnection(properties);
		}
		catch (Throwable t) {
			// A half-opened connection is closed so a failed open leaves nothing open; errors from
			// that close are ignored.
			if (isOpen()) {
				try {
					closeConnection();
				} catch (ZigBeeException e) {
					//do nothing;
				}
			}
			throw new ZigBeeException("Error while openning connection with properties : " + properties, t);
		}
	}

}
