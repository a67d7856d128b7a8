/*
 * Tracks the coordinator's ZDO state from unsolicited frames so that network start and stop code
 * can block until a given state is reported. As a MessageCallback it accepts only frames with
 * group 0xa0 and opcode 0xe6 and stores the byte at index 4. waitForState polls that value under
 * the same monitor.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

public class ZDOStateManager implements MessageCallback {
    public static final int OP_CODE_E6 = 0xe6;

    /**
     * Holds -1 until the first state frame arrives, so no wait for a real state can succeed before
     * then.
     */
    private int state = -1;

    private final Log log;

    public ZDOStateManager(Log log) {
        this.log = log;
    }

    /**
     * Polls because receivedMessage never calls notify; wait(100) releases the monitor so that
     * receivedMessage can update state meanwhile. Time is counted in 100 ms steps, so a 10000 ms
     * timeout allows up to 101 waits. On timeout or interrupt it simply returns.
     */
    public synchronized void waitForState(int state, long timeout) {
        if(log.getDebug()) {
            log.debug("Waiting for zdo state " + getStateName(state), null);
        }
        long waited = 0;
        while(this.state != state && waited <= timeout) {
            try {
                wait(100);
                waited += 100;
            }
            catch (InterruptedException e) {
                log.error("Interrupted while waiting for zdo state " + getStateName(state), e);
                return;
            }
        }
        if(log.getDebug()) {
            log.debug("Done waiting for zdo state " + getStateName(state) + " (" + (this.state == state ? "SUCCESS" : "FAILURE") + ")", null);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public boolean accepts(Message message) {
        byte[] packet = message.getData();
        return (packet[1] & 0xff) == 0xa0 && (packet[2] & 0xff) == OP_CODE_E6;
    }

    public synchronized boolean receivedMessage(Message message) {
        byte[] data = message.getData();
        // Frames longer than 6 bytes are logged and leave the stored state unchanged.
        if(data.length > 6) {
            log.error("Received ZDO state change message with invalid payload: " + ByteUtils.bytesToHexString(data), null);
            return false;
        }
        state = message.getData()[4] & 0xff;
        if(log.getDebug()) {
            log.debug("ZDO state changed to " + getStateName(state), null);
        }
        return false;
    }

    /**
     * Used only for log text; codes outside the listed cases print as UNKNOWN.
     */
    private String getStateName(int newState) {
        switch(newState) {
            case 0: return "DEVICE_INITIALIZED";
            case 1: return "DEVICE_NETWORK_DISCOVERY";
            case 2: return "DEVICE_JOIN_NETWORK";
            case 3: return "DEVICE_COORDINATOR_STARTING";
            case 4: return "DEVICE_ROUTER_RUNNING";
            case 5: return "DEVICE_END_DEVICE_RUNNING";
            case 9: return "DEVICE_LEAVE_NETWORK";
            case 10: return "DEVICE_AUTHENTICATION_0A";
            case 11: return "DEVICE_STOPPING";
            case 12: return "DEVICE_ORPHAN_JOIN";
            case 16: return "DEVICE_COORDINATOR_RUNNING";
            case 17: return "DEVICE_KEY_TRANSFER";
            case 18: return "DEVICE_AUTHENTICATION_12";
            case 19: return "DEVICE_OFF_NETWORK";
            default:
                return "UNKNOWN";
        }
    }
}
