package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.MessageEncapsulator;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

    /**
     * Keeps a ZWave+ firmware supported version
     */
    int cfgZwPlusVersion = -1;

    /**
     * Keeps a ZWave+ device role type
     */
    int cfgZwPlusRoleType = 0x00;

    /**
     * Keeps a ZWave+ device node type
     */
    int cfgZwPlusNodeType = 0x00;

    /**
     * Keeps a ZWave+ device installer icon type
     */
    int cfgZwPlusInstallerIconType = 0x00;

    /**
     * Keeps a ZWave+ device user icon type
     */
    int cfgZwPlusUserIconType = 0x00;

    ZWaveMessageStatistics msgStatistics;

    private boolean isPrimary;

    /**
     * Used to determinate the chip revision
     */
    private int chipVersion;

    private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;

    private Exception fwUpdateException;

    final ZWaveDev[] devices = new ZWaveDev[232];

    public ZWaveCtrlListener listener;

    final EventsSender sender;

    public boolean forceNetworkUpdate = false;

    final Object generalLock = new Object();

    private volatile int learnModeState = 0;

    volatile int ctrlState = 0;

    public volatile int secureInclusionLastCommand = 0;

    private volatile boolean holdIncommingMessages;

    public ApplicationCommandHandlersProvider handlers;

    private final Object handleApplicationCommandHandlerLock = new Object();


    private final List queue = Collections.synchronizedList(new LinkedList());

    private final Object _fwUpdateLock = new Object();

    /**
     * Timer check of the secure inclusion of this controller; null when none is running.
     */
    public TimeCheck ownInclusionSecurityTimerCheck;


    private void handleUnsolicitedUpdateStateNodeInfoReceived(
            int nodeId,
            int basicType,
            int genericClass,
            int specificClass,
            int[] classes,
            int[] controlled) {
        if (logger.enabled) {
            logger.trace_debug(" unsolicited UPDATE_STATE_NODE_INFO_RECEIVED for node: %d", nodeId);
        }
        synchronized (generalLock) {
            synchronized (devices) {
                ZWaveDev dev = getDeviceImplById(nodeId);
                if (dev != null) {
                    boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                    boolean updateInfo = true;
                    try {
                        sender.fireEvent(2061, this, dev);
                        //workaround for failed counter reseting
                        dev.resetFailedCounters();
                        clearWunmiSent(nodeId);
                        updateInfo = dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                    } finally {
                        //try to restore auto route option
                        if (toEnableAutoRoute) {
                            _enableAutoRoute(dev.nodeId, false);
                        }
                        sender.fireEvent(2062, this, dev);
                    }

                    if (!updateInfo) {
                        //device info differs from the stored one - force a network update
                        logger.trace_warning("UPDATE_STATE_NODE_INFO_RECEIVED for node %d but the informations differs from what we allready have. Forceing network updade!", nodeId);
                        forceNetworkUpdate = true;
                    } else {
                        if (logger.enabled) {
                            logger.trace_debug(" node successfully updated!");
                        }
                    }
                    _configDevice(dev.nodeId);
                    ZWaveCtrlFirmwareUpdateMDHandler localFwHandler = fwUpdateHandler;
                    boolean skipNifOrAwake = (localFwHandler != null && localFwHandler.getNodeId() == dev.nodeId);
                    if (!skipNifOrAwake) {
                        sender.fireEvent(6, this, dev);
                    }
                    if (dev.isSleepingDevice && !skipNifOrAwake) {
                        dev.wakeEventReceived();
                    }
                } else {
                    if (nodeId > 0 && nodeId <= 232) {
                        if (logger.enabled) {
                            logger.trace_debug(" UPDATE_STATE_NODE_INFO_RECEIVED for node %d received but no such node is registered! Will force network update", nodeId);
                        }
                        forceNetworkUpdate = true;
                    } else {
                        if (logger.enabled) {
                            logger.trace_debug(" UPDATE_STATE_NODE_INFO_RECEIVED for node %d received but no such nodeId and not in range[1-232]! Won't force network update", nodeId);
                        }
                    }
                }
            }
        }
    }

    private boolean handleApplicationCommandHandler_NEW(final ZWaveDataFrame frame) {
        ZWaveMessage msg = frame.createMessage(learnModeState == 6);
        if (msg != null) {
            if (msgStatistics != null) {
                msgStatistics.messageReceived(msg);
            }
            LinkedList encaps = new LinkedList();
            LinkedList messages = new LinkedList();
            messages.add(msg);
            processAppcliationCommandMessages_NEW(messages, false, encaps);
        }
        return true;
    }

    boolean processAppcliationCommandMessages_NEW(List messages, boolean isSecure, LinkedList encaps) {
        if (logger.enabled) {
            logger.trace_debug("processing messages ");
        }
        for (Iterator it = messages.iterator(); it.hasNext(); ) {
            ZWaveMessage z = (ZWaveMessage) it.next();
            int cmdClassId = z.getCmdClass();
            ApplicationCommandHandler ach = handlers.getHandlerForClass(cmdClassId);
            if (logger.enabled) {
                logger.trace_debug("using handler %s", ach);
            }
            if (ach == null) {
                sender.fireEvent(17, this, z, z.getSourceChannel(), false);
            } else {
                ApplicationCommandHandlerResult r = null;
                if (!isSecure) {
                    if (!ach.allowInsecure()) {
                        r = ApplicationCommandHandler.BASIC_NO_RESPONSE;
                    } else {
                        try {
                            r = ach.handleMessage(z, isSecure);
                        } catch (Throwable t) {
                            logger.trace_error(t, "Error while processing message ");
                            return true;
                        }
                    }
                } else {
                    try {
                        r = ach.handleMessage(z, isSecure);
                    } catch (Throwable t) {
                        logger.trace_error(t, "Error while processing message ");
                        return true;
                    }
                }

                switch (r.status) {
                    case 0: // processed
                        sender.fireEvent(17, this, z, z.getSourceChannel(), false);
                        break;
                    case 1: // processed, no response
                        if (logger.enabled) {
                            logger.trace_debug("STATUS_PROCESSED_NO_RESPONSE");
                        }
                        break;
                    case 2: // processed, has response
                        if (logger.enabled) {
                            logger.trace_debug("Processed message has response.");
                        }
                        MessageEncapsulator prev = null;
                        if (logger.enabled) {
                            logger.trace_debug("Building chain");
                        }
                        if (encaps != null) {
                            for (int i = encaps.size() - 1; i > -1; i--) {
                                MessageEncapsulator en = (MessageEncapsulator) encaps.get(i);
                                if (logger.enabled) {
                                    logger.trace_debug("Adding %s to %s", prev, en);
                                }
                                en.setNext(prev);
                                prev = en;
                            }
                        }
                        if (logger.enabled) {
                            logger.trace_debug("prev = %s", prev);
                        }
                        if (prev == null) {
                            if (logger.enabled) {
                                logger.trace_debug("prev is null adding default");
                            }
                            prev = new DefaultMessageEncapsulator(this);
                        }
                        try {
                            if (logger.enabled) {
                                logger.trace_debug("Sending response");
                            }
                            prev.encapsulateAndSend(r.result);
                            if (logger.enabled) {
                                logger.trace_debug("Sent!");
                            }
                        } catch (IOException e) {
                        }
                        break;
                    case 3: // encapsulated messages
                        LinkedList localEncap = encaps != null ? new LinkedList(encaps) : new LinkedList();
                        localEncap.add(r.encap);
                        boolean localIsSecure = isSecure;
                        if (!isSecure) {
                            // messages decapsulated by the security handler are secure
                            localIsSecure = ach.getCommandClassId() == 152;
                        }
                        processAppcliationCommandMessages_NEW(r.result, localIsSecure, localEncap);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    private boolean handleApplicationCommandHandler(final ZWaveDataFrame frame) {
        boolean result = false;
        synchronized (handleApplicationCommandHandlerLock) {
            while (holdIncommingMessages) {
                try {
                    handleApplicationCommandHandlerLock.wait(150);
                } catch (InterruptedException e) {
                    logger.trace_error(e, "The current thread is interrupted");
                }
            }
        }

        boolean inLearnMode = learnModeState == 6;

        ZWaveMessage msg = frame.createMessage(inLearnMode);
        final ZWaveMessage org_msg = msg;

        if (msg != null) {
            ZWaveDevice zwdev = msg.getSource();
            if (zwdev == null && inLearnMode) {
                int cmdClass = msg.getCmdClass();
                if (cmdClass == 152) {
                    // Secure message from a node that has no device instance yet:
                    // create a temporary device instance so the message can be processed.
                    ZWaveDev specialDev = new ZWaveDev(this, this.sender, msg.getSourceNodeId());
                    if (logger.enabled) {
                        logger.trace_debug("sourceNodeId: %d", msg.getSourceNodeId());
                    }
                    devices[msg.getSourceNodeId()] = specialDev;
                    zwdev = specialDev.getZWaveDevice();
                    //create a new message because the 1st zdev instance is null.
                    msg = frame.createMessage(inLearnMode);
                } else if (ownInclusionSecurityTimerCheck != null
                        && getSecureInclusionStatus() == 2
                        && cmdClass != 33) {
                    if (logger.enabled) {
                        logger.trace_debug("Waiting for SECURITY_SCHEME_GET, Secure inclusion marked as FAILED!");
                    }
                    setSecureInclusionStatus(-2);
                    secureInclusionLastCommand = 0;
                    ownInclusionSecurityTimerCheck = null;
                }
            }
            if (zwdev != null) {
                result = handleApplicationCommandHandler(msg);
                checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
            } else {
                result = true;
                // wait for the device instance to appear, then queue the frame again
                Runnable r = new Runnable() {
                    final ZWaveDataFrame f = frame;
                    final int id = org_msg.getSourceNodeId();

                    public void run() {
                        int attempts = 0;
                        while (devices[id] == null) {
                            if (attempts++ < 120) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    logger.trace_error(e, "The current thread is interrupted");
                                }
                                continue;
                            }
                            break;
                        }
                        if (devices[id] != null) {
                            synchronized (queue) {
                                queue.add(f);
                            }
                        } else {
                            logger.trace_error(new Exception("dump"), "The frame [%s] from node id %d will be discarded due to a missing device instance!", f.toString(), id);
                        }
                    }
                };
                Activator.threads.execute(r, "Z-Wave frame rollback");
            }
        }
        return result;
    }

    private boolean handleApplicationCommandHandler(ZWaveMessage msg) {
        boolean result = false;
        boolean fireEvent = false;

        if (msg != null) {
            int cmdClass = msg.getCmdClass();
            if (logger.enabled) {
                logger.trace_debug("Command class is: %d", cmdClass);
            }
            if (msg != null) {
                if (msgStatistics != null) {
                    msgStatistics.messageReceived(msg);
                }
                // While this controller is being securely included, other commands
                // mark the secure inclusion as failed.
                if (ownInclusionSecurityTimerCheck != null
                        && getSecureInclusionStatus() == 2
                        && cmdClass != 152
                        && msg.getCmdId() != 4
                        && cmdClass != 33)
                {
                    if (logger.enabled) {
                        logger.trace_debug("Waiting for SECURITY_SCHEME_GET, Secure inclusion marked as FAILED!");
                    }
                    setSecureInclusionStatus(-2);
                    secureInclusionLastCommand = 0;
                    ownInclusionSecurityTimerCheck = null;
                }

                switch (cmdClass) {
                    case 33: // controller replication
                        handleControllerReplication(msg);
                        result = true;
                        break;
                    case 86: // CRC16 encapsulation
                        if (logger.enabled) {
                            logger.trace_debug("will deencap crc16 message");
                        }
                        result = handleIncommingCRC16EncapMessage(msg);
                        result = true;
                        break;
                    case 90: // device reset locally
                        if (isPrimary) {
                            handleDeviceResetLocally(msg);
                            result = true;
                        } else {
                            logger.trace_warning("Skipping a received DeviceResetLocally Notification command from some device because the controller is not primary.");
                        }
                        break;
                    case 94: // ZWave+ info
                        handleZWavePlusInfo(msg);
                        result = true;
                        break;
                    case 96: // multi channel
                        ZWaveMessage decapMsg = handleMultichannelReport(msg);
                        result = decapMsg != msg;
                        if (result) {
                            ZWaveDevice zwdev = msg.getSource();
                            if (zwdev != null) {
                                checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
                            }
                            handleApplicationCommandHandler(decapMsg);
                        }
                        break;
                    case 122: // firmware update meta data
                        if (fwUpdateHandler != null) {
                            if (msg.getCmdId() == 5) {
                                try {
                                    fwUpdateHandler.handleFirmwareUpdateMDGet(msg);
                                } catch (Exception e) {
                                    fwUpdateException = e;
                                    fwUpdateHandler = null;
                                    synchronized (_fwUpdateLock) {
                                        _fwUpdateLock.notify();
                                    }
                                }
                                result = true;
                            } else if (msg.getCmdId() == 7) {
                                try {
                                    fwUpdateHandler.handleFirmwareUpdateMDStatusReport(msg);
                                } catch (IOException ioe) {
                                    fwUpdateException = ioe;
                                }
                                fwUpdateHandler = null;
                                synchronized (_fwUpdateLock) {
                                    _fwUpdateLock.notify();
                                    result = true;
                                }
                            }
                        }
                        break;
                    case 152: // security
                        handleIncommingSecureMessage(msg);
                        result = true;
                        break;

                    default:
                        if (logger.enabled) {
                            logger.trace_debug("Processing message using the supported handlers");
                        }
                        if (logger.enabled) {
                            logger.trace_debug("message is secure: %b", msg.isSecure());
                        }
                        List msgs = new LinkedList();
                        msgs.add(msg);
                        processAppcliationCommandMessages_NEW(msgs, msg.isSecure(), null);
                        break;
                }
            }
        }
        return true;
    }

    private ZWaveMessage handleMultichannelReport(ZWaveMessage msg) {
        byte[] rdata = msg.getParameters();

        if (rdata != null) {
            ZWaveDev zwdev = devices[msg.getSource().getNodeID()];

            if (zwdev != null) {
                int ver;
                if (msg.isSecure())
                    ver = zwdev.secureChannelsInfo.getVersion();
                else
                    ver = zwdev.channelsInfo.getVersion();
                if (ver >= 0
                        &&
                        ver < 2
                        ) {
                    if (rdata.length >= 3) {
                        byte[] rparams = new byte[rdata.length - 3];
                        System.arraycopy(rdata, 3, rparams, 0, rparams.length);

                        msg = ZWaveMessage.createReceivedMessage(msg.getSource(), rdata[1] & 0xff, rdata[2] & 0xff, rparams, msg.getRXMask(), msg.isSecure(), rdata[0] & 0xff, msg.isCRC16());
                    }
                } else {
                    if (rdata.length >= 4) {
                        byte[] rparams = new byte[rdata.length - 4];
                        System.arraycopy(rdata, 4, rparams, 0, rparams.length);

                        msg = ZWaveMessage.createReceivedMessage(msg.getSource(), rdata[2] & 0xff, rdata[3] & 0xff, rparams, msg.getRXMask(), msg.isSecure(), rdata[0] & 0xff, msg.isCRC16());
                    }
                }
            }
        }
        return msg;
    }

    private void handleZWavePlusInfo(ZWaveMessage msg) {
        if (logger.enabled) {
            logger.trace_debug("Handled ZWave+ Info Get");
        }

        if (msg.getCmdId() == 1) {
            if (chipVersion >= listener.getPropertyAsInt("zwave.plus.chip.version", 0x0500)) {
                ZWaveDevice dev = msg.getSource();
                if (dev != null && devices[dev.getNodeID()] != null) {
                    ZWaveMessage zwPlusReport = ZWaveMessage.createSinglecastMessage(
                            dev,
                            94,
                            2,
                            0x25,
                            new byte[]{
                                    (byte) cfgZwPlusVersion,
                                    (byte) cfgZwPlusRoleType,
                                    (byte) cfgZwPlusNodeType,
                                    (byte) (cfgZwPlusInstallerIconType >> 8), (byte) (cfgZwPlusInstallerIconType),
                                    (byte) (cfgZwPlusUserIconType >> 8), (byte) (cfgZwPlusUserIconType)
                            },
                            msg.isSecure(),
                            msg.isCRC16(),
                            msg.getSourceChannel());

                    List messages = new LinkedList();
                    messages.add(zwPlusReport);
                    MessageEncapsulator prev = new DefaultMessageEncapsulator(this);
                    try {
                        prev.encapsulateAndSend(messages);
                    } catch (IOException e) {
                    }
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug("ZWaveInfo Get command received for non zwplus controller: %d", chipVersion);
                }
            }
        }
    }

    private void handleDeviceResetLocally(ZWaveMessage msg) {
        // A device could be set to default or another network.
        // The device is removed from the controller
        if (logger.enabled) {
            logger.trace_debug("Handled device that is reset locally. Trying to remove it...");
        }
        ZWaveDevice dev = msg.getSource();
        if (dev != null && devices[dev.getNodeID()] != null) {
            if (checkExpectedReport(
                    90,
                    1,
                    dev.getNodeID(),
                    msg)) {
                synchronized (generalLock) {
                    if (logger.enabled) {
                        logger.trace_debug("Will reset WUNMI timer for node id %d after DRLN!", dev.getNodeID());
                    }
                    if (dev.isSleepingDevice()) {
                        clearWunmiSent(dev.getNodeID());
                    }
                    if (logger.enabled) {
                        logger.trace_debug("Successfully reset WUNMI timer for node id %d after DRLN!", dev.getNodeID());
                    }
                    if (ctrlState != 40) {
                        try {
                            // probe the node twice before removing it
                            isNodeConnectable(dev);
                            isNodeConnectable(dev);

                            if (dev.isSleepingDevice()) {
                                if (logger.enabled) {
                                    logger.trace_debug("Set WUNMI - will ignore all messages for node id %d being removed", dev.getNodeID());
                                }
                                wunmiSent(dev.getNodeID());
                            }
                            _removeNode(dev.getNodeID(), false, "Device Reset Locally");
                        } catch (IOException e) {
                            if (logger.enabled) {
                                logger.trace_debug(e, "_removeFailedNode() operation failed");
                            }
                        }
                    }
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug("received unexpected DeviceResetLocally command from device: %d", dev.getNodeID());
                }
                sender.fireEvent(17, this, msg, msg.getSourceChannel(), false);
            }
        } else {
            if (logger.enabled) {
                logger.trace_debug("received DeviceResetLocally message from unknown device: %d", dev);
            }
        }
    }

}
