package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

    static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);
    ZWave301Serial serial;
    ZWaveMessageStatistics msgStatistics;
    /**
     * ID of the controller 
     */
    public int myNodeId;
    final ZWaveDev[] devices = new ZWaveDev[232];
    public boolean forceNetworkUpdate = false;
    //learn mode status
    private volatile int learnModeState = 0;
    //securty inclusion vars
    private volatile int secureInclusionStatus = 4;
    public volatile int secureInclusionLastCommand = 0;
    private boolean ownSecureInclusionSupportedGetInvoked = false;
    public byte[] networkKey;
    //zwave stick stuff
    public ZWaveSerialAPI serialAPI;
    private final ZWaveCtrlAppNIF appNIFNonSecured, appNIFSecured;
    private ZWaveCtrlAppNIF appNIFCurrent;
    protected volatile boolean hasSchemeGetBeenReceived = false;
    public TimeCheck ownInclusionSecurityTimerCheck;

    /**
     * Function to check if a reponse has the expected data. If any of this is not matching return false
     * @param expectedCommandClass command class of the expected response
     * @param expectedCommand command id of the expected response
     * @param expectedNodeId node id of the expected response
     * @param resp the response to check
     * @return true if matches else false
     */
    boolean checkExpectedReport(
            int expectedCommandClass, int expectedCommand, int expectedNodeId, ZWaveMessage resp) {
        if (resp == null) {
            return false;
        }
        return resp.getCmdClass() == expectedCommandClass
                && resp.getCmdId() == expectedCommand
                && resp.getSource().getNodeID() == expectedNodeId;
    }

    /**
     * Reports the completion of a controller replication
     */
    private void handleControllerReplication(ZWaveMessage msg) {
        try {
            if (logger.enabled) logger.trace_debug("Responding CmdZWaveReplicationCommandComplete");
            serialAPI.zwaveReplicationReceiveComplete();
        } catch (IOException e) {
            if (logger.enabled) logger.trace_debug(e, "CmdZWaveReplicationCommandComplete failed");
        }
    }

    /**
     * Handles a frame the source sent security-encapsulated, keyed by its command id. Returns true
     * whenever the frame is consumed here; only decrypted frames of other command classes are
     * passed on, and their result is returned instead.
     */
    private boolean handleIncommingSecureMessage(ZWaveMessage msg) {
        // While own secure inclusion has ended with a negative status, incoming secure frames are
        // dropped, unless the last command seen was 7, so traffic after the key verify still gets
        // through.
        if (getSecureInclusionStatus()<0 && secureInclusionLastCommand != 7) {
            if (logger.enabled) logger.trace_debug("DISMISS incoming, "
                    + " secureInclusionStatus: %d, secureInclusionLastCommand: %d",
                    secureInclusionStatus, secureInclusionLastCommand);
            return true;
        }
        ZWaveDevice dv = msg.getSource();
        if (logger.enabled) logger.trace_debug(new Exception(), "CmdID: %d, device: %s", msg.getCmdId(), dv);
        if (dv != null) {
            SecurityInfo ccS = (SecurityInfo) dv.getZWaveCommandClass(152, 0);
            if (logger.enabled) logger.trace_debug(new Exception(), "SecurityInfo: %s", ccS);
            if (ccS != null) {
                switch (msg.getCmdId()) {
                    case 64:
                        try {
                            // A running timer means this controller is being securely included.
                            // Once it has passed, the inclusion is given up; otherwise every nonce
                            // request gives the peer another 10 seconds.
                            if (ownInclusionSecurityTimerCheck != null) {
                                if (ownInclusionSecurityTimerCheck.passed()) {
                                    //the timer has passed so we give up!
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed");
                                    // Only an inclusion still in progress (status 3) is marked as
                                    // failed, so a result that is already final is never
                                    // overwritten.
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = 0;
                                        setSecureInclusionStatus(-6);
                                        if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed: status set");
                                    }
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed: end case");
                                    break;
                                } else {
                                    //restart the timer
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10_000);
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer created new");
                                }
                            }
                            // A nonce is sent while the inclusion timer is still running, or when
                            // both this controller and the source node have a non-negative secure
                            // inclusion status.
                            if (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed()
                                    || getSecureInclusionStatus() >= 0
                                    && getDeviceImplById(dv.getNodeID()).secureInclusionStatus >= 0) {
                                if (logger.enabled) logger.trace_debug("NONCE_REPORT");
                                ccS.reportNonce();
                            } else if (ownInclusionSecurityTimerCheck != null
                                    && ownInclusionSecurityTimerCheck.passed()) {
                                if (logger.enabled) logger.trace_debug("NONCE_GET DROPPING KEY!");
                                readOrGenerateNetworkKey(true); //force creation of new network key!
                            } else {
                                if (logger.enabled) logger.trace_debug("WONT NONCE_REPORT + SecStatus: %d, source SecStatus: %d", secureInclusionStatus, getDeviceImplById(dv.getNodeID()).secureInclusionStatus);
                            }
                        } catch (IOException e) {
                            if (logger.enabled) logger.trace_debug(e, "Unable to send NONCE in response of getNonce message");
                        }
                        if (logger.enabled) logger.trace_debug("NONCE_GET end case");
                        break;
                    case 4:
                        if (logger.enabled) logger.trace_debug("Security Scheme Get received");
                        secureInclusionLastCommand = 4;
                        hasSchemeGetBeenReceived = true;
                        // A scheme request is answered while the timer is running or while the
                        // status is zero or negative. Status 0 means the inclusion already
                        // succeeded, and a repeated request is only warned about.
                        if (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed() ||
                                (getSecureInclusionStatus() <= 0)) {
                            if (getSecureInclusionStatus()!=0) {
                                // Entering status 3 starts a fresh 10 second window in which the
                                // rest of the exchange must arrive.
                                setSecureInclusionStatus(3);
                                try {
                                    if (logger.enabled) logger.trace_debug("Will Report Scheme...");
                                    secureInclusionLastCommand = 5;
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10_000);
                                    ccS.reportScheme();
                                    if (logger.enabled) logger.trace_debug("Scheme Report Done.");
                                } catch (IOException e) {
                                    if (logger.enabled) logger.trace_debug(e, "Unable to send security Scheme in response of getScheme message");
                                    // If the scheme report cannot be sent, the inclusion fails at
                                    // once instead of waiting for the timer.
                                    setSecureInclusionStatus(-7);
                                }
                            } else {
                                logger.trace_warning("SCHEME_GET received after already successful secure inclusion");
                                return true;
                            }
                        } else {
                            if (logger.enabled) logger.trace_debug("SCHEME_GET timer has passed ownInclusionSecurityTimerCheck = %s, secureInclusionStatus = %d", ownInclusionSecurityTimerCheck, secureInclusionStatus);
                            setSecureInclusionStatus(-6);
                        }
                        return true;
                    case 129:
                    case 193:
                        if (logger.enabled) logger.trace_debug("Security Encap Msg received");
                        // One-element holder that decrypt fills with the inner message; it may
                        // stay null when nothing could be decrypted.
                        ZWaveMessage[] resp = new ZWaveMessage[1];
                        try {
                            // First try without the full-security flag. True means the inner frame
                            // only announces further reports, so during inclusion it counts as an
                            // unexpected message (-4).
                            if (ccS.decrypt(msg, resp, false)) {
                                if (logger.enabled) logger.trace_debug("decrypted reports to follow message");
                                if (getSecureInclusionStatus() == 3) {
                                    secureInclusionLastCommand = resp[0].getCmdId();
                                    setSecureInclusionStatus(-4);
                                }
                                break;
                            } else {
                                if (resp[0] == null) {
                                    break;
                                }
                                if (resp[0].getCmdClass() == 152) {
                                    if (resp[0].getCmdId() == 2) {
                                        if (logger.enabled) logger.trace_debug("decrypted CC_SUPPORTED_GET");
                                        // Answers the supported-classes request with the secure
                                        // part of whichever node info is active right now.
                                        // Clearing the timer ends the inclusion window.
                                        ccS.reportSupportedCommmandClasses(appNIFCurrent.secureClasses, appNIFCurrent.secureControlled);
                                        ownInclusionSecurityTimerCheck = null;
                                        forceNetworkUpdate = true;
                                        ownSecureInclusionSupportedGetInvoked = true;
                                        break;
                                    } else if (resp[0].getCmdId() == 8) {
                                        if (logger.enabled) logger.trace_debug("decrypted SCHEME_INHERIT");
                                        secureInclusionLastCommand = 8;
                                        if (ownInclusionSecurityTimerCheck != null) {
                                            if (ownInclusionSecurityTimerCheck.passed()) {
                                                if (logger.enabled) logger.trace_debug(" SCHEME_INHERIT timer check failed");
                                                if (getSecureInclusionStatus() == 3) {
                                                    setSecureInclusionStatus(-6);
                                                }
                                                break;
                                            } else {
                                                // A scheme inherit with bit 0 set in its first
                                                // parameter is refused, and the network key is
                                                // replaced so that half-set state is not kept.
                                                if ((resp[0].getParameters()[0] & 0x01) != 0) {
                                                    if (logger.enabled) logger.trace_debug("Invalid SCHEME_INHERIT %d:", resp[0].getParameters()[0] & 0xFF);
                                                    setSecureInclusionStatus(-9);
                                                    readOrGenerateNetworkKey(true);// set a new NetworkKey
                                                    break;
                                                }
                                                try {
                                                    // The secured node info is set before the scheme
                                                    // report is sent. If sending fails, the non-secured
                                                    // info is restored and the error goes to the outer
                                                    // handler.
                                                    _setApplicationNodeInfo(appNIFSecured);
                                                    ccS.reportSchemeSecure();
                                                    if (logger.enabled) logger.trace_debug("Setting ownInclusionSecurityTimerCheck to NULL");
                                                    ownInclusionSecurityTimerCheck = null;
                                                    // Status 0 marks the secure inclusion as successful;
                                                    // later scheme requests are then refused at line
                                                    // 123.
                                                    setSecureInclusionStatus(0);
                                                    if (logger.enabled) logger.trace_debug("Setting secureInclusionStatus = CCSecurity.SECURE_INCLUSION_SUCCESSFUL");
                                                } catch (IOException e) {
                                                    _setApplicationNodeInfo(appNIFNonSecured);
                                                    throw e;
                                                }
                                            }
                                        } else {
                                            if (logger.enabled) logger.trace_debug("Ignored SCHEME_INHERIT: Not In Secure Inclusion");
                                        }
                                        break;
                                    } else if (resp[0].getCmdId() == 7) {
                                        // A network key verify from a node that is in its own
                                        // secure inclusion (status 3, last command 6) is accepted,
                                        // and the pending wait for a response is cancelled.
                                        logger.trace_warning("Received Network Key Verify outside of the expected sequence!");
                                        ZWaveDevice source = resp[0].getSource();
                                        if (source != null) {
                                            ZWaveDev dev = devices[source.getNodeID()];
                                            if (dev != null) {
                                                if (dev.secureInclusionStatus == 3 &&
                                                        dev.secureInclusionLastCommand == 6) {
                                                    logger.trace_warning("Device is currently in secure inclusion so we will accept it.");
                                                    dev.secureInclusionLastCommand = 7;
                                                    serial.cancelCurrentWaitForResponse();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    if (logger.enabled) logger.trace_debug("decrypted UNKNOWN MESSAGE");
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = resp[0].getCmdId();
                                        setSecureInclusionStatus(-4);
                                    }
                                    // Any other command class is dispatched as a plain incoming
                                    // message. During inclusion it is still recorded as
                                    // unexpected.
                                    return handleApplicationCommandHandler(resp[0]);
                                }
                            }
                        } catch (IOException e) {
                            // The first decrypt failed. A network key set may only decrypt with
                            // the full-security flag, so decryption is retried with it.
                            try {
                                //see if full security message does make sense
                                if (!ccS.decrypt(msg, resp, true)) {
                                    if (resp[0].getCmdClass() == 152 && resp[0].getCmdId() == 6) {
                                        if (logger.enabled) logger.trace_debug("Security Key Set received");
                                        secureInclusionLastCommand = 6;
                                        if (ownInclusionSecurityTimerCheck != null) {
                                            if (ownInclusionSecurityTimerCheck.passed()) {
                                                if (logger.enabled) logger.trace_debug("NETWORK_KEY_SET timer check failed");
                                                if (getSecureInclusionStatus() == 3) {
                                                    setSecureInclusionStatus(-6);
                                                }
                                                break;
                                            } else {
                                                //update the timer check
                                                ownInclusionSecurityTimerCheck = new TimeCheck(10_000);

                                                byte[] key = resp[0].getParameters();
                                                // reject an all-zero key
                                                if (key != null) {
                                                    // Scans the key from the end. Any non-zero byte sets
                                                    // i to -2, so i ends at -1 only when every byte is
                                                    // zero, and such a key is treated as missing.
                                                    int i = key.length;
                                                    while (i-- > 0) {
                                                        if (key[i] != 0) {
                                                            i = -2;
                                                            break;
                                                        }
                                                    }
                                                    if (i == -1) {
                                                        logger.trace_warning("All zeroes NETWORK_KEY_SET not allowed!");
                                                        key = null;
                                                    }
                                                }
                                                // The key must be exactly 16 bytes; a missing,
                                                // all-zero or wrongly sized key ends the inclusion
                                                // with -3.
                                                if (key == null || key.length != 16) {
                                                    if (getSecureInclusionStatus() == 3) {
                                                        setSecureInclusionStatus(-3);
                                                    }
                                                    break;
                                                } else {
                                                    //lets set the network key and send verification!
                                                    networkKey = key;
                                                    DataSource.setNetworkKey(key);
                                                    ccS.reportNetworkKeyVerify();
                                                    secureInclusionLastCommand = 7;
                                                    if (getSecureInclusionStatus() == 3) {
                                                        // After the verify the status leaves 3 with -6.
                                                        // Incoming frames are still accepted because the
                                                        // last command is 7 (see line 68).
                                                        setSecureInclusionStatus(-6);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (logger.enabled) logger.trace_debug("Ignored NETWORK_KEY_SET: Not In Secure Inclusion");
                                        }
                                        break;
                                    } else {
                                        if (logger.enabled) logger.trace_debug("decrypted UNKNOWN message");
                                        if (getSecureInclusionStatus() == 3) {
                                            secureInclusionLastCommand = resp[0].getCmdId();
                                            setSecureInclusionStatus(-4);
                                        }
                                        break;
                                    }
                                } else {
                                    if (logger.enabled) logger.trace_debug("decrypted reports to follow message");
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = resp[0].getCmdId();
                                        setSecureInclusionStatus(-4);
                                    }
                                    return handleApplicationCommandHandler(resp[0]);
                                }
                            } catch (IOException ioe) {
                                // Both decrypt attempts failed; an inclusion in progress is marked
                                // as failed.
                                if (logger.enabled) logger.trace_debug(ioe, "Unable to decrypt security message");
                                if (getSecureInclusionStatus() == 3) {
                                    secureInclusionLastCommand = 0;
                                    setSecureInclusionStatus(-4);
                                }
                                break;
                            }
                        }
                }
            } else {
                // A node without security info (class 152) cannot take part in secure inclusion,
                // so an ongoing inclusion fails with -2.
                if (logger.enabled) logger.trace_debug("Received secure message from device that does not support security");
                if (getSecureInclusionStatus() == 3) {
                    secureInclusionLastCommand = 0;
                    setSecureInclusionStatus(-2);
                }
            }
        } else {
            if (logger.enabled) logger.trace_debug("Received secure message from unknown device");
            if (getSecureInclusionStatus() == 3) {
                secureInclusionLastCommand = 0;
                setSecureInclusionStatus(-2);
            }
        }
        return true;
    }

    /**
     * Unwraps a CRC16-encapsulated frame and dispatches the inner message. Returns false only for
     * a frame from a node that is not in the device table.
     */
    private boolean handleIncommingCRC16EncapMessage(ZWaveMessage msg) {
        ZWaveDevice dev = msg.getSource();
        if (dev == null || devices[dev.getNodeID()] == null) {
            if (logger.enabled) logger.trace_debug("Received CRC16 message from unknown device: %s", dev);
            return false;
        }

        CRC16EncapInfo crc16Info = (CRC16EncapInfo) dev.getZWaveCommandClass(86, 0);
        if (crc16Info == null) {
            // If the node lacks CRC16 info, a temporary CRC16 handler bound to this controller's
            // own node is built so the frame can still be decapsulated.
            logger.trace_warning("The node with ID: " + dev.getNodeID() + " does not support CRC16Encap! working around...");
            crc16Info = new CRC16EncapInfo(this, getDeviceImplById(myNodeId), 0, false);
        }
        msg = crc16Info.decapsulate(msg);
        if (logger.enabled) logger.trace_debug("Decapsulated crc16 message");
        return handleApplicationCommandHandler(msg);
    }

    private boolean handleApplicationCommandHandlerBridge(ZWaveDataFrame frame) {
        // The frame is built in a mode that depends on learn mode state 6.
        ZWaveMessage msg = frame.createMessage(learnModeState==6);
        if (msg != null) {
            if (msgStatistics != null) {
                msgStatistics.messageReceived(msg);
            }
            if (logger.enabled) logger.trace_debug("Command class is: %d", msg.getCmdClass());
            // wake up notifications are passed to the device
            if (msg != null && msg.getCmdClass() == 132 &&
                    msg.getCmdId() == 7) {
                ZWaveDevice dv = msg.getSource();
                if (dv != null) {
                    ZWaveDev dev = getDeviceImplById(dv.getNodeID());
                    dev.wakeEventReceived();
                }
            }
        }
        // Always returns false, whether or not a message was built.
        return false;
    }
}
