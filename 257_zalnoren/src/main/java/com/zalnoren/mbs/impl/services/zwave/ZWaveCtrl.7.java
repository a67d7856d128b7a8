package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {
    static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

    private boolean isPrimary;

    public int myNodeId;

    final ZWaveDev[] devices = new ZWaveDev[232];

    final BitSet autoRouteTxOptionsDevicesFlags = new BitSet(232);

    int SUCNodeId = 0;

    public ZWaveCtrlListener listener;

    ZWaveController zWaveController = new ZWaveControllerImpl();

    final EventsSender sender;

    public boolean forceNetworkUpdate = false;

    //Learn mode
    private volatile int learnModeState = 0;

    // ADDING/REMOVE - START
    // ------------------------------------
    volatile int ctrlState = 0;

    //remove
    private final Object removeLock = new Object();
    private volatile int removingState = 6;

    //add
    final Object addingLock = new Object();
    volatile int addingState = 6;
    private int new_dev_nodeId = 0;
    private boolean haveNewDeviceBeenAdded;
    // Used internally in _allowAddNode()
    boolean addingStillProcessingLastAddedDevice = false;
    // ADDING/REMOVE - END

    private final Boolean TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED;

    public ZWaveSerialAPI serialAPI;

    private boolean _enableAutoRoute(int nodeId, boolean enable) {
        // A change is made only when no fixed auto-route setting is configured and the requested
        // value differs from the node's current flag, so the return value tells the caller whether
        // it must undo the change later.
        boolean toChangeAutoRoute = TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null && enable != autoRouteTxOptionsDevicesFlags.get(nodeId);
        if (toChangeAutoRoute) {
            if (enable) {
                autoRouteTxOptionsDevicesFlags.set(nodeId);
            } else {
                autoRouteTxOptionsDevicesFlags.clear(nodeId);
            }
        }
        // Callers pass the result back with enable=false in a finally block, so a flag they did
        // not set is never cleared.
        return toChangeAutoRoute;
    }


    /**
     * Blocks the calling thread for up to time milliseconds while the controller stays in remove
     * mode, then leaves remove mode again.
     */
    void _allowRemoveNode(long time, int modeOptions) throws IOException {
        if (logger.enabled) logger.trace_debug("initiate remove node");
        boolean doTimeout = false;
        // An add or replace that is still running is cancelled first, and the one-second pause
        // after it gives the controller time to settle before the next mode is requested.
        if (doTimeout = (ctrlState == 1)) {
            _cancelAddNode();
        } else if (doTimeout = (ctrlState == 18)) {
            _cancelRemoveReplaceNode(true);
        }
        if (doTimeout) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                logger.trace_error("The current thread is interrupted", ie);
            }
        }
        synchronized (removeLock) {
            // Any state other than 6 means a remove is already in progress, so a second call
            // returns without sending anything.
            if (getRemovingState() != 6) return;
            // Removal needs either the primary role or a known SUC/SIS node; otherwise an
            // IOException is thrown and the controller state is left unchanged.
            if (isPrimary || SUCNodeId > 0) {
                serialAPI.zwaveRemoveNodeFromNetwork(modeOptions, 6);
                ctrlState = 2;
                logger.trace_info("Go into: Remove mode");
                sender.fireEvent(2053, this, getModeProperties(ctrlState, modeOptions, true));
                try {
                    // The wait ends early when removeLock is notified, or after time milliseconds;
                    // a time of 0 waits until notified.
                    removeLock.wait(time);
                } catch (InterruptedException e) {
                    logger.trace_error("The current thread is interrupted", e);
                }
                // The state is forced back to 6 so that a later call is not rejected by the check
                // above.
                if (getRemovingState() != 6) {
                    if (logger.enabled) logger.trace_debug("removingState is not _DONE: " + removingState);
                    setRemovingState(6);
                }
            } else {
                throw new IOException("This controller is not the Primary one and there is no SUC/SIS controller on the network");
            }

            // Runs on every path that reaches it, whether or not a node was removed, so the
            // controller always leaves remove mode.
            _cancelRemoveReplaceNode(false);
        }
    }

    void _allowAddNode(long time, int modeOptions) throws IOException {
        _allowAddNode(time, modeOptions, false);
    }

    /**
     * ctrlShift selects a controller shift instead of an ordinary add; both paths share the same
     * wait and follow-up logic.
     */
    void _allowAddNode(long time, int modeOptions, boolean ctrlShift) throws IOException {
        if(logger.enabled) logger.trace_debug("initiate add node");
        boolean doTimeout = false;
        if (doTimeout = (ctrlState == 2)) {
            _cancelRemoveReplaceNode(false);
        } else if (doTimeout = (ctrlState == 18)) {
            _cancelRemoveReplaceNode(true);
        }
        if (doTimeout) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                logger.trace_error("The current thread is interrupted", ie);
            }
        }
        synchronized (addingLock) {
            // Set here and only cleared by code that runs after the delayed task below, so a new
            // add started within that window is rejected instead of overlapping the previous one.
            if (addingStillProcessingLastAddedDevice) {
                throw new IOException("The controller is still processing the last added device. Retry later");
            }
            // A state other than 6 means the controller is already adding, so the call returns
            // quietly instead of failing.
            if(addingState!=6){
                if(logger.enabled) logger.trace_debug("Controller is already in ADD mode %d",addingState);
                return;
            }
            try {
                addingStillProcessingLastAddedDevice = true;
                if (isPrimary || SUCNodeId > 0) {
                    if (ctrlShift) {
                        // The lowest three option bits are replaced by 2 and the remaining bits
                        // are kept; for example 0xC1 becomes 0xC2.
                        modeOptions &= ~7;
                        modeOptions |= 2;
                        this.serialAPI.zwaveControllerChange(modeOptions, 6);
                    } else {
                        serialAPI.zwaveAddNodeToNetwork(modeOptions, 6);
                    }
                    ctrlState = 1;
                    logger.trace_info("Go into: Add mode");
                    // The filter is lifted only around this one event so it gets through, then
                    // restored before the mode event.
                    sender.removeFilter(48, 0x40);
                    sender.fireEvent(2097, this, null);
                    sender.addFilter(48, 0x40);
                    sender.fireEvent(2053, this, getModeProperties(ctrlState, modeOptions, true));
                    try {
                        addingLock.wait(time);
                    } catch (InterruptedException ie) {
                        logger.trace_error("The current thread is interrupted", ie);
                    }
                    // When a device was added, the wake-up bookkeeping for the new node is reset
                    // both before and after finishAddNode, so values set while the node is being
                    // set up are cleared as well.
                    if (haveNewDeviceBeenAdded) {
                        if (logger.enabled) logger.trace_debug("A device have been added");
                        try {
                            sender.removeFilter(48, 0x40);
                            setLastWakeUp(new_dev_nodeId);
                            clearLastBroadcastWakeUp(new_dev_nodeId);
                            clearWunmiSent(new_dev_nodeId);
                            finishAddNode(ctrlShift);
                            setLastWakeUp(new_dev_nodeId);
                            clearLastBroadcastWakeUp(new_dev_nodeId);
                            clearWunmiSent(new_dev_nodeId);
                            sender.addFilter(48, 0x40);
                        } catch (Throwable t) {
                            // On any failure the filter is still restored, so a broken add does
                            // not leave it lifted.
                            sender.fireEvent(2110, this, null);
                            sender.addFilter(48, 0x40);
                            logger.trace_error("problem: ", t);
                        }
                        haveNewDeviceBeenAdded = false;
                    } else {// no device has been added
                        // With no new device the add state is reset here, because finishAddNode is
                        // not called to do it.
                        addingState = 6;
                        if(logger.enabled) logger.trace_debug("Will reinit if zwCtrl is shifted: %b",ctrlShift);
                        // A reinit is started only after a shift and only when the runnable could
                        // be registered, so nothing runs once the controller has been stopped.
                        if (ctrlShift) {// reinitialize the controller only after a shift
                            ReinitRunnable reinitRunnable = new ReinitRunnable();
                            if(addManagedRunnable(reinitRunnable)){
                                Activator.threads.execute(reinitRunnable, "ZWave Controller reinit after successful cntroller shift.", 5000);
                            } else {
                                logger.trace_warning("Will not start post-reset initialization thread - the ZWaveCtrl is stopped!");
                            }
                        }
                    }
                } else {
                    throw new IOException("This controller is not the Primary oneand there is no SUC/SIS controller on the network");
                }
            } finally {
                // delayed follow-up of the add (or controller shift) operation
                Threads threads = Activator.threads;
                // Scheduled in finally, so the follow-up runs 500 ms later even when the add
                // failed or threw an exception.
                Threads.Task r = new ZWaveCtrlClosure5(this, threads, ctrlShift);
                Activator.threads.addTimer(r, 500);
            }

        }

    }

    /**
     * An event is fired only when the state actually changes; setting the same state again is
     * silent.
     */
    void setControllerState(int state) {
        if (ctrlState != state) {
            logger.trace_info("Set new controller state, OldState: %d, NewState: %d",ctrlState,state);
            ctrlState = state;
            sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
        }
    }

    final Map getModeProperties(int mode, int modeOptions, boolean setModeOptions) {
        Map props = new HashMap();
        props.put("mbs.zwave.controller.mode", Util.intValueOf(mode));
        if (setModeOptions) {
            // In replace mode the options are compared as a whole value, not tested bit by bit,
            // and the high-power key is not set.
            if (mode == 20) {// in replace mode the options value itself is compared
                props.put("mbs.zwave.controller.mode.option.network.wide", ((modeOptions == 2) ? Boolean.TRUE : Boolean.FALSE));
            } else {
                // For example, options 0xC0 give both high power and network wide as true, and
                // 0x40 gives only network wide.
                props.put("mbs.zwave.controller.mode.option.high.power", (((modeOptions & 0x80) != 0) ? Boolean.TRUE : Boolean.FALSE));
                props.put("mbs.zwave.controller.mode.option.network.wide", (((modeOptions & 0x40) != 0) ? Boolean.TRUE : Boolean.FALSE));
            }
        }
        return props;
    }

    private void handleApplicationControllerUpdate(ZWaveDataFrame frame) {
        byte[] f = frame.getPayload();
        // The payload is read as event, node id, length, and then class data starting at index 3.
        int event = (f[0] & 0xff);
        int nodeId = (f[1] & 0xff);

        // Updates from the node that is currently being added are dropped here, because the add
        // flow handles that node itself.
        if (new_dev_nodeId == nodeId) {
            if (logger.enabled) logger.trace_debug("DISCARDING NIF RECEIVED FROM THE DEVICE BEING ADDED!");
            return;
        }
        if (event == 0x20) {// UPDATE_STATE_DELETE_DONE
            handleUpdateStateDeleteDone(nodeId);
        } else if (event == 0x10 && learnModeState == 0) {// UPDATE_STATE_SUC_ID
            handleUpdateStateSucId(nodeId);
        }
        // At least three bytes are needed for the basic, generic and specific types; the class
        // lists take the remaining len - 3 bytes starting at index 6.
        int len = f[2] & 0xFF;
        if (len >= 3) {
            int basicType = f[3] & 0xFF;
            int genericClass = f[4] & 0xFF;
            int specificClass = f[5] & 0xFF;
            int[] classes = null;
            int[] controlled = null;

            if (len >= 3) {
                ZWaveDev dev = getDeviceImplById(nodeId);

                // Basic is added to the class list unless the known device already has it as a
                // secure class; unknown nodes always get it.
                boolean addBasic = (dev != null ? !dev.hasSecureClass(0x20) : true);

                classes = Util.parseNodeClassInformation(f, 6, len - 3, addBasic);
                controlled = Util.parseNodeControlledClassInformation(f, 6, len - 3);
            }
            switch (event) {
                case 0x20:// UPDATE_STATE_DELETE_DONE
                    handleUpdateStateDeleteDone(nodeId);
                    break;

                case 0x40:// UPDATE_STATE_ADD_DONE
                    handleUpdateStateAddDone(nodeId, basicType, genericClass, specificClass, classes, controlled);
                    break;
                case 0x84:// node information received
                    handleUnsolicitedUpdateStateNodeInfoReceived(nodeId, basicType, genericClass, specificClass, classes, controlled);
                    break;
            }
        }
    }

    private void handleUpdateStateSucId(int nodeId) {
        if (logger.enabled) logger.trace_debug("UPDATE_STATE_SUC_ID nodeId: %d",nodeId);
        // Only a SUC id that points at this controller triggers the association pass.
        if (nodeId == myNodeId) {
            zWaveController.getRole();
            for (int i = 0; i < devices.length; i++) {
                ZWaveDev dev = devices[i];
                if (dev != null && !dev.isSleepingDevice) {
                    try {
                        // This controller itself is skipped, and sleeping devices are skipped as
                        // well because they cannot be reached now.
                        if (i != myNodeId) {
                            if (dev.hasClass(0x85)) {
                                _createAssociation(dev.zwdev, 1, myNodeId, false);
                            } else if (dev.hasSecureClass(0x85)) {
                                _createAssociation(dev.zwdev, 1, myNodeId, true);
                            }
                        }
                    } catch (Exception e) {
                        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_SUC_ID for node: %d",e, nodeId);
                    }
                }
            }
        }
    }

    private void handleUpdateStateDeleteDone(int nodeId) {
        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_DELETE_DONE for node %d",nodeId);
        // Looking up and clearing the slot under the devices lock keeps the removal event and the
        // slot update together.
        synchronized (devices) {
            ZWaveDev dev = getDeviceImplById(nodeId);

            if (null != dev) {
                logger.trace_info("node with id %d unregistered.",nodeId);
                sender.fireEvent(2, this, dev);
                devices[nodeId] = null;
            } else {
                if (logger.enabled) logger.trace_debug(" UPDATE_STATE_DELETE_DONE for unknown node %d", nodeId);
            }
        }
    }

    private void handleUpdateStateAddDone(int nodeId, int basicType, int genericClass, int specificClass, int[] classes, int[] controlled) {
        if (logger.enabled) logger.trace_debug("Processing UpdateStateAddDone....\r\nNode Id: %d\r\nclasses: %s",nodeId,classes);

        // The sleep gives the new node time to finish inclusion before it is queried. Secure
        // devices use the mains timeout of 9000 ms by default, and sleeping devices use their own
        // timeout of 5000 ms by default.
        long sleepTimeout = listener.getPropertyAsInt("mbs.zwave.driver.handleUpdateStateAddDone.secure.mains.timeout", 9000);
        boolean supportsCCSecurity = false;
        // binarySearch assumes that classes is sorted.
        if (classes != null && Arrays.binarySearch(classes, 0x98) > -1) {
            if (logger.enabled) logger.trace_debug("Will sleep %ds for secure device: %d", sleepTimeout / 1000, nodeId);
            supportsCCSecurity = true;
        } else if (classes != null && Arrays.binarySearch(classes, 0x84) > -1) {
            sleepTimeout = listener.getPropertyAsInt("mbs.zwave.driver.handleUpdateStateAddDone.sleeping.timeout", 5000);
            if (logger.enabled) logger.trace_debug("Will sleep %d s for sleeping device: %d", sleepTimeout / 1000, nodeId);
        } else {
            if (logger.enabled) logger.trace_debug("Will sleep %ds for mains device:%d", sleepTimeout / 1000, nodeId);
        }
        try {
            Thread.sleep(sleepTimeout);
        } catch (InterruptedException e) {
            if (logger.enabled) logger.trace_debug("Sleep interrupted", e);
        }
        sender.removeFilter(48, 0x40);
        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_ADD_DONE for node %d",nodeId);
        ZWaveDev dev = getDeviceImplById(nodeId);
        if (dev == null) {
            dev = getNodeProtocolInfo(nodeId);
            sender.fireEvent(53, this, dev);
            if (dev != null) {
                synchronized (devices) {
                    devices[nodeId] = dev;
                }
                logger.trace_info("node with id %d registred.",nodeId);
                if (logger.enabled) logger.trace_debug(" node %d id now available",nodeId);
                sender.delay();
                sender.fireEvent(1, this, dev);
                // The wake-up target is pre-set only for sleeping devices without Security; the
                // interval is read up to three times before being written back.
                if (dev.isSleepingDevice && !supportsCCSecurity) {
                    // pre-set the wake-up target node
                    ZWaveMessage getInterval = ZWaveMessage.createSinglecastMessage(dev.zwdev, 0x84, 5, 0x25, null);
                    ZWaveMessage[] resp = new ZWaveMessage[1];
                    for (int i = 0; i < 3; i++) {
                        try {
                            _sendWithResponse(getInterval, resp, 5000);
                            break;
                        } catch (IOException e) {
                            if (logger.enabled) logger.trace_debug(" exception while pre-setting wakup node ",e);
                        }
                    }
                    if (resp[0] == null || resp[0] == null) {
                        logger.trace_error("Unable to set wake-up target node.");
                    } else if (resp[0].getCmdClass() == 0x84 && resp[0].getCmdId() == 6 && resp[0].getSource().getNodeID() == nodeId) {
                        byte[] f = resp[0].getParameters();
                        int sucNodeId = zWaveController.getSUCNode();
                        // The wake-up target is the SUC when one is known, otherwise this
                        // controller; the first three bytes of the reply are sent back unchanged.
                        int targetNodeId = ((sucNodeId == -1) ? myNodeId : sucNodeId);
                        ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev.zwdev, 0x84, 4, 0x25, new byte[]{f[0], f[1], f[2], (byte) targetNodeId});
                        if (logger.enabled) logger.trace_debug(" will pre-set wake-up node ");
                        for (int i = 0; i < 3; i++) {
                            try {
                                _post(msg);
                                break;
                            } catch (IOException e) {
                                if (logger.enabled) logger.trace_debug(" exception while pre-setting wakup node ",e);
                            }
                        }
                    } else {
                        if (logger.enabled) logger.trace_debug(" unexpected response while pre-setting wake-up node ");
                        if (resp[0] != null) {
                            sender.fireEvent(17,
                                    this,
                                    resp[0],
                                    resp[0].getSourceChannel(),
                                    false);
                        }
                    }
                }
                // Auto-route is switched on only while updateInfo runs and is restored in finally,
                // even if updateInfo throws.
                boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                try {
                    sender.fireEvent(2061, this, dev);
                    dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                } finally {
                    if (toEnableAutoRoute) _enableAutoRoute(dev.nodeId, false);
                    sender.fireEvent(2062, this, dev);
                }

                sender.go();
            } else {//failed getNodeProtocolInfo
                if (logger.enabled) logger.trace_debug(" getNodeProtocolInfo for node %d failed! Force network update!", nodeId);
                forceNetworkUpdate = true;
            }
        } else {
            // A repeated add for a node whose types are unchanged is ignored; a node with changed
            // types is unregistered and registered again.
            if (dev.basicType == basicType && dev.genericClass == genericClass && dev.specificClass == specificClass)
                logger.trace_info("!!! Ignoring Second UPDATE_STATE_ADD_DONE for node %d", nodeId);
            else {
                logger.trace_warning(" UPDATE_STATE_ADD_DONE for node %d but such node already exists!", nodeId);
                dev = getNodeProtocolInfo(nodeId);
                if (dev != null) {
                    sender.fireEvent(2, this, devices[nodeId]);
                    devices[nodeId] = dev;
                    if (logger.enabled) logger.trace_debug(" node %d id now available",nodeId);
                    logger.trace_info("node with id %d unregistered and registered again after device update.",nodeId);
                    sender.fireEvent(1, this, dev);
                    boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                    try {
                        sender.fireEvent(2061, this, dev);
                        dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                    } finally {
                        if (toEnableAutoRoute) _enableAutoRoute(dev.nodeId, false);
                        sender.fireEvent(2062, this, dev);
                    }
                } else {//failed getNodeProtocolInfo
                    if (logger.enabled) logger.trace_debug(" getNodeProtocolInfo for node %d failed! Force network update!", nodeId);
                    forceNetworkUpdate = true;
                }
            }
        }
        // Restores the filter that was lifted above on every path that returns normally.
        sender.addFilter(48, 0x40);
    }

}
