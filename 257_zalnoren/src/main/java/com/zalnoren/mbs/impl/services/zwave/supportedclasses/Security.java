/*
 * Handles incoming Security command class messages for a Z-Wave controller and runs the
 * controller's side of secure inclusion as a state machine kept on the shared ZWaveCtrl.
 * handleMessage dispatches by command id: scheme gets and nonce gets are answered directly, and
 * encapsulated messages are decrypted first with the normal key and, if that throws, through the
 * inclusion path (decrypt with true). Progress lives in ctrl.secureInclusionStatus (3 while in
 * progress, 0 on success, negative codes on failure), ctrl.secureInclusionLastCommand and
 * ctrl.ownInclusionSecurityTimerCheck, a 10-second deadline renewed at each accepted step. Outside
 * inclusion, decrypted messages of other command classes go back to the caller inside the result.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.DataSource;
import com.zalnoren.mbs.impl.services.zwave.TimeCheck;
import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@LogSource
public class Security extends ApplicationCommandHandler {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Security.class);

    /**
     * Attached to results that carry a decrypted inner message. encapsulateAndSend does nothing,
     * and setNext only logs an error, passing a new Exception so the log records the calling
     * stack.
     */
    private class SecurityDeencapsulator implements MessageEncapsulator {

        public void encapsulateAndSend(List messages) throws IOException {
        }

        public void setNext(MessageEncapsulator next) {
            logger.trace_error_new("Security.java",50,11,  "Security messages cannot be encapsulated", new Exception());
        }
        
    }
        
    /**
     * Reported through getVersion.
     */
    static final int SUPPORTED_CLASS_VERSION = 1;

    /**
     * Shared controller whose inclusion fields every handler method reads and writes.
     */
    private final ZWaveCtrl ctrl;

    public Security(ZWaveCtrl ctrl, Map config) {
        this.ctrl = ctrl;
    }
    
    private static Security instance;

    /**
     * Caches the first handler built; ctrl and config passed on later calls have no effect once
     * instance is set.
     */
    public static ApplicationCommandHandler getInstance(ZWaveCtrl ctrl, Map config) {
        if (instance == null) {
            instance = new Security(ctrl, config);
        }
        return instance;
    }

    public int getCommandClassId() {
        return 152;
    }

    public int getVersion() {
        return SUPPORTED_CLASS_VERSION;
    }

    /**
     * handleMessage never reads its secure flag, so plain and encapsulated messages of this class
     * reach the same dispatch.
     */
    public boolean allowInsecure() {
        return true;
    }
    
    @Override
    public void updateConfig(Map config) throws Exception {
    }

    public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
        ZWaveDevice dv = msg.getSource();
        // Stays BASIC_NO_RESPONSE unless the nonce handler or a decrypted foreign-class message
        // replaces it.
        ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
        if (logger.enabled) logger.trace_debug_new("Security.java",103,5, "CmdID: %d Dev: %s", msg.getCmdId(), dv);
        if(dv != null) {
            // Uses instance 0 of the device's SecurityInfo. A device without it takes the branch
            // that fails an in-progress inclusion with -2.
            SecurityInfo ccS = (SecurityInfo)dv.getZWaveCommandClass(SecurityInfo.COMMAND_CLASS_SECURITY, 0);
            if (logger.enabled) logger.trace_debug_new("Security.java",108,5, "SecurityInfo: %s", ccS);
            if(ccS != null) {
                int cmdId = msg.getCmdId();
                switch (cmdId) {
                case 0x04:{//SCHEME_GET
                    // Status is set to 3 before the timer is checked, so an expired or missing
                    // deadline turns the same message into a -6 failure.
                    ctrl.secureInclusionLastCommand = 4;
                    ctrl.setSecureInclusionStatus(3);
                    if (logger.enabled) logger.trace_debug_new("Security.java",205,5, "Security Scheme Get received");
                    // A null timer means no inclusion deadline was armed on ctrl. It fails the
                    // same way as an expired one.
                    if(ctrl.ownInclusionSecurityTimerCheck == null || ctrl.ownInclusionSecurityTimerCheck.passed()){
                        logger.trace_warning_new("Security.java",222,5, "SCHEME_GET timer has passed");
                        ctrl.setSecureInclusionStatus(-6);
                        break;
                    }
                    // We support only SCHEME 0
                    byte[] parameters= msg.getParameters();
                    // Only bit 0 of the first parameter byte is tested. For example, 0x00
                    // continues and 0x01 gives -5. The array is assumed to hold at least one byte.
                    if((parameters[0] & 0x01) != 0){
                        logger.trace_warning_new("Security.java",218,5, "SCHEME_GET Including controller doesn't support  SCHEME_0");
                        ctrl.setSecureInclusionStatus(-5);
                        break;
                    }
                    try {
                        // The step and a fresh 10-second deadline are recorded before
                        // reportScheme, so the nonce get that follows finds a live timer.
                        ctrl.secureInclusionLastCommand = 5;
                        ctrl.ownInclusionSecurityTimerCheck = new TimeCheck(10000L);
                        ccS.reportScheme();
                    } catch (IOException e) {
                        logger.trace_warning_new("Security.java",213,5, e, "unable to send security Scheme in response of getScheme message");
                        ctrl.setSecureInclusionStatus(-7);
                        // Clearing the timer makes any later nonce get during this inclusion fail
                        // as a timeout.
                        ctrl.ownInclusionSecurityTimerCheck = null;
                    }
                    break;}
                case 0x40:{//NONCE_GET


                    result = handleNONCE_GET(ccS);

                    break;
                }
                // Both ids take the same decrypt path.
                case 0xC1:
                case 0x81:{//MESSAGE_ENCAP
                    if (logger.enabled) logger.trace_debug_new("Security.java",117,5, "Security Encap Msg received");
                    // One-element out parameter that decrypt fills with the inner message.
                    ZWaveMessage[] resp = new ZWaveMessage[1];

                    try{
                        // An IOException here, such as a failure with the normal key, is the only
                        // way into the second attempt below.
                        result = tryToDecryptMessageWithNormalKey(msg, result, ccS, resp);
                    }catch(IOException e){
                        try {
                          // The second attempt runs only while inclusion is in progress. Otherwise
                          // the message is dropped and BASIC_NO_RESPONSE is returned.
                          if(ctrl.getSecureInclusionStatus() == 3){
                            // A false return means resp[0] holds a complete inner message. A true
                            // return is handled as the reports-to-follow case and fails inclusion
                            // with -4.
                            if(!ccS.decrypt(msg, resp, true)){
                              // Security command 6 is the one processed as the network key set.
                              // Any other inner message during inclusion fails with -2.
                              if(resp[0].getCmdClass() == SecurityInfo.COMMAND_CLASS_SECURITY && resp[0].getCmdId() == 6){
                                if (logger.enabled) logger.trace_debug_new("Security.java",133,5, "Security Key Set received");
                                ctrl.secureInclusionLastCommand = 6;
                                if(ctrl.ownInclusionSecurityTimerCheck != null){
                                  if(!ctrl.ownInclusionSecurityTimerCheck.passed()){
                                    // The deadline is renewed before the key is checked, so the
                                    // nonce exchange for the following SCHEME_INHERIT still has 10
                                    // seconds.
                                    ctrl.ownInclusionSecurityTimerCheck = new TimeCheck(10000L);
                                    byte[] key = resp[0].getParameters();
                                    // The key must be exactly 16 bytes. A null or other-length key
                                    // fails with -3.
                                    if(key == null || key.length != 16){
                                      if(ctrl.getSecureInclusionStatus() == 3){
                                        ctrl.setSecureInclusionStatus(-3);
                                      }
                                    } else {
                                      // The key is stored on ctrl and in DataSource before the
                                      // verify report is sent, so the reply is produced with the
                                      // new key available.
                                      ctrl.networkKey = key;
                                      DataSource.setNetworkKey(ctrl.networkKey);
                                      ccS.reportNetworkKeyVerify();
                                      ctrl.secureInclusionLastCommand = 7;
                                      // The status stays 3, so handleNONCE_GET still answers the
                                      // nonce request for the SCHEME_INHERIT that follows.
                                    }
                                  } else {
                                    if (logger.enabled) logger.trace_debug_new("Security.java",137,5, "NETWORK_KEY_SET timer check failed");
                                    if(ctrl.getSecureInclusionStatus() == 3){
                                      ctrl.setSecureInclusionStatus(-6);
                                    }
                                  }
                                } else {
                                  if (logger.enabled) logger.trace_debug_new("Security.java",163,5, "decrypted UNKNOWN message");
                                  if(ctrl.getSecureInclusionStatus() == 3){
                                    ctrl.secureInclusionLastCommand = resp[0].getCmdId();
                                    ctrl.setSecureInclusionStatus(-4);
                                  }
                                }
                              } else {
                                logger.trace_warning_new("Security.java",170,5, "Received NETWORK_KEY_SET possibly outside of secure network inclusion phase.");
                                if(ctrl.getSecureInclusionStatus() == 3){
                                  ctrl.setSecureInclusionStatus(-2);
                                }
                              }
                            } else {
                              if (logger.enabled) logger.trace_debug_new("Security.java",176,5, "decrypted reports to follow message");
                              if(ctrl.getSecureInclusionStatus() == 3){
                                if(resp[0] != null){
                                  ctrl.secureInclusionLastCommand = resp[0].getCmdId();
                                } else {
                                  ctrl.secureInclusionLastCommand = 0;
                                }
                                ctrl.setSecureInclusionStatus(-4);
                              }
                            }
                          }
                        } catch (IOException ioe) {
                        if (logger.enabled) logger.trace_debug_new("Security.java",190,5,  ioe,"unable to decrypt security message");
                        // Any failure of the second decrypt during inclusion ends it with -4, and
                        // the last command is reset to 0.
                        if(ctrl.getSecureInclusionStatus() == 3){
                          ctrl.secureInclusionLastCommand = 0;
                          ctrl.setSecureInclusionStatus(-4);
                        }
                      }
                    }
                    break;
                  }
                }
            }else{
                logger.trace_warning_new("Security.java",229,5, "received secure message from device with id: %d that does not support security",dv.getNodeID());
                if(ctrl.getSecureInclusionStatus() == 3){
                  ctrl.secureInclusionLastCommand = 0;
                  ctrl.setSecureInclusionStatus(-2);
                }
            }
        } else {
            // With no source device there is nothing to decrypt with. An inclusion in progress
            // fails with -2.
            logger.trace_warning_new("Security.java",236,5, "received secure message from unknown device");
            if(ctrl.getSecureInclusionStatus() == 3){
              ctrl.secureInclusionLastCommand = 0;
              ctrl.setSecureInclusionStatus(-2);
            }
        }
        
        return result;
    }

    /**
     * Handles a message decrypted with the normal key. The passed result is returned unchanged
     * except when a foreign-class message arrives outside inclusion.
     */
    private ApplicationCommandHandlerResult tryToDecryptMessageWithNormalKey(ZWaveMessage msg, ApplicationCommandHandlerResult result, SecurityInfo ccS, ZWaveMessage[] resp) throws IOException {
        if(!ccS.decrypt(msg, resp, false)){
            if(resp[0].getCmdClass() == SecurityInfo.COMMAND_CLASS_SECURITY){
                // Command 2 is answered with the supported classes report. Clearing the timer and
                // setting forceNetworkUpdate end the timed part of inclusion.
                if(resp[0].getCmdId() == 2){
                    if (logger.enabled) logger.trace_debug_new("Security.java",257,7, "decrypted CC_SUPPORTED_GET");
                    ccS.reportSupportedCommmandClasses(null, null);
                    ctrl.ownInclusionSecurityTimerCheck = null;
                    ctrl.forceNetworkUpdate = true;
                } else if(resp[0].getCmdId() == 8){
                    if (logger.enabled) logger.trace_debug_new("Security.java",263,7, "decrypted SCHEME_INHERIT");
                    ctrl.secureInclusionLastCommand = 8;
                    if(ctrl.ownInclusionSecurityTimerCheck != null){
                        // Same deadline rule as the other steps: a passed timer gives -6, but only
                        // while status is still 3.
                        if(!ctrl.ownInclusionSecurityTimerCheck.passed()){
                            // We support only SCHEME 0
                            byte[] parameters= resp[0].getParameters();
                            // Same bit-0 rule as SCHEME_GET. For example, parameters[0] = 0x01
                            // gives -9, while 0x00 sends the secure scheme report and marks
                            // inclusion successful with status 0.
                            if((parameters[0] & 0x01) != 0){
                                logger.trace_warning_new("Security.java",268,7, "Invalid SCHEME_INHERIT %d", (parameters[0] & 0xff));
                                ctrl.setSecureInclusionStatus(-9);
                            } else {
                                ccS.reportSchemeSecure();
                                ctrl.setSecureInclusionStatus(0);
                            }
                        } else {
                            logger.trace_warning_new("Security.java",275,7, "SCHEME_INHERIT timer check failed");
                            if(ctrl.getSecureInclusionStatus() == 3){
                                ctrl.setSecureInclusionStatus(-6);
                            }
                        }
                    } else {
                        // With no timer, the message is ignored and status is not changed.
                        logger.trace_warning_new("Security.java",281,7,  "Ignoring Security.SCHEME_INHERIT message outside of secure inclusion process.");
                    }
                }
            } else {
                if (logger.enabled) logger.trace_debug_new("Security.java",285,7, "decrypted UNKNOWN MESSAGE");
                // During inclusion, a non-security inner message is a protocol error. It records
                // its id and sets -4.
                if(ctrl.getSecureInclusionStatus() == 3){
                    ctrl.secureInclusionLastCommand = resp[0].getCmdId();
                    ctrl.setSecureInclusionStatus(-4);
                } else {
                    // Outside inclusion, the inner message is returned with result code 3 and a
                    // SecurityDeencapsulator so the caller can process it. Any resp[0] command
                    // that is not 2 or 8 in the security class falls through with the result
                    // unchanged.
                    result = new ApplicationCommandHandlerResult(3,new SecurityDeencapsulator());
                    result.result.add(resp[0]);
                }
            }
        } else {
            if (logger.enabled) logger.trace_debug_new("Security.java",296,7, "decrypted reports to follow message");
            // A true return from decrypt ends an in-progress inclusion with -4. When no inner
            // message was produced, the last command is recorded as 0.
            if(ctrl.getSecureInclusionStatus() == 3){
                if(resp[0] != null){
                    ctrl.secureInclusionLastCommand = resp[0].getCmdId();
                } else {
                    ctrl.secureInclusionLastCommand = 0;
                }
                ctrl.setSecureInclusionStatus(-4);
            }
        }
        return result;
    }

    /**
     * Sends the nonce itself through reportNonce and always returns BASIC_NO_RESPONSE. Whether it
     * answers depends only on the inclusion status and the timer.
     */
    private ApplicationCommandHandlerResult handleNONCE_GET(SecurityInfo ccS) {
        ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;

            if(ctrl.getSecureInclusionStatus() == 3){
                // During inclusion, a nonce is sent only while the deadline is live. The timer is
                // renewed only after a successful send, so a failed send does not extend it.
                if(ctrl.ownInclusionSecurityTimerCheck != null && !ctrl.ownInclusionSecurityTimerCheck.passed()){
                    try {
                        ccS.reportNonce();
                        ctrl.ownInclusionSecurityTimerCheck = new TimeCheck(10000L);
                    } catch (IOException e) {
                        logger.trace_warning_new("Security.java",322,6,  "Secure inclusion failed due to I/O error while sending nonce");
                        ctrl.secureInclusionLastCommand = 0;
                        ctrl.setSecureInclusionStatus(-2);
                    }
                } else {
                    logger.trace_warning_new("Security.java",327,6, "Secure inclusion failed due to timeout");
                    ctrl.secureInclusionLastCommand = 0;
                    ctrl.setSecureInclusionStatus(-6);
                }
            } else if(ctrl.getSecureInclusionStatus() == 0 || ctrl.getSecureInclusionStatus() == 2){
                // accept nonce get from the inclusion controller if node already got SECURE status
                try {
                    ccS.reportNonce();
                } catch (IOException e) {
                    if (logger.enabled) logger.trace_debug_new("Security.java",339,6,  e, "Unable to send NONCE_GET response");
                }
            }   
        return result;
    }

}
