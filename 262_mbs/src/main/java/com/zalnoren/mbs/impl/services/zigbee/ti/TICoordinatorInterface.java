/*
 * Adapts a TI coordinator connection to the abstract coordinator interface. Channel queries and
 * changes go through the connection's ZDO message handler. Resets go through its SYS message
 * handler and then wait on its ZDO state manager. switchChannel picks the least noisy channel in
 * the configured mask and passes it to the superclass switch flow. This class overrides the
 * protected hooks that send the switch and report its result. ZigBeeExceptions are logged and
 * rethrown as IOExceptions that carry only the message.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.RSSIListener;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIConstants;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;

import org.osgi.framework.Version;

/**
 * An implementation of the coordinator interface for TI coordinators.
 */
public class TICoordinatorInterface extends AbstractCoordinatorInterface {
  /**
   * Same object as the connection handed to the superclass, kept with its concrete type so the
   * handler, state manager and version fields can be reached.
   */
  private final TICoordinatorConnection tiCC;
  private final CoordinatorConnectionManager ccManager;
  private final BasicTracker basicTracker;
  
  public TICoordinatorInterface(TICoordinatorConnection coordinatorConnection, CoordinatorConnectionManager ccManager, 
      BasicTracker basicTracker, Log log) {
    super(coordinatorConnection, log);
    this.tiCC = coordinatorConnection;
    this.ccManager = ccManager;
    this.basicTracker = basicTracker;
  }
  
  /**
   * The version is compared against 2.7.1 in both reset methods to choose the reset behaviour.
   */
  Version getZStackVersion() {
    return tiCC.zStackVersion;
  }

