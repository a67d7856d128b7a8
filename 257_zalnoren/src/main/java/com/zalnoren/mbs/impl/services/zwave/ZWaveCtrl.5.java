package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

    static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

    ZWave301Serial serial;
    ZWaveMessageStatistics msgStatistics;
    public boolean onOtherNetwork = false;

    private int role;
    public byte zWaveLibraryType;
    int homeId;
    public int myNodeId;
    final ZWaveDev[] devices = new ZWaveDev[232];
    int SUCNodeId = 0;
    private volatile boolean active = false;
    final EventsSender sender;
    public TimeSource timeSource;

    final Object generalLock = new Object();

    private volatile int learnModeState = 0;
    private final Object learnLock = new Object();
    private volatile int resetState = 0;
    private final Object resetLock = new Object();
    volatile int ctrlState = 0;
    private volatile int secureInclusionStatus = 4;
    public volatile int secureInclusionLastCommand = 0;

    private final Object requestNodeNeighborUpdateLock = new Object();
    private int requestNodeNeighborUpdateStatus = -1;

    public ZWaveSerialAPI serialAPI;
    public ApplicationCommandHandlersProvider handlers;
    
    private final ZWaveCtrlAppNIF appNIFNonSecured;
    private final ZWaveCtrlAppNIF appNIFSecured;
    
    protected volatile boolean hasSchemeGetBeenReceived = false;
    
    public TimeCheck ownInclusionSecurityTimerCheck;
    

    private ZWaveDataFrame createMulticastFrameFromMessage(final ZWaveMessage msg) {
        final int methodId = 61;
        
        ZWaveDataFrame frame;
        // Library type 7 uses command 0xAB with the source node id first; others use 0x14 without
        // a source id.
        if(zWaveLibraryType == 7) {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0xAB);
            frame.addPayload(getZWaveControllerEx().getNodeId());
        } else {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0x14);
        }

        final ZWaveDevice[] targets = msg.getTargets();
        // Node count precedes the node ids, so targets.length must fit in one payload byte.
        frame.addPayload(targets.length);

        for (int i = 0; i < targets.length; i++) {
            frame.addPayload(targets[i].getNodeID());
        }
        
        addMessagePayloadToFrame(msg, frame);
        
        return frame;
    }

    private ZWaveDataFrame createSinglecastFrameFormMessage(final ZWaveMessage msg) {
        final int methodId = 62;
        ZWaveDataFrame frame;
        // Library type 7 uses command 0xA9 with the source node id before the destination; others
        // use 0x13.
        if(zWaveLibraryType == 7) {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0xA9);
            frame.addPayload(getZWaveControllerEx().getNodeId());
        } else {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0x13);
        }
        
        frame.addPayload(msg.getTarget().getNodeID());

        addMessagePayloadToFrame(msg, frame);

        if(zWaveLibraryType == 7) {
            // bridge frames carry four extra zero bytes
            frame.addPayload(new byte[] {0, 0, 0, 0}, 0, 4);
        }
        //add to the payload the last byte(transmit options) with a default value
        frame.addPayload(3);
        return frame;
    }

    public void _post(final ZWaveMessage msg) throws IOException {
        final int methodId = 25;
        
        IOException ioe = null;
        try {
            final ZWaveDataFrame frame = createZWaveDataFrame(msg);

            // Bit 0 of the TX mask selects waiting for both response and ACK.
            if ( (msg.getTXMask() & 1) == 1) {
                serial.writeWithResponseAndACK(frame, null);
            } else {
                serial.writeWithResponse(frame, null);
            }
            if (msgStatistics != null) {
                msgStatistics.messageSent(msg);
            }
        } catch ( final IOException e) {
            ioe = e;
            if (msgStatistics != null) {
                msgStatistics.messageFailed(msg);
            }
            throw e;
        } finally {
            // Runs on success and failure; ioe is null only when the send succeeded.
            checkChangeAutoRouteTxOption(msg, ioe);
        }
        
    }

    public void _resetController() throws IOException {
        final int methodId = 33;
        // The public form always clears all devices and starts reinitialization.
        _resetController(true, true);
    }
    
    boolean handleRequestNodeNeighborUpdate(final ZWaveDataFrame frame) {
        final int methodId = 99;
        
        synchronized (requestNodeNeighborUpdateLock) {
            final byte[] data = frame.getPayload();
            
            // Payloads shorter than two bytes carry no status; they are still reported as handled
            // so no event is fired for them.
            if (data == null || data.length < 2) {
                return true;
            }

            // The second payload byte is the status and the first the node id; only 34 and 35 wake
            // the waiter in requestNodeNeighborUpdate.
            switch (data[1] & 0xFF) {
                case 33:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2076, 99," REQUEST_NEIGHBOR_UPDATE_STARTED nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 33;
                    break;
                case 34:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2081, 99," REQUEST_NEIGHBOR_UPDATE_DONE nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 34;
                    requestNodeNeighborUpdateLock.notifyAll();
                    break;
                case 35:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2087, 99," REQUEST_NEIGHBOR_UPDATE_FAILED nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 35;
                    requestNodeNeighborUpdateLock.notifyAll();
                    break;
                default:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2093, 99," unknown REQUEST_NEIGHBOR_UPDATE_ message received %s", new Object[] {Util.toHexString(data)});
                    }
                    break;
            }
        }

        return true;
    }

    public void requestNodeNeighborUpdate(final int nodeId) throws IOException {
        final int methodId = 116;
        // The controller's own node is skipped; requestNodeNeighborUpdate is only sent for other
        // nodes.
        if (nodeId != myNodeId) {
            synchronized (requestNodeNeighborUpdateLock) {

                synchronized (generalLock) {
                    // devices is indexed by node id, so nodeId must lie in 0..231 or this throws
                    // ArrayIndexOutOfBoundsException.
                    if (devices[nodeId] != null) {
                        // contact the node before asking for its neighbor update
                        _sendWithResponse(ZWaveMessage.createSinglecastMessage(devices[nodeId].zwdev,
                                32, 2, 37,
                                null), new ZWaveMessage[1], 65000L);
                    }

                    // Reset before the request so a status left over from an earlier update cannot
                    // end this wait early.
                    requestNodeNeighborUpdateStatus = -1;

                    // A zero response means the controller refused the request; no callback will
                    // follow, so return without waiting.
                    int rsp = serialAPI.zwaveRequestNodeNeighborUpdate(nodeId);
                    if (rsp == 0) {
                        if (logger.enabled) {
                            logger.trace_debug_new("ZWaveCtrl.java", 2127, 116," REQUEST_NEIGHBOR_UPDATE:FALSE nodeId: %d", new Object[] {nodeId});
                        }
                        return;
                    }
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2131, 116," REQUEST_NEIGHBOR_UPDATE:TRUE nodeId: %d", new Object[] {nodeId});
                    }
                }
                // Base deadline is 60 seconds; with up to four 10 second extensions the wait can
                // reach 100 seconds.
                long begin = timeSource.getTime();
                long end = begin + 60 * 1000;

                int incTime = 0;
                while (timeSource.getTime() < end 
                        && !(requestNodeNeighborUpdateStatus == 34
                                || requestNodeNeighborUpdateStatus == 35)) {
                    // Wait only while neither terminal status (34 done, 35 failed) has arrived;
                    // the status is set and notified by handleRequestNodeNeighborUpdate under the
                    // same lock.
                    try {
                        // wait releases requestNodeNeighborUpdateLock so the callback handler can
                        // record the status; the 1 second slice lets the deadline be rechecked.
                        requestNodeNeighborUpdateLock.wait(1000);
                    } catch (final InterruptedException e) {}
                    if (requestNodeNeighborUpdateStatus == 33) {
                        // the update has started but not finished yet:
                        // extend the deadline by 10 sec, at most 4 times
                        if(incTime < 4) {
                            end += 10 * 1000;
                            incTime++;
                        }
                    } 

                }
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2155, 116,"FINISH WAIT FOR REQUEST_NEIGHBOR_UPDATE nodeId = %d", new Object[] {nodeId});
                }

                // Status -1 means no callback at all; 33 means started but never finished within
                // the extended deadline.
                switch (requestNodeNeighborUpdateStatus) {
                    case -1:
                        throw new IOException("Controlelr did not respond in the expected timeframe");
                    case 33:
                        throw new IOException("Controlelr started the operation but it did not finish in 90 seconds");
                    case 34:
                        break;
                    case 35:
                        throw new IOException("Operation failed");
                }

                return;
            }
        }
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2171, 116," REQUEST_NEIGHBOR_UPDATE:SKIPPED nodeId: %d", new Object[] {nodeId});
        }
    }
    
    public void _resetController(final boolean cleanUpDevices, final boolean doReinit) throws IOException {
        final int methodId = 33;

        logger.trace_info_new("ZWaveCtrl.java", 2179, 33, "Reset controller", new Object[0]);

        setSecureInclusionStatus(4);
        secureInclusionLastCommand = 0;
        
        // lock order: generalLock, devices, resetLock
        synchronized (generalLock) {
            synchronized (devices) {
                synchronized (resetLock) {
                    
                    logger.trace_info_new("ZWaveCtrl.java", 2185, 33, "SUCNodeId: %d, myNodeId: %d, secureInclusionStatus: %d", new Object[] {SUCNodeId, myNodeId, secureInclusionStatus});
                    
                    Association ach = (Association) handlers.getHandlerForClass(133);
                    
                    /*
                     * If there is a valid lifeline node, the Device Reset Locally Notification
                     * is sent only to it; otherwise it is broadcast.
                      */
                    boolean shouldBroadcastDevRL = false;
                    if(ach != null) {
                        final int nodeId = ach.getLifelineNodeId();
                        // A lifeline id of 0 or a node with no entry in devices counts as no valid
                        // lifeline and falls back to broadcast.
                        if(nodeId > 0 && devices[nodeId] != null) {
                            logger.trace_info_new("ZWaveCtrl.java", 2192, 33, "sending DeviceResetLocally NOTIFICATION command to primary controller...", new Object[0]);
                            final ZWaveDevice llNode = devices[nodeId].getZWaveDevice();
                            
                            // check for secureOptions
                            final boolean isSecure = getSecureInclusionStatus() == 0;
                            
                            // now create the message
                            final ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(llNode,
                                    90, 1, 
                                    37, null, false, false, 0);
                            
                            final LinkedList messages = new LinkedList();
                            messages.add(msg);
                            
                            processAppcliationCommandMessages_NEW(messages, isSecure, null);
                        }
                        else {
                            // there is an Association Node, but it's not valid
                            logger.trace_warning_new("ZWaveCtrl.java", 2211, 33, "Missing Association Node, Will broadcast DeviceResetLocally NOTIFICATION command.", new Object[0]);
                            shouldBroadcastDevRL = true;
                        }
                    }
                    else {
                        // Missing Association class
                        shouldBroadcastDevRL = true;
                    }
                    
                    if(shouldBroadcastDevRL) {
                        final ZWaveMessage msg = ZWaveMessage.createBroadcastMessage(90, 
                                1, 
                                37, null);
                        
                        final LinkedList messages = new LinkedList();
                        messages.add(msg);
                        
                        // the broadcast is sent without security
                        processAppcliationCommandMessages_NEW(messages, false, null);
                    }
                    
                    /*
                     * Unregister and clear every known device before the
                     * controller is set to its default state.
                     */
                    if (cleanUpDevices) {
                        for (int i = 0; i < devices.length; i++) {
                            if(devices[i] != null){
                                logger.trace_info_new("ZWaveCtrl.java", 2235, 33, "node with id %d unregistered.", new Object[] {devices[i].nodeId});
                                // The unregister event is fired before the stored data is cleared
                                // and the slot nulled, so listeners still see the device.
                                sender.fireEvent(2, this, devices[i]);
                                
                                (devices[i]).infoStorage.cleanStoredData();
                                // set each deleted node to null
                                devices[i] = null;
                                
                            }
                        }
                    }
                    
                    // start the reset of the controller
                    resetState = 1;
                    
                    // the result of zwaveSetDefault arrives asynchronously
                    serialAPI.zwaveSetDefault();
                    
                    
                    // waiting for given time
                    try {
                        // Waits at most 10 seconds, releasing only resetLock; generalLock and
                        // devices stay held for the whole reset.
                        resetLock.wait(10 * 1000);
                    } catch (final InterruptedException e1) {
                    }
                    // A further fixed pause after the wait, whether or not the callback came
                    // early.
                    Util.waitFor(5 * 1000, 500);
                    
                    // A resetState still nonzero here means no completion callback arrived in
                    // time.
                    if(resetState != 0){
                        throw new IOException("Unable to reset controller");
                    }

                    if(doReinit){
                        // The network key is regenerated before the reinit thread starts, so
                        // reinitialization uses the new key.
                        readOrGenerateNetworkKey(true);

                        final ResetReinitRunnable resetReinitRunnable = new ResetReinitRunnable();
                        // addManagedRunnable returns false once the controller is stopped; no
                        // reinit thread is then started.
                        if (addManagedRunnable(resetReinitRunnable)) {
                            Activator.threads.execute(resetReinitRunnable, "ZWave Controller reset");
                        }
                        else {
                            logger.trace_warning_new("ZWaveCtrl.java", 2266, 33, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                        }
                    }
                }
            }
        }
    }
    
    public void _setLearnMode(final int mode, final int seconds, final PrintStream ps) throws IOException 
    {
        final int methodId = 39;
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2284, 39, "BEFORE lock, mode= %d", new Object[] {mode});
        }
        synchronized (generalLock) {
            if (logger.enabled) {
                logger.trace_debug_new("ZWaveCtrl.java", 2286, 39, "AFTER  lock, mode= %d", new Object[] {mode});
            }
            _setLearnMode(mode, seconds);
        }
    }

    void _setLearnMode(final int mode, final int seconds) throws IOException {
        final int methodId = 39;
        
        if (mode == 1 || mode == 2) {

                final int role = calcRole();
                // Learn mode is refused while the network holds more than one device, unless
                // calcRole returns 1 or 2.
                if (role != 2 && role != 1 && _getDeviceCount() > 1) {
                    throw new IOException("There are active devices on the network Learn Mode is disabled.");
                }
                // The non-secured node information is published while learning; the secured one is
                // restored only on the no-result path below.
                _setApplicationNodeInfo(appNIFNonSecured);

                synchronized (learnLock) {
                    serialAPI.zwaveSetLearnMode(1, 5);
                    ctrlState = 20;
                    logger.trace_info_new("ZWaveCtrl.java", 2310, 39, "Go into: Learn mode", new Object[0]);
                    sender.fireEvent(2053, this, getModeProperties(ctrlState, mode, true));

                    active = false;

                    long time = timeSource.getTime();
                    // seconds * 1000 is int arithmetic, so values above about 2147483 seconds
                    // overflow before widening to long.
                    long endtime = timeSource.getTime() + seconds * 1000;
                    boolean alreadyStarted = false;
                    int waitAttemptsCount = 0;

                    // Waits up to 12 × 500 ms = 6 seconds for learn mode to start (1) or finish
                    // (6).
                    while (waitAttemptsCount++ < 12 && learnModeState != 1
                            && learnModeState != 6) {
                        try {
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2329, 39, "BEFORE LEARN LOCK WAIT!", new Object[0]);
                            }
                            learnLock.wait(500);
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2331, 39, "AFTER LEARN LOCK WAIT!", new Object[0]);
                            }
                        } catch (final InterruptedException e) {
                        }
                    }
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2336, 39, "AFTER LOOPED WAITING ON LEARN LOCK: HAS TIMED OUT >>>> %b", new Object[] {(waitAttemptsCount >= 12)});
                    }
                    
                    // In mode 2, when not yet on another network, inclusion is requested again up
                    // to 4 times, each followed by a wait of up to 4 seconds.
                    if (mode == 2 && !onOtherNetwork) {
                        int count = 4;
                        while (count-- > 0 && learnModeState != 1
                                && learnModeState != 6) {
                            serialAPI.zwaveSetLearnMode(mode, 5);
                            serialAPI.zwaveExploreRequestInclusion();
                            // Skip the wait once done (6) has arrived, so the loop exits at once.
                            if (learnModeState != 6) {
                                try {
                                    learnLock.wait(4000);
                                } catch (final InterruptedException e) {
                                }
                            }
                        }
                    }
                    
                    do {
                        // No wait is needed once learning is done (6) or failed (7); those states
                        // are handled right below.
                        if (learnModeState != 6 && 
                                learnModeState != 7) {
                            try {
                                learnLock.wait(1000);
                            } catch (final InterruptedException e) {
                            }
                        }

                        // When the controller reports started (1), the deadline is extended once
                        // by another full period; alreadyStarted prevents a second extension.
                        if (!alreadyStarted && learnModeState == 1) {
                            endtime += seconds * 1000;
                            alreadyStarted = true;
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2370, 39, " the controller is still in LEARN_MODE_STARTED state will wait another %d seconds", new Object[] {seconds});
                            }
                        }

                        if (learnModeState == 6) {
                            
                            // A new inclusion has finished, so any earlier scheme-get flag must
                            // not carry over.
                            hasSchemeGetBeenReceived = false;
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2375, 39, "ControllerInterface.LEARN_MODE_DONE: houseId= %d, myNodeId= %d", new Object[] {homeId, myNodeId});
                            }
                            // A controller whose role is 1 keeps its network key and does not wait
                            // for secure inclusion.
                            if(calcRole() != 1) {
                                readOrGenerateNetworkKey(true);
                                if (logger.enabled) {
                                    logger.trace_debug_new("ZWaveCtrl.java", 2378, 39, "houseId= %d, myNodeId= %d", new Object[] {homeId, myNodeId});
                                }
                                // the controller supports security: schedule the follow-up timers
                                if(ZWaveDev.hasClass(152, _getCtrlAppNIF().classes)) {
                                    // ownInclusionSecurityTimerCheck is replaced before the timers
                                    // are scheduled, so the closures check this inclusion's timer.
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10 * 1000L);
                                    Activator.threads.addTimer(new ZWaveCtrlClosure2(this, Activator.threads), 15 * 1000L);

                                    Activator.threads.addTimer(new ZWaveCtrlClosure3(this, Activator.threads), 60 * 1000L);
                                }
                            }
                            else {
                                if(logger.enabled) {
                                    logger.trace_debug_new("ZWaveCtrl.java", 2413, 39, "ControllerInterface.LEARN_MODE_DONE: The local controller's role is Secondary - will Not perform Network Key reinitialization and will Not wait for secure inclusion.", new Object[0]);
                                }
                            }
                            // Reinit runs on its own thread so learnLock and generalLock are not
                            // held while it works.
                            final LearnModeReinitRunnable learnModeReinitRunnable = new LearnModeReinitRunnable();
                            if (addManagedRunnable(learnModeReinitRunnable)) {
                                Activator.threads.execute(learnModeReinitRunnable, "ZWave Controller reinit after successful set learn mode.");
                            }
                            else {
                                logger.trace_warning_new("ZWaveCtrl.java", 2420, 39, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                            }
                            break;
                        }
                        else if (learnModeState == 7) {
                            final LearnModeReinitRunnable learnModeReinitRunnable = new LearnModeReinitRunnable();
                            if (addManagedRunnable(learnModeReinitRunnable)) {
                                Activator.threads.execute(learnModeReinitRunnable, "ZWave Controller reinit after unsuccessful  set learn mode.");
                            }
                            else {
                                logger.trace_warning_new("ZWaveCtrl.java", 2430, 39, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                            }
                            break;
                        }
                        time = timeSource.getTime();
                    } while (time < endtime);
                }
                // State 0 after the loop means the controller never reported progress; the secured
                // node information is restored before the error, unless on another network without
                // secure inclusion.
                if (learnModeState == 0) {
                    if (!onOtherNetwork || getSecureInclusionStatus() == 0) {
                        _setApplicationNodeInfo(appNIFSecured);
                    }
                    throw new IOException("Learn mode without result");
                }
        } else {
            // Any mode other than 1 or 2 leaves learn mode and returns the controller to normal
            // state 0.
            serialAPI.zwaveSetLearnMode(mode, 6);
            ctrlState = 0;
            logger.trace_info_new("ZWaveCtrl.java", 2457, 39, "Go into: Normal mode", new Object[0]);
            sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
        }
    }

    void _sendNIF() throws IOException {
        final int methodId = 34;
        // 255 addresses the node information frame to all nodes.
        serialAPI.zwaveSendNodeInformation(255, 16, 0);
    }

    public void _appNIF(final int genericDeviceClass, final int specificDeviceClass, final int[] cmdClasses,
            final PrintStream ps) throws IOException {
        final int methodId = 3;
        synchronized (generalLock) {
            _appNIF(genericDeviceClass, specificDeviceClass, cmdClasses);
        }
    }

    void _appNIF(final int genericDeviceClass, final int specificDeviceClass, final int[] cmdClasses) throws IOException {
        final int methodId = 3;
        // The first argument 0x01 is passed unchanged to zwaveApplicationNodeInformation for every
        // call.
        serialAPI.zwaveApplicationNodeInformation((byte)0x01, genericDeviceClass, specificDeviceClass, cmdClasses);
    }

    /**
     * Synchronized list; waiters still lock on the list itself, as receivedData does, to use
     * notifyAll.
     */
    private final List queue = Collections.synchronizedList(new LinkedList());

    protected void receivedData(final ZWaveDataFrame frame) {
        final int methodId = 114;
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2515, 114, " Received frame : %s", new Object[] {frame});
        }
        // Only frame type 1 is processed; others are logged and dropped.
        if (frame.frameType == 1) {

            /*
             * Frames with command 4 or 168 are put in the queue; all other
             * frames are handled in a separate frame processing thread.
             */
            if (frame.ctrlCmd == 4 || frame.ctrlCmd == 168) {

                // notifyAll requires holding the queue monitor; add and notify happen atomically
                // for the waiting consumer.
                synchronized (queue) {
                    queue.add(frame);
                    queue.notifyAll();
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2519, 114, " Will be processed in  Frame Processing Thread ", new Object[0]);
                }

                final FrameProcessingRunnable r = new FrameProcessingRunnable(frame);
                Activator.threads.execute(r, "ZWave Frame Processing Thread");
            }
        } else {
            logger.trace_warning_new("ZWaveCtrl.java", 2530, 114, "[ZWaveCtrl][receivedData] Not a SOF frame in receivedData : %s", new Object[] {frame});
        }
    }

    class FrameProcessingRunnable implements Runnable {
        private final ZWaveDataFrame frame;

        public FrameProcessingRunnable(final ZWaveDataFrame frame) {
            final int methodId = 132;
            this.frame = frame;
        }

        public void run() {
            final int methodId = 133;
            // Frames handled locally produce no application event.
            final boolean handled = handleLocally(frame);
            if (handled) {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2549, 133, " Locally handled frame : %s", new Object[] {frame});
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2552, 133, " Event from frame : %s", new Object[] {frame});
                }
                final ZWaveMessage msg = frame.createMessage();
                if (msg != null) {
                    sender.fireEvent(17, ZWaveCtrl.this, msg,
                            msg.getSourceChannel(), false);

                    final ZWaveDevice zwdev = msg.getSource();
                    if (zwdev != null) {
                        // Auto-route options are rechecked for the source node after each received
                        // message, as after each send.
                        checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
                    }
                }
            }
        }
    }
}
