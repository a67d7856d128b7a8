/*
 * Carries out the coordinator operations of one Telegesis connection by sending AT commands,
 * either directly through the Communicator or through ATCommandsManager. Channel switching picks
 * the channel with the least background noise and passes it to the inherited
 * switchChannelInternal. The protected hooks here supply the send step and the success and failure
 * handling, and on success the new channel is stored in the connection properties through the
 * connection manager. The two resets each add a TelegesisResponseListener, send their command and
 * wait on the inherited lock until the listener reports OK or 10 s pass, then remove the listener.
 * The IEEE address is read from the module once and then cached.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;

public class TelegesisCoordinatorInterface extends AbstractCoordinatorInterface {

    /**
     * Receives property updates after a channel switch and factory-reset requests after a hard
     * reset.
     */
    private final CoordinatorConnectionManager ccManager;
    private final BasicTracker basicTracker;
    private final ATCommandsManager atCommandsManager;
    private final Communicator communicator;

    public TelegesisCoordinatorInterface(Communicator communicator, TelegesisCoordinatorConnectionManager ccManager,
            TelegesisCoordinatorConnection coordinatorConnection, final ATCommandsManager atCommandsManager,
            BasicTracker basicTracker, Log log) {
        super(coordinatorConnection, log);
        this.atCommandsManager = atCommandsManager;
        this.communicator = communicator;
        this.ccManager = ccManager;
        this.basicTracker = basicTracker;
    }

    /**
     * establishCurrentChannel returns -1 when the channel is unknown, and this method turns that
     * into an IOException naming the controller.id property.
     */
    public int getCurrentChannel() throws IOException {
        int channel = atCommandsManager.establishCurrentChannel();
        if (channel == -1) {
            throw new IOException("Can't get ZigBee channel of controller "
                    + coordinatorConnection.getConnectionProperties().get("controller.id"));
        }
        return channel;
    }

    /**
     * If no best channel is found, no switch is tried and callback.failure(2) is called. A null
     * callback is allowed.
     */
    public void switchChannel(CoordinatorInterface.CoordinatorCallback callback) throws IOException {
        int bestChannel = findBestChannel();
        if (bestChannel != -1) {
            log.info("Try to switch to channel with less noise: " + bestChannel);
            switchChannelInternal(bestChannel, callback);
        } else {
            if (callback != null) {
                callback.failure(2);
            }
        }
    }

    /**
     * Returns -1 when ATCommandsManager has no channel noise information.
     */
    public int findBestChannel() throws IOException {
        final ChannelChoiceInfo bestChannelInfo = atCommandsManager.getChannelWithLeastBackgroundNoise();
        if (bestChannelInfo != null) {
            return bestChannelInfo.getChannel();
        }
        return -1;
    }

    /**
     * Sends the chosen channel to the module as a ChannelChoiceInfo built with 0 as its second
     * value.
     */
    protected void sendSwitchChannel(int bestChannel, CoordinatorInterface.CoordinatorCallback callback) throws ZigBeeException, IOException {
        atCommandsManager.switchChannel(new ChannelChoiceInfo(bestChannel, 0));
    }

    /**
     * Writes the new channel into the connection's currentChannel property through the manager, so
     * later readers of the properties see it.
     */
    protected void successSwitchChannel(int previousChannel, int currentChannel) {
        ccManager.updateConnectionProperty(coordinatorConnection, "currentChannel", new Integer(currentChannel));
        log.info("Successfully switch ZigBee channel from " + previousChannel
                + " to " + currentChannel + " of coordinator: \n"
                + coordinatorConnection.getConnectionProperties().get("controller.id"));
    }

    protected void failureSwitchChannel(int errorCode, int previousChannel, int currentChannel) {
        log.error("Error: " + errorCode + ". Failed to switch ZigBee channel from " + previousChannel
                + " to " + currentChannel + " of coordinator: \n"
                + coordinatorConnection.getConnectionProperties().get("controller.id"), null);
    }

    protected ThreadPoolManager getThreadPoolManager() {
        return basicTracker.getThreadPoolManager();
    }

    /**
     * The listener is added before ATZ is sent so that a quick OK is not missed. The send and the
     * wait both run inside synchronized(lock) with a 10000 ms timeout.
     */
    public void softReset() throws IOException {
    	long timeout = 10000;
        final TelegesisResponseListener responseListener = new TelegesisResponseListener(lock, 5);
        communicator.addPacketListener(responseListener);
        synchronized (lock) {
            communicator.sendPacket("ATZ\r\n".getBytes());
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return !responseListener.isOK;
                }
            }, lock, timeout);
        }
        communicator.removePacketListener(responseListener);
    }

    /*
     * Resets the module to its factory settings.
     */
    public void hardReset(final boolean toStart) throws IOException {
    	// Sends AT&F and waits for OK in the same way as softReset, then holds lock for a further
    	// 3 s while the module restarts. Finally it asks the connection manager to run
    	// factoryReset, passing toStart.
    	long timeout = 10000;
        final TelegesisResponseListener responseListener = new TelegesisResponseListener(lock, 6);
        communicator.addPacketListener(responseListener);
        synchronized (lock) {
            communicator.sendPacket("AT&F\r\n".getBytes());
            ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
                public boolean isWaiting() {
                    return !responseListener.isOK;
                }
            }, lock, timeout);
        }
        communicator.removePacketListener(responseListener);
        // Wait for the module to be reset and restarted
        synchronized (lock) {
            try {
				Thread.sleep(3000);
			}
            catch (InterruptedException e) {
			}
        }
        ccManager.factoryReset((CoordinatorConnectionAccess) coordinatorConnection, toStart);
    }

    /**
     * After the first successful read, the same cached array is returned on every call.
     */
    public byte[] getIEEEAddress() throws IOException {
        if (ieeeAddress == null) {
            ieeeAddress = atCommandsManager.getIEEEAddress();
        }
        return ieeeAddress;
    }

    /**
     * The command is sent without waiting for any response.
     */
    public void cleanBindingTable() throws IOException {
        communicator.sendPacket("AT+BCLR:FF\r\n".getBytes());
    }

    /**
     * The inherited check runs first, so the module only receives arguments that pass
     * checkDeviceSpecificLinkKeyParams.
     */
    public void setDeviceSpecificLinkKey(byte[] ieeeAddress, byte[] dslk) throws IOException {
        checkDeviceSpecificLinkKeyParams(ieeeAddress, dslk);
        atCommandsManager.setDeviceSpecificLinkKey(ieeeAddress, dslk);
    }
}
