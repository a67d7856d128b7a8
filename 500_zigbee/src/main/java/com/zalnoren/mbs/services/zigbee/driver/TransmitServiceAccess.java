/*
 * Accepts outgoing ZigBee messages, checks the connection and transmission mode, lets optional
 * profile handlers rewrite them, and offers each to the registered TransmitServiceHelper instances
 * in order until one takes it. A blocking send registers a private lock in currentLocks and waits
 * on it until its BlockingCallback holds a confirmation or response, or the timeout runs out;
 * close() notifies every registered lock. Incoming messages that reach processZigBeeMessage update
 * node discovery state and are posted as notification, interpan or new-node events. Timeouts come
 * from configure(), and nodeDiscoveryService stays null until open(), so node-aware timeouts and
 * discovery updates only apply after open().
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZNCFrame;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageNewNode;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * this is a helper class that contains the common functionality needed by the different types of transmit services.
 */
public class TransmitServiceAccess implements TransmitService {

    /**
     * Fallback response timeout in milliseconds, kept until configure() reads "defaultRspTimeout".
     */
    protected static final int DEFAULT_DEFAULT_TIMEOUT = 10000; //msec

    //services
    protected CoordinatorConnectionAccess connection;

    // other
    protected BasicTracker tracker;
    /**
     * Null unless the constructor was asked to use profile handlers, and reset to null by close();
     * every use checks for null.
     */
    protected ProfileHandlersManager profileHandlers;
    protected ZigBeeEventsDispatcher zigBeeEventsDispatcher;
    /**
     * Ordered helpers: the first whose sendZigBeeMessage returns true carries the message, so
     * registration order decides which helper wins.
     */
    protected Vector transmitServiceHelpers = new Vector();
    /**
     * Locks of threads blocked in sendZigBeeMessageBlocking; every access synchronizes on the list
     * itself.
     */
    protected ArrayList currentLocks = new ArrayList();
    protected Log log;
    /**
     * Bit mask of transmission modes; a message's mode must fit wholly inside it, see
     * sendZigBeeMessage0.
     */
    protected int supportedTransmitModes;
    protected long defaultTimeout = DEFAULT_DEFAULT_TIMEOUT; //msec
    /**
     * Used for devices whose node descriptor says the receiver is off when idle; stays 0 until
     * configure() runs with a non-null dictionary.
     */
    protected long sleepingTimeout; //msec
    /**
     * Null before open(); then timeouts fall back to defaultTimeout and discovery updates are
     * skipped.
     */
    public NodeDiscoveryServiceAccess nodeDiscoveryService;

    public TransmitServiceAccess(CoordinatorConnectionAccess connection, BasicTracker tracker, ZigBeeEventsDispatcher zigBeeEventsDispatcher,
            Log log, BundleContext bc, boolean useProfileHandlers, int supportedTransmitModes) {
        this.connection = connection;
        this.zigBeeEventsDispatcher = zigBeeEventsDispatcher;
        this.tracker = tracker;
        this.log = log;
        this.supportedTransmitModes = supportedTransmitModes;

        if (useProfileHandlers) {
            profileHandlers = new ProfileHandlersManager(connection, bc, log);
            profileHandlers.open();
        }
        
    }
    
    /**
     * Values are cast to Long, so a property of another type throws ClassCastException. A null
     * dictionary leaves both timeouts unchanged. Without "keepRequestTimeout", sleepingTimeout
     * copies the defaultTimeout just resolved, e.g. only defaultRspTimeout=5000 gives 5000 for
     * both.
     */
    public void configure(Dictionary properties) {
        if (properties != null) {
            Long defaultTimeoutProperty = (Long)properties.get("defaultRspTimeout");
            if (defaultTimeoutProperty != null) {
                defaultTimeout = defaultTimeoutProperty.longValue();
            }

            Long sleepingTimeoutProperty = (Long)properties.get("keepRequestTimeout");
            if (sleepingTimeoutProperty != null) {
                sleepingTimeout = sleepingTimeoutProperty.longValue();
            } else {
                sleepingTimeout = defaultTimeout;
            }    
        }
    }

    /**
     * configure() runs first so timeouts are set before any send; the cast assumes the connection
     * hands back a NodeDiscoveryServiceAccess.
     */
    public void open(Dictionary properties) throws ZigBeeException {
        configure(properties);

        nodeDiscoveryService = (NodeDiscoveryServiceAccess) connection.getNodeDiscoveryService(); // get instance of nodeDiscoveryService
    }

