/*
 * Handles incoming commands of command class 115. They let a remote node lower the controller's RF
 * transmit power for a number of seconds, read the current level and the time left, and start or
 * query a test that sends a counted run of test frames to another node. handleMessage dispatches
 * on the command id. SET hands this object to Activator.threads so that run() restores normal
 * power after the period. TEST_NODE_SET runs testNodeSet on a separate thread, whose test fields
 * are later read by TEST_NODE_GET replies.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.Activator;
import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Map;

@LogSource
public class PowerLevel extends ApplicationCommandHandler implements Runnable{

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(PowerLevel.class);

    /**
     * Valid levels are 0 through 9; SET and TEST_NODE_SET both reject values outside this range.
     */
    public static final int POWERLEVEL_NORMALPOWER = 0;
    public static final int POWERLEVEL_MINUS1DBM = 1;
    public static final int POWERLEVEL_MINUS2DBM = 2;
    public static final int POWERLEVEL_MINUS3DBM = 3;
    public static final int POWERLEVEL_MINUS4DBM = 4;
    public static final int POWERLEVEL_MINUS5DBM = 5;
    public static final int POWERLEVEL_MINUS6DBM = 6;
    public static final int POWERLEVEL_MINUS7DBM = 7;
    public static final int POWERLEVEL_MINUS8DBM = 8;
    public static final int POWERLEVEL_MINUS9DBM = 9;


    /**
     * Tick at which the lowered power should end, or 0 at normal power; GET subtracts the current
     * tick from it to report the seconds left.
     */
    private long backToNormalTimeStamp = 0;
    private final ZWaveCtrl ctrl;
    /**
     * Frames still unsent in the current test; it starts at testFrameCount and drops by one per
     * successful send, so the difference is the count reported by TEST_NODE_GET.
     */
    private int testAckToReceive = -1;
    /**
     * 2 while a test is running, then 1 if at least one frame was sent, else 0.
     */
    private int testStatus = 0;
    private int testNodeId = 0;
    private int testFrameCount = 0;

    /**
     * Pause in milliseconds between test frames, read from a listener property with default 50;
     * the frame cap defaults to -1, meaning no cap.
     */
    private final int TEST_NODE_SET_MSG_INTERVAL;
    private final int TEST_NODE_SET_MAX_MSGS;

    public PowerLevel(ZWaveCtrl ctrl, Map config){
        this.ctrl = ctrl;
        TEST_NODE_SET_MSG_INTERVAL = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.powerlevel.testNodeSetInterval", 50);
        TEST_NODE_SET_MAX_MSGS = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.powerlevel.testNodeSetMaxMsgs", -1);
    }

    @Override
    public ApplicationCommandHandlerResult handleMessage(final ZWaveMessage msg,
            final boolean secure) {
        int cmdId = msg.getCmdId();
        final byte[] params = msg.getParameters();
       
        int powerLevel = -1;
        ApplicationCommandHandlerResult vresult = BASIC_NO_RESPONSE; 

        switch (cmdId) {

            case 1: // SET
                if (logger.enabled) logger.trace_debug_new("PowerLevel.java",114,3, "CCPowerLevel.SET");
                vresult = ApplicationCommandHandler.BASIC_NO_RESPONSE;
                // Two bytes are needed: the level and the duration in seconds.
                if (params == null || params.length < 2) {
                    logger.trace_warning_new("PowerLevel.java",118,3,  "Invalid parameters, skip setting of powerLevel");
                    break;
                }
                powerLevel = params[0] & 0xff;
                // Seconds become milliseconds, e.g. a byte of 30 gives 30000.
                long timeout = (params[1] & 0xFF) * 1000L; // seconds !!
                if (powerLevel >= POWERLEVEL_NORMALPOWER && powerLevel <= POWERLEVEL_MINUS9DBM) {
                    try {
                        ctrl.serialAPI.zwaveRfPowerLevelSet(powerLevel);
                        // Only a lowered level sets a deadline and schedules the restore; choosing
                        // normal power clears the deadline.
                        if(powerLevel != POWERLEVEL_NORMALPOWER){
                            backToNormalTimeStamp = Time.getTick() + timeout ;
                            Activator.threads.execute(this, "PowerLevel back to normal", timeout);
                        } else {
                            backToNormalTimeStamp = 0;
                        }
                    }
                    catch (IOException e) {
                        logger.trace_warning_new("PowerLevel.java",132,3, e , "Exception trying to set power level...");
                    }
                } else {
                    logger.trace_warning_new("PowerLevel.java",135,3,  "Invalid value, skip setting of powerLevel: %d", powerLevel);
                }

                break;

            case 2: // GET
                if (logger.enabled) logger.trace_debug_new("PowerLevel.java",90,3, "CCPowerLevel.GET");

                try {
                    powerLevel = ctrl.serialAPI.zwaveRfPowerLevelGet();
                    
                    if (powerLevel != POWERLEVEL_NORMALPOWER) {
                        // Remaining milliseconds, clamped at zero and then truncated to whole
                        // seconds; e.g. a deadline 12500 ms away reports 12.
                        timeout = (backToNormalTimeStamp - Time.getTick());
                    } else {
                        timeout = 0;
                    }
                    if(timeout < 0) {
                        timeout = 0;
                    }
                    timeout /= 1000L; //seconds !!
                    // The reply is command 3 of the same class, carrying the level and seconds
                    // left, sent to the source with the request's security, CRC16 and channel
                    // settings.
                    vresult = new ApplicationCommandHandlerResult(2);
                    vresult.result.add(ZWaveMessage.createSinglecastMessage(msg.getSource(), 115,
                            3, 5, new byte[] { (byte) powerLevel, (byte) timeout }, secure, msg.isCRC16(), msg.getSourceChannel()));
                }
                catch (IOException e) {
                    logger.trace_warning_new("PowerLevel.java",110,3,  "Exception trying to set power level...", e);
                }
                break;

            case 4: // TEST_NODE_SET
                // The test pauses between frames, so it runs on its own thread and the handler
                // returns with no reply.
                Activator.threads.execute(new Runnable() {
                    public void run() {
                        testNodeSet(params);
                    }   
                }, "TEST_NODE_SET");             
                break;

            case 5: // TEST_NODE_GET
                // Frames sent so far; e.g. 100 requested with 40 unsent gives 60, packed
                // big-endian into the last two reply bytes.
                int acks = testFrameCount - testAckToReceive;
                vresult = new ApplicationCommandHandlerResult(2);
                vresult.result.add(ZWaveMessage.createSinglecastMessage(msg.getSource(), 115,
                        6, 5, new byte[] { (byte) testNodeId, (byte) testStatus,
                        (byte) ((acks >> 8) & 0xFF), (byte) ((acks) & 0xFF)}, secure, msg.isCRC16(), msg.getSourceChannel()));
                break;

            default:
                logger.trace_warning_new("PowerLevel.java",168,3,  "Unknown command");

                    break;
        }
        return vresult;
    }

    private void testNodeSet(final byte[] params) {
        // Expects the target node id, the power level and a two-byte big-endian frame count.
        if (params == null || params.length < 4) {
            logger.trace_warning_new("PowerLevel.java",178,5,  "Invalid parameters, skip TEST_NODE_SET");
            return;
        }
        final int powerLevel = params[1] & 0xFF;
        if (powerLevel < POWERLEVEL_NORMALPOWER || powerLevel > POWERLEVEL_MINUS9DBM) {
            logger.trace_warning_new("PowerLevel.java",182,5,  "Invalid value, skip TEST_NODE_SET with powerLevel: %d", powerLevel);
            return;
        }
        testNodeId = params[0] & 0xFF;
        // E.g. bytes 0x01 0x2C give 300 frames; with a configured cap of 100, only 100 are sent.
        testFrameCount = ((params[2] & 0xFF) << 8) | (params[3] & 0xFF);
        if (TEST_NODE_SET_MAX_MSGS != -1 && testFrameCount > TEST_NODE_SET_MAX_MSGS) {
            testFrameCount = TEST_NODE_SET_MAX_MSGS;
        }
        testAckToReceive = testFrameCount;
        try {
            // A failure here is only logged, and the test still runs at whatever level is current.
            ctrl.serialAPI.zwaveRfPowerLevelSet(powerLevel);
        }catch (Exception e){
            logger.trace_warning_new("PowerLevel.java",188,5,  e , "Exception trying to set power level...");
        }
        testStatus = 2;
        Runnable r = new Runnable() {
            public void run() {
                try {
                    ctrl.serialAPI.zwaveSendTestFrame(testNodeId, powerLevel);                    
                    // Reached only when the send did not throw, so failed sends stay counted as
                    // unsent.
                    testAckToReceive -= 1;
                } catch (IOException e) {
                    logger.trace_warning_new("PowerLevel.java",199,5, e, "Exception trying to test node set power level...");
                }
            }
        };
        int i = testFrameCount;
        while (i-- > 0) {
            // send messages one after another => do not violate the sequential execution principle
            ctrl.exclusiveExec(r);
            try {
                // An interrupt is logged and only cuts this pause short; the loop goes on with the
                // next frame.
                Thread.sleep(TEST_NODE_SET_MSG_INTERVAL);
            } catch (InterruptedException e) {
                logger.trace_warning_new("PowerLevel.java",211,5,  e, "Exception trying to test node set power level...");
            }
        }
        // The power level returns to normal after the status is set, whatever the outcome.
        testStatus = testAckToReceive != testFrameCount ? 1 : 0;
        try {
            ctrl.serialAPI.zwaveRfPowerLevelSet(POWERLEVEL_NORMALPOWER);
        } catch(IOException e){
            logger.trace_warning_new("PowerLevel.java",221,5, e, "Exception trying to set power level...");
        }

    }

    public int getCommandClassId() {
        return 115;
    }

    public boolean allowInsecure() {
        return true;
    }

    public void updateConfig(Map config) throws Exception {

    }

    /**
     * SET schedules this for the end of the requested period; it sets normal power without
     * checking or clearing backToNormalTimeStamp.
     */
    public void run() {
        // This is the timer to get back to normal power level

        try {
            ctrl.serialAPI.zwaveRfPowerLevelSet(POWERLEVEL_NORMALPOWER);
        }
        catch (IOException e) {
            logger.trace_warning_new("PowerLevel.java",249,4, e, "Exception trying to set POWERLEVEL_NORMALPOWER after timeout");
        }

    }

}