  /**
   * {@inheritDoc}
   */
  public int getCurrentChannel() throws IOException {
    try {
      return tiCC.zdoMessageHandler.getChannel();
    } catch (ZigBeeException e) {
      // The cause is logged here because the new IOException keeps only the message, not the
      // exception.
      log.error(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void switchChannel(CoordinatorInterface.CoordinatorCallback callback) throws IOException {
    try {
      // A result of -1 means no channel was found and yields failure code 2, while an IOException
      // yields code 1. With a null callback, failures are only logged.
      int bestChannel = findBestChannel();
      if (bestChannel != -1) {
        log.info("Try to switch to channel with less noise: " + bestChannel);
        switchChannelInternal(bestChannel, callback);
      } else {
        if (callback != null) {
          callback.failure(2);
        }
      }
    } catch (IOException ioe) {
      log.error("Failed to switch channel!", ioe);
      if (callback != null) {
        callback.failure(1);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void sendSwitchChannel(int channel, CoordinatorInterface.CoordinatorCallback callback)
      throws ZigBeeException, IOException {
    // The callback is not used here; only the new channel is sent to the coordinator.
    tiCC.zdoMessageHandler.setChannel(channel);
  }

  /**
   * {@inheritDoc}
   */
  protected void successSwitchChannel(int previousChannel, int currentChannel) {
    // Stores the new channel in the connection properties under "currentChannel" through the
    // manager, so the properties match the radio after a switch.
    ccManager.updateConnectionProperty(coordinatorConnection, 
        "currentChannel", new Integer(currentChannel));

    log.info("Successfully switch ZigBee channel from " + previousChannel + " to " + currentChannel + 
        " of coordinator: \n" + coordinatorConnection.getConnectionProperties()
            .get("controller.id"));
  }

  /**
   * {@inheritDoc}
   */
  protected void failureSwitchChannel(int errorCode, int previousChannel, int currentChannel) {
    // No exception exists at this point, so null is passed as the throwable.
    log.error(
        "Error: " + errorCode + ". Failed to switch ZigBee channel from " + previousChannel + " to "
            + currentChannel + " of coordinator: \n"
            + coordinatorConnection.getConnectionProperties().get("controller.id"), 
        null);
  }

  /**
   * {@inheritDoc}
   */
  protected ThreadPoolManager getThreadPoolManager() {
    return basicTracker.getThreadPoolManager();
  }
  
  /**
   * {@inheritDoc}
   */
  public void softReset() throws IOException {
    try {
  
      // Sends the reset first. On Z-Stack 2.7.1 or later it also asks to form the network, then
      // waits up to 5000 ms for state 9 of the state manager.
      tiCC.sysMessageHandler.sendSYSResetRequest(1, tiCC.zdoStateManager);
      if (tiCC.zStackVersion.compareTo(TICoordinatorConnection.ZSTACK_VERSION_2_7_1) >= 0) {
        tiCC.zdoMessageHandler.formNetwork(tiCC.zdoStateManager);
      }
      tiCC.zdoStateManager.waitForState(9, 5000L);
      
    } catch (ZigBeeException e) {
      log.error(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void hardReset(boolean toStart) throws IOException {
    try {
      
      if (log.getDebug()) {
        log.debug("Write ZCD_NV_STARTUP_OPTION 0x03 and SYS_RESET_HARD", null);
      }

      // The startup option is written before the reset, as the debug message states, so that the
      // following reset request acts on it.
      tiCC.sysMessageHandler.sendSYSOSALNonVolatileWrite(3, 0, new byte[]{0x03});
      
      boolean isVersion_2_7_1 = getZStackVersion().compareTo(TICoordinatorConnection.ZSTACK_VERSION_2_7_1) >= 0;
      // The reset argument is 1 for Z-Stack 2.7.1 or later and 0 for older stacks.
      tiCC.sysMessageHandler.sendSYSResetRequest(isVersion_2_7_1 ? 1 : 0, tiCC.zdoStateManager);
      tiCC.zdoStateManager.waitForState(9, 5000L);
      
      // Sleeps 3000 ms while holding the inherited lock, so other code synchronizing on that lock
      // waits too. An interrupt only ends the sleep early.
      synchronized (lock) {
        try {
          Thread.sleep(3000L);
        } catch (InterruptedException e) {
          // ignore
        }
      }

      // The factory reset through the manager runs only after the wait and sleep above, passing
      // toStart unchanged.
      ccManager.factoryReset(tiCC, toStart);
    } catch (ZigBeeException e) {
      log.error(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Removes all entries of the binding table of the CC.
   * 
   * @throws IOException if getting or removing a binding entry of the CC fails
   * @throws RuntimeException if no node discovery service or coordinator device is found
   */
  public void cleanBindingTable() throws IOException {
    NodeDiscoveryService nds = tiCC.getNodeDiscoveryService();
    // A missing discovery service and a missing coordinator device both end in the same
    // RuntimeException.
    if (nds != null) {
      ZigBeeDevice coordinator = nds.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
      if (coordinator != null) {
        BindingEntry[] bindingEntries = null;
        
        try {
          bindingEntries = coordinator.getBindingEntries();
        } catch (ZigBeeException zbe) {
          log.error("Could not get binding entries.", zbe);
          throw new IOException("Could not get binding entries.");
        }
        
        // A null or empty table removes nothing and returns normally.
        if ((bindingEntries != null) && (bindingEntries.length > 0)) {
            BindingEntry bEntry;
                    
          // Entries are removed in array order. The first failure stops the loop, so earlier
          // entries stay removed and later ones remain.
          for (int i = 0; i < bindingEntries.length; i++) {
            bEntry = bindingEntries[i];
            
            try {
              coordinator.removeBindingEntry(bEntry.getSourceEndpoint(), 
                  bEntry.getBindingMode(), bEntry.getDestinationAddress(),
                  bEntry.getDestinationEndpoint(), bEntry.getClusterId());
            } catch (ZigBeeException zbe) {
              log.error("Could not remove binding entry.", zbe);
              throw new IOException("Could not remove bining entry.");
            }
          }
        }
      } else {
        throw new RuntimeException("No node discovery service or " +
            "coordinator device found!");
      }
    } else {
      throw new RuntimeException("No node discovery service or " +
          "coordinator device found!");
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addRSSIListener(RSSIListener rssiListener) {
    // Both RSSI listener methods and getLQI always throw UnsupportedOperationException for this
    // coordinator type.
    throw new UnsupportedOperationException("This operation is not supported for TI coordinators.");    
  }

  /**
   * {@inheritDoc}
   */
  public boolean removeRSSIListener(RSSIListener rssiListener) {
    throw new UnsupportedOperationException("This operation is not supported for TI coordinators.");
  }

  /**
   * {@inheritDoc}
   */
  public NeighborTableEntry[] getLQI(byte[] ieeeAddress) throws IOException {
    throw new UnsupportedOperationException("This operation is not supported for TI coordinators.");
  }
  
  /**
   * {@inheritDoc}
   */
  public int findBestChannel() throws IOException {
    // get the configured channel mask and shift it so that bit 0 maps to channel 11
    Integer channelMaskInt = (Integer) tiCC.getConnectionProperties().get("channelMask");
    // A missing property falls back to the default mask; a value that is not an Integer fails at
    // the cast.
    if (null == channelMaskInt) {
      channelMaskInt = TIConstants.DEFAULT_CHANNEL_MASK;
    }
    // Example: a configured mask of 0x1 becomes 0x800 (bit 11), and 0x4001 becomes bits 11 and 25.
    int channelMask = channelMaskInt.intValue() << 11;

    return tiCC.zdoMessageHandler.getChannelWithLeastBackgroundNoise(channelMask);
  }

}