    /**
     * Helpers and profile handlers are dropped first. The lock list is copied and cleared under
     * its own monitor, then each lock is notified outside it, so no thread holds currentLocks
     * while taking a waiter's lock; each woken waiter rechecks its loop condition.
     */
    public void close() {
        transmitServiceHelpers.clear();
        if (profileHandlers != null) {
            profileHandlers.close();
            profileHandlers = null;
        }

        ArrayList currentLocksClone = null;
        synchronized (currentLocks) {
            currentLocksClone = (ArrayList) currentLocks.clone();
            currentLocks.clear();
        }
        Iterator iter = currentLocksClone.iterator();
        while (iter.hasNext()) {
            Object lock = iter.next();
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Null is ignored; adding the same helper twice makes it appear twice in the order.
     */
    public void addTransmitServiceHelper(TransmitServiceHelper helper) {
        if (helper != null) {
            transmitServiceHelpers.addElement(helper);
        }
    }

    /**
     * removeElement drops only the first occurrence of the helper.
     */
    public void removeTransmitServiceHelper(TransmitServiceHelper helper) {
        if (helper != null) {
            transmitServiceHelpers.removeElement(helper);
        }
    }

    /**
     * No callback and consume false, so no WrappingUserCallback is made and answers to this
     * message get no default response from it.
     */
    @Override
    public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage) throws ZigBeeException {
        sendZigBeeMessage0(zigBeeMessage, null, false);
    }

    /**
     * consume true makes sendZigBeeMessage0 wrap the callback in WrappingUserCallback, which also
     * records last access and sends a default response when one is required.
     */
    @Override
    public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback) throws ZigBeeException {
        sendZigBeeMessage0(zigBeeMessage, transmitCallback, true);
    }

