/*
 * Adapts a Freescale coordinator connection to the generic coordinator interface. Channel queries,
 * channel scans, resets and address reads go through the connection's utility and ZDP frame
 * handlers, while property updates and factory resets go through the connection manager. ZigBee
 * driver errors are logged and rethrown as IOException, so callers deal with one exception type. A
 * channel switch first scans for the quietest channel the configured mask allows, then passes that
 * channel to the inherited switching logic. The IEEE address is cached after its first successful
 * read.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.RSSIListener;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleConstants;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;

public class FreescaleCoordinatorInterface extends AbstractCoordinatorInterface {

    /* ----- Driver instances --------------------------------------------------- */
    private final FreescaleCoordinatorConnection cc;

    /* ----- Tracker instances -------------------------------------------------- */
    private final BasicTracker basicTracker;
    private final CoordinatorConnectionManager ccManager;

    public FreescaleCoordinatorInterface(FreescaleCoordinatorConnection coordinatorConnection,CoordinatorConnectionManager ccManager, 
            BasicTracker basicTrackerImpl, Log l) {
        super(coordinatorConnection, l);

        this.cc = coordinatorConnection;
        this.ccManager = ccManager;
        this.basicTracker = basicTrackerImpl;
    }

    /* ----- CoordinatorInterface methods implementation --------------------- */

    public int getCurrentChannel() throws IOException {
        try {
            Integer channel = cc.utilFrameHandler.sendZTCChannelRequest();
            // A null result from the ZTC channel request counts as a failed query, and the error
            // names the coordinator by its controller.id connection property.
            if (channel == null) {
                throw new IOException("Can't get ZigBee channel of controller " + cc.getConnectionProperties().get("controller.id"));
            }
            return channel.intValue();
        }
        catch (ZigBeeException e) {
            // Driver errors are logged with their cause, then converted to an IOException that
            // carries only the message.
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Freescale specific implementation of the switch channel algorithm. Switches
     * to the channel with the least background noise, if one is found.
     * 
     * @param callback
     *            provides callback mechanism for the operation result
     *            notification.
     */
    public void switchChannel (CoordinatorInterface.CoordinatorCallback callback) throws IOException  {
        try {
            int bestChannel = this.findBestChannel();
            // switchChannel treats -1 from findBestChannel as no usable channel and reports
            // failure code 2, while an IOException during the scan or the switch gives code 1. A
            // null callback is allowed and is simply not notified.
            if (bestChannel != -1) {
                log.info("Try to switch to channel with less noise: " + bestChannel);
                switchChannelInternal(bestChannel, callback);
            }
            else if (callback != null){
                callback.failure(2);
            }
        }
        catch (IOException ioe) {
            log.error("Failed to switch channel!", ioe);
            if (callback != null){
                callback.failure(1);
            }
        }
    }

    protected void sendSwitchChannel (int bestChannel, CoordinatorInterface.CoordinatorCallback callback) throws ZigBeeException, IOException {
        // Only the target channel is sent to the ZDP frame handler; the callback argument is not
        // used here.
        cc.zdpFrameHandler.setChannel(bestChannel);
    }
    
    protected void successSwitchChannel(int previousChannel, int currentChannel) {
        // Records the new channel under the currentChannel connection property through the
        // manager, so the connection's stored properties match the radio.
        ccManager.updateConnectionProperty(coordinatorConnection, "currentChannel", new Integer(currentChannel));
        log.info("Successfully switch ZigBee channel from " + previousChannel + " to " + currentChannel + " of coordinator: \n" + coordinatorConnection.getConnectionProperties().get("controller.id"));
    }

    protected void failureSwitchChannel(int errorCode, int previousChannel, int currentChannel) {
        log.error("Error: " + errorCode + ". Failed to switch ZigBee channel from " + previousChannel + " to " + currentChannel + " of coordinator: \n"
                + coordinatorConnection.getConnectionProperties().get("controller.id"), null);
    }

    protected ThreadPoolManager getThreadPoolManager() {
        return basicTracker.getThreadPoolManager();
    }

    public void softReset() throws IOException {
        try {
            // Restarts the network with a ZTC command, passing the connection's ZDO state manager.
            cc.utilFrameHandler.sendZTCRestartNwk(cc.zdoStateManager);
        }
        catch (ZigBeeException e) {
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public void hardReset(boolean force) throws IOException {
        try {
            // Stops the network first, passing true plus the caller's force flag, before the pause
            // and the factory reset.
            cc.utilFrameHandler.sendZTCStopNwkEx(cc.zdoStateManager, true, force);
            
            //pause before the factory reset
            synchronized (lock) {
                try {
                    Thread.sleep(3000);
                } 
                catch (InterruptedException e) {
                }
            }
            
            // The factory reset is delegated to the connection manager with the same force flag.
            ccManager.factoryReset(this.cc, force);
        }
        catch (ZigBeeException e) {
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public byte[] getIEEEAddress() throws IOException {
        // Returns the address cached by an earlier successful read. A failed read leaves the cache
        // null, so the next call tries again.
        if (ieeeAddress != null) {
            return ieeeAddress;
        }
        try {
            this.ieeeAddress = cc.utilFrameHandler.sendZTCReadExtAddress();
            return this.ieeeAddress;
        }
        catch (ZigBeeException ex) {
            log.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public void cleanBindingTable() throws IOException {
        throw new RuntimeException("cleanBindingTable not implemented!");
    }

    public void addRSSIListener(RSSIListener rssiListener) {
        throw new UnsupportedOperationException("This operation is not supported for Freescale coordinators.");
    }

    public boolean removeRSSIListener(RSSIListener rssiListener) {
        throw new UnsupportedOperationException("This operation is not supported for Freescale coordinators.");
    }
    
    public NeighborTableEntry[] getLQI(byte[] ieeeAddress) throws IOException {
    	throw new UnsupportedOperationException("This operation is not supported for Freescale coordinators.");
    }
    
    public int findBestChannel() throws IOException {
        // If present, the channelMask property must be an Integer or the cast throws
        // ClassCastException. When it is absent, the default mask is used.
        Integer channelMaskInt = (Integer)cc.getConnectionProperties().get("channelMask");
        if (channelMaskInt == null) {
            channelMaskInt = FreescaleConstants.DEFAULT_CHANNEL_MASK;
        }
        // The mask is shifted left by 11 bits before the scan; for example, 0x1 becomes 0x800 and
        // 0x3 becomes 0x1800.
        int channelMask = channelMaskInt.intValue() << 0xB;
        return cc.utilFrameHandler.getChannelWithLeastBackgroundNoise(channelMask);
    }
}