    /**
     * A timeout of 0 here is replaced by the computed response timeout in sendZigBeeMessage0.
     */
    @Override
    public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback, long timeout) throws ZigBeeException {
        sendZigBeeMessage0(zigBeeMessage, transmitCallback, true, timeout);
    }

    @Override
    public ZigBeeMessage sendZigBeeMessageBlocking(ZigBeeMessage zigBeeRequest) throws ZigBeeException {
        // The timeout is derived from the target's node descriptor when discovery knows it.
        return sendZigBeeMessageBlocking(zigBeeRequest, getResponseTimeout(zigBeeRequest));
    }
    
    @Override
    public ZigBeeMessage sendZigBeeMessageBlocking(ZigBeeMessage zigBeeRequest, long timeout) throws ZigBeeException {

        // Per the exception message these are the broadcast and multicast modes, the same two that
        // getResponseTimeout doubles.
        if (zigBeeRequest.getTransmissionMode() == 2 || zigBeeRequest.getTransmissionMode() == 4) {
            throw new ZigBeeException(-14, "Sending blocking broadcast and multicast requests is not supported.");
        }

        // A fresh lock per call is registered so close() can notify this waiter; the finally block
        // unregisters it on every exit path.
        final Object lock = new Object();
        synchronized (currentLocks) {
            currentLocks.add(lock);
        }
        try {
            checkConnection();
            BlockingCallback blockingCallback = new BlockingCallback(this, zigBeeRequest, lock, log);
            // The send runs inside the lock's monitor, so another thread synchronizing on the lock
            // can only get in once wait() releases it.
            synchronized (lock) {
                sendZigBeeMessage(zigBeeRequest, blockingCallback);
                long startTime = System.currentTimeMillis();
                long waitTime = 0;
                // Each wait uses the time left since the start, so spurious or close() wakeups
                // don't extend it: timeout 10000 woken after 3000 waits 7000 more. Since waitTime
                // < timeout, wait() never gets 0; a timeout of 0 or less skips waiting entirely.
                while (blockingCallback.getConfirmation() == null && blockingCallback.getResponse() == null && waitTime < timeout) {
                    lock.wait(timeout - waitTime);
                    waitTime = System.currentTimeMillis() - startTime;
                }
            }
            // Checked again because the connection may have closed during the wait, which takes
            // precedence over any answer.
            checkConnection();

            ZigBeeConfirmation confirm = blockingCallback.getConfirmation();
            // A recorded confirmation always ends in an exception: status 240 maps to code -2 like
            // a missing response, any other status becomes the exception code.
            if (confirm != null) {
                int status = confirm.getStatus();
                if (status == 240) {
                    throw new ZigBeeException(-2, "No response got from remote device for ZigBee request:\n" + zigBeeRequest);
                }
                throw new ZigBeeException(status, "Unsuccessful confirm status received for " + zigBeeRequest + ": " + status);
            }

            ZigBeeMessage response = blockingCallback.getResponse();
            // Null here means the wait ended with neither a confirmation nor a response, e.g. the
            // timeout elapsed.
            if (response == null) {
                throw new ZigBeeException(-2, "No response got from remote device for ZigBee message : " + zigBeeRequest);
            }

            // The response passes through the profile handlers, matching processRequestData on the
            // way out.
            if (profileHandlers != null) {
                response = profileHandlers.processResponseData(response);
            }
            return response;
        } catch (InterruptedException ie) {
            log.error("Error while waiting for response for " + zigBeeRequest, ie); //$NON-NLS-1$
            return null;
        } finally {
            synchronized (currentLocks) {
                currentLocks.remove(lock);
            }
        }
    }

    private void sendZigBeeMessage0(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback, boolean consume) throws ZigBeeException {
        // Timeout 0 makes the full overload compute one from getResponseTimeout.
        sendZigBeeMessage0(zigBeeMessage, transmitCallback, consume, 0);
    }

    private void sendZigBeeMessage0(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback, boolean consume, long timeout) throws ZigBeeException {

        checkConnection();
        ZigBeeDriverUtils.calculateSourceEndpoint(connection, zigBeeMessage);

        // The mode must be a subset of the mask: with supported modes 3, mode 2 gives 2 & 3 = 2
        // and passes, mode 4 gives 4 & 3 = 0 and is rejected.
        if ((zigBeeMessage.getTransmissionMode() & getSupportedTransmitModes()) != zigBeeMessage.getTransmissionMode()) {
            throw new ZigBeeException(-14,
                    "This transmit service instance does not support sending messages using the specified transmission mode!" + zigBeeMessage);
        }
        TransmitServiceHelper helper = null;
        boolean helperFound = false;
        // Only exactly 0 selects the computed timeout; other values pass to the helper unchanged.
        if (timeout == 0) {
            timeout = getResponseTimeout(zigBeeMessage);
        }
        
        // Requests are rewritten before wrapping, so helpers and WrappingUserCallback see the
        // processed message, and sendDefaultResponse later answers against it.
        if (profileHandlers != null) {
            zigBeeMessage = profileHandlers.processRequestData(zigBeeMessage);
        }

        // BlockingCallback stays unwrapped, so blocking sends get no last-access update or default
        // response here; a null user callback is still wrapped, so default responses go out for
        // it.
        if (consume && !(transmitCallback instanceof BlockingCallback)) {
            transmitCallback = new WrappingUserCallback(this, zigBeeMessage,transmitCallback);
        }
        // A helper returning false declines the message and the next is tried; an exception from a
        // helper propagates and ends the search.
        for (int i = 0; i < transmitServiceHelpers.size(); i++) {
            helper = (TransmitServiceHelper) transmitServiceHelpers.elementAt(i);
            if (helper.sendZigBeeMessage(zigBeeMessage, transmitCallback, timeout)) {
                helperFound = true;
                break;
            }
        }
        // Also reached when no helpers are registered, as after close().
        if (!helperFound) {
            throw new ZigBeeException("No handler for ZigBeeMessage : " + zigBeeMessage);
        }
    }

    /**
     * Looks the target up by IEEE address, then by network address, then falls back. A receiver on
     * when idle picks defaultTimeout, otherwise sleepingTimeout; modes 2 and 4 double it. With
     * 10000 and 30000, mode 2 to a sleeping device gives 60000, to an unknown one 20000.
     */
    private long getResponseTimeout(ZigBeeMessage request) {
        boolean doubled = request.getTransmissionMode() == 2 || request.getTransmissionMode() == 4;
        byte[] ieeeAddress = request.getIEEEAddress();
        byte[] nwkAddress = request.getNetworkAddress();

        // A device found without a node descriptor falls through to the network-address lookup.
        if (ieeeAddress != null && nodeDiscoveryService != null) {
            ZigBeeDevice device = nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);
            if (device != null) {
                NodeDescriptor nodeDescriptor = device.getNodeDescriptor();
                if (nodeDescriptor != null) {
                    return nodeDescriptor.isReceiverOnWhenIdle() ? doubled ? 2 * defaultTimeout : defaultTimeout : doubled ? 2 * sleepingTimeout : sleepingTimeout;
                }
            }
        }

        if (nwkAddress != null && nodeDiscoveryService != null) {
            ZigBeeDevice device = nodeDiscoveryService.getDeviceByNetworkAddress(nwkAddress);
            if (device != null) {
                NodeDescriptor nodeDescriptor = device.getNodeDescriptor();
                if (nodeDescriptor != null) {
                    return nodeDescriptor.isReceiverOnWhenIdle() ? doubled ? 2 * defaultTimeout : defaultTimeout : doubled ? 2 * sleepingTimeout : sleepingTimeout;
                }
            }
        }
        
        return doubled ? 2 * defaultTimeout : defaultTimeout;
    }

    /**
     * Called at send entry and again after a blocking wait.
     */
    protected void checkConnection() throws ZigBeeException {
        if (!connection.isOpen()) {
            throw new ZigBeeException(-8, "Connection is closed!");
        }
    }

    /**
     * Handles messages passed in by helpers: records last access, runs profile handlers, then
     * branches on profile ID 0 by cluster and otherwise by message type. The cluster and profile
     * come from the processed message, while type and address checks use the original.
     */
    protected void processZigBeeMessage(ZigBeeMessage zigBeeMessage) {
        setLastAccess(zigBeeMessage.getIEEEAddress());

        ZigBeeMessage message = (profileHandlers != null ?
                profileHandlers.processResponseData(zigBeeMessage) : zigBeeMessage);
        
        int profileID = message.getProfileId();
        int clusterID = message.getClusterId();
        if (profileID == 0) {
            switch (clusterID) {
                case 19: {
                    ZDOFrame zdoFrame = (ZDOFrame)message.getFrame();
                    byte[] cmdPayload = zdoFrame.getPayloadData();
                    // The payload holds a 2-byte network address at offset 0 and an 8-byte IEEE
                    // address at offset 2; announcements carrying the coordinator's address are
                    // not passed to discovery.
                    byte[] nwkAddress = new byte[2];
                    ByteUtils.invert(cmdPayload, 0, nwkAddress, 0, 2);
                    byte[] ieeeAddress = new byte[8];
                    ByteUtils.invert(cmdPayload, 2, ieeeAddress, 0, 8);
                    if (nodeDiscoveryService != null && !ByteUtils.match(nwkAddress, Constants._16_BIT_COORDINATOR_ADDRESS)) {
                        nodeDiscoveryService.processAnnounceDevice(nwkAddress, ieeeAddress);
                    }
                    break;
                }
                // The payload starts with an 8-byte IEEE address; discovery is told the device
                // left with no network address.
                case 52: {
                    ZDOFrame zdoFrame = (ZDOFrame)message.getFrame();
                    byte[] ieeeAddress = new byte[8];
                    byte[] cmdPayload = zdoFrame.getPayloadData();
                    ByteUtils.invert(cmdPayload, 0, ieeeAddress, 0, 8);
                    if (nodeDiscoveryService != null) {
                        nodeDiscoveryService.processLeftDevice(null, ieeeAddress);
                    }
                    break;
                }
                case 32820: {
                    break;
                }
                // Messages from unknown devices go to discovery instead of becoming events; known
                // ones are posted only when the original carries an IEEE address.
                default: {
                    if (nodeDiscoveryService != null && nodeDiscoveryService.isUnknownDevice(message)) {
                        nodeDiscoveryService.processUnknownMessageSource(message);
                    } else {
                        if(zigBeeMessage.getIEEEAddress() != null){
                                zigBeeEventsDispatcher.postZigBeeNotificationEvent(message, connection);
                        }
                    }
                }
            }
        } else { //Profile data
            if (zigBeeMessage instanceof ZigBeeMessageInterpan) {
                zigBeeEventsDispatcher.postZigBeeInterpanEvent((ZigBeeMessageInterpan)message, connection);
            } else if (zigBeeMessage instanceof ZigBeeMessageNewNode) {
                if(nodeDiscoveryService != null){
                    nodeDiscoveryService.processNewNode(zigBeeMessage.getNetworkAddress(), zigBeeMessage.getIEEEAddress());
                }
                zigBeeEventsDispatcher.postZigBeeNewNodeEvent((ZigBeeMessageNewNode)message, connection);
                
            } else if (zigBeeMessage.getFrame() != null && zigBeeMessage.getFrame() instanceof ZNCFrame) {
                // it is a ZigBeeNotification
                ZNCFrame frame = (ZNCFrame) zigBeeMessage.getFrame();
                // Command identifier 4 reports a device as left; other ZNC frames are dropped.
                if (nodeDiscoveryService != null && frame.getCommandIdentifier() == 4) {
                    nodeDiscoveryService.processLeftDevice(zigBeeMessage.getNetworkAddress(), zigBeeMessage.getIEEEAddress());
                }
            } else {
                if (nodeDiscoveryService != null && nodeDiscoveryService.isUnknownDevice(message)) {
                    // For unknown devices the event is posted first only when
                    // initializationOnAnyMessage is set; discovery handles the source either way.
                    if (nodeDiscoveryService.initializationOnAnyMessage) {
                        zigBeeEventsDispatcher.postZigBeeNotificationEvent(message, connection);
                    }
                    nodeDiscoveryService.processUnknownMessageSource(message);
                } else {
                    if (zigBeeMessage.getIEEEAddress() != null) {
                        zigBeeEventsDispatcher.postZigBeeNotificationEvent(message, connection);
                    } else {
                        //No IEEE address in the message - try to resolve it from the device's network address.
                        if (nodeDiscoveryService != null && zigBeeMessage.getNetworkAddress() != null) {
                            // A found device's IEEE address is written into the message; the event
                            // is posted whenever a network address exists, even if the lookup
                            // finds nothing.
                            ZigBeeDevice device = nodeDiscoveryService.getDeviceByNetworkAddress(zigBeeMessage.getNetworkAddress());
                            if (device != null && device.getIEEEAddress() != null) {
                                ((ZigBeeMessageImpl)message).setIEEEAddress(device.getIEEEAddress());
                            }
                            zigBeeEventsDispatcher.postZigBeeNotificationEvent(message, connection);
                        }
                        if (log.getDebug()) {
                            log.debug("Received a zigbee notification with no callback and no IEEE address, event will NOT be sent: " + zigBeeMessage, null);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public int getSupportedTransmitModes() {
        return supportedTransmitModes;
    }

    /**
     * Builds a frame with command 11 whose payload is the response's command identifier followed
     * by a 0 byte, copying frame control, manufacturer code and transaction id from the request
     * frame, and sends it through the one-argument send, which adds no wrapper or default
     * response.
     */
    public void sendDefaultResponse(ZigBeeMessage request, ZigBeeMessage response) throws ZigBeeException {
        if (requiresDefaultResponse(request, response)) {
            ZCLFrame requestFrame = (ZCLFrame)request.getFrame();
            ZCLFrame responseFrame = (ZCLFrame)response.getFrame();

            byte[] zclPayload = {(byte)responseFrame.getCommandIdentifier(), 0};
            int frameControlByte = requestFrame.getFrameControl();
            if (FrameControlImpl.isClusterSpecificFrame(frameControlByte)) {
                frameControlByte--; // clear the cluster-specific frame type bit, the default response is a global command
            }
            ZCLFrame defaultResponseFrame = new ZCLFrameImpl(frameControlByte, requestFrame.getManufacturerCode(),
                    requestFrame.getTransactionId(), 11, zclPayload);

            ZigBeeMessage defaultResponce = new ZigBeeMessageImpl(request.getIEEEAddress(),
                    request.getNetworkAddress(), request.getDestinationEndpoint(), request.getSourceEndpoint(),
                    request.getProfileId(), request.getClusterId(), defaultResponseFrame, 1);

            sendZigBeeMessage(defaultResponce);
        }
    }

    /**
     * Needs both messages in mode 1, not both at the coordinator address, a non-ZDO frame without
     * default response disabled, and either a cluster-specific frame or a global command other
     * than 11; so a received global command 11 is never answered. Non-ZDO frames are cast to
     * ZCLFrame.
     */
    private boolean requiresDefaultResponse(ZigBeeMessage request, ZigBeeMessage response) {
        if (request.getTransmissionMode() == 1 && response.getTransmissionMode() == 1) {
            if (request.getNetworkAddress() != Constants._16_BIT_COORDINATOR_ADDRESS || response.getNetworkAddress() != Constants._16_BIT_COORDINATOR_ADDRESS) {
                Frame frame = response.getFrame();
                if (frame instanceof ZDOFrame) {
                    return false;
                } else {
                    ZCLFrame zclframe = (ZCLFrame)frame;
                    int frameControl = zclframe.getFrameControl();
                    if (FrameControlImpl.isDefaultResponseDisabledFrame(frameControl)) {
                        return false;
                    }
                    return FrameControlImpl.isClusterSpecificFrame(frameControl) || zclframe.getCommandIdentifier() != 11;
                }
            } // both request and response are to/from coordinator device.
        } // no network-specific request/response
        return false;
    }

    /**
     * Unknown devices are ignored; the time is System.currentTimeMillis() in milliseconds.
     */
    protected void setLastAccess(byte[] ieeeAddress) {
        if (nodeDiscoveryService != null) {
            ZigBeeDeviceAccess device = (ZigBeeDeviceAccess)nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);
            if (device != null) {
                device.setLastAccess(System.currentTimeMillis());
            }
        }
    }
}
