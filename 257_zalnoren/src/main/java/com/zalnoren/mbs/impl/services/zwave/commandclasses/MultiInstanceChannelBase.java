/*
 * Provides the shared version 1 mechanics for multi-instance command classes: asking how many
 * instances a device has of a command class, and wrapping a command in a frame addressed to one
 * instance. Command class 96 is used with command 4 for the query, 5 for its report and 6 for
 * encapsulated frames. encapsulateAndSendV1 sends the frame and checks that the reply comes back
 * from the addressed instance. It then unwraps each reply into a plain received message in the
 * caller's array. When a listener is given, it sends and listens instead. Subclasses pick the
 * protocol version through the abstract methods.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public abstract class MultiInstanceChannelBase extends TZWaveCommandClass {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiInstanceChannelBase.class);
    
    /**
     * Number of send attempts in encapsulateAndSendV1; at 1 the loop sends once, and a mismatch is
     * followed by a 100 ms pause but no resend.
     */
    protected static final int MAX_COUNT_ATTEMPTS = 1;

    
    protected MultiInstanceChannelBase(ZWaveCtrl ctrl, ZWaveDevice dev, int instance, boolean aIsSecure) {
        super(ctrl, dev, instance, aIsSecure);
    }
    
    public abstract int getClassInstances(int commandClass) throws IOException;
    
    public abstract int getCachedClassInstances(int commandClass);
    
    public abstract void encapsulateAndSend(int instance, int commandClass, int command, byte[] params, ZWaveMessage[] resp) throws IOException ;
    
    public abstract void encapsulateSendAndListen(int instance, int commandClass, int command, byte[] params, ResponseToFollowListener r2fListener) throws IOException;
    
    public int getClassInstancesV1(int commandClass) throws IOException{
        ZWaveMessage []resp = new ZWaveMessage[1];
        // Sends command 4 with the class id as the only parameter and expects a command 5 report
        // in resp[0].
        send(96, 4, new byte[]{(byte)commandClass}, resp);
        if (checkExpectedReport(96, 5, resp[0])) {
            byte[] params = resp[0].getParameters();
            // The count is the second report byte masked to 0..255; for parameters {0x25, 0x03}
            // the result is 3. Any other reply is turned into an exception and thrown.
            return params[1] & 0x0FF;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }
    
    public int getEncapCmdSourceInstance(ZWaveMessage resp) throws IOException {
            // Only a command 6 frame yields a source instance, taken from its first parameter
            // byte; any other frame gives -1.
            if (checkExpectedReport(96, 6, resp)) {
                byte[] params = resp.getParameters();
                return params[0];
            }
        return -1;
    }
    
    public  void encapsulateAndSendV1(int instance, int commandClass, int command, byte[] params, ZWaveMessage[] resp) throws IOException {
        this.encapsulateAndSendV1(instance, commandClass, command, params, resp, null);
    }

    public void encapsulateSendAndListenV1(int instance, int commandClass, int command, byte[] params, ResponseToFollowListener r2fListener) throws IOException {
        // The one-slot array only satisfies the signature; with a listener present, the full
        // method goes through sendAndListen and never fills it.
        this.encapsulateAndSendV1(instance, commandClass, command, params, new ZWaveMessage[1], r2fListener);
    }
    
    // Frame layout: instance, command class, command, then the parameters.
    public byte[] encapsulate(int instance, int commandClass, int command, byte[] params) throws IOException {
        // A null params array yields just the three header bytes, and each int is cut to its low
        // byte. For instance 2, class 0x25, command 1 and params {0xFF}, the frame is {2, 0x25, 1,
        // 0xFF}.
        int len = 0;
        byte [] data;
        if (params != null) {
            len = params.length;
            data = new byte[len + 3];
            System.arraycopy(params, 0, data, 3, params.length);
        } else {
            data = new byte[3];
        }
        data[0] = (byte) instance;
        data[1] = (byte) commandClass;
        data[2] = (byte) command;
        return data;
    }
    
    protected void encapsulateAndSendV1(int instance, int commandClass, int command, byte[] params, ZWaveMessage[] resp, ResponseToFollowListener r2fListener) throws IOException {
        if (logger.enabled) {logger.trace_debug_new("MultiInstanceChannelBase.java", 149, 3, "instance= %d, responseLength= %d", new Object[]{instance, (resp == null ? 0 : resp.length)});}
        byte[] data = encapsulate(instance, commandClass, command, params);
        // Raw replies go to a separate array so that resp only receives unwrapped messages. A null
        // or empty resp leaves res null, so the frame is sent with no replies collected, and no
        // attempt is ever accepted.
        ZWaveMessage[] res = null;
        if (resp != null && resp.length > 0) {
            res = new ZWaveMessage[resp.length];
        }
        if (r2fListener == null) {
            for (int i = 0; i < MAX_COUNT_ATTEMPTS; i++) {
                send(96, 6, data, res);
                if (logger.enabled) {logger.trace_debug_new("MultiInstanceChannelBase.java", 173, 3, "attempt= %d, instance= %d", new Object[]{i, instance});}
                // An attempt is accepted only when the first reply came from the same instance
                // that was addressed.
                if ((res != null) && (instance == getEncapCmdSourceInstance(res[0]))) {
                    if (logger.enabled) {logger.trace_debug_new("MultiInstanceChannelBase.java", 175, 3, "attempt= %d, OK instance == resInstance ", new Object[]{i});}
                    for (int y = 0; y < res.length; y++) {
                        if (res[y] != null) {
                            byte[] rdata = res[y].getParameters();
                            if (rdata != null) {
                                // Strips the three header bytes and rebuilds the message from the
                                // inner class and command, masked to 0..255, tagged with the
                                // instance and this channel's security flag.
                                byte[] rparams = new byte[rdata.length - 3];
                                System.arraycopy(rdata, 3, rparams, 0, rparams.length);
                                resp[y] = ZWaveMessage.createReceivedMessage(res[y].getSource(), (rdata[1] & 0xFF), (rdata[2] & 0xFF), rparams, res[y].getRXMask(), isSecure(), instance, false);
                            } else {
                                // A slot with no parameters, or a null slot, aborts with an
                                // IOException after being passed to handleUnexpectedMessage; slots
                                // filled before it stay filled in resp.
                                handleUnexpectedMessage(res[y]);     
                                throw new IOException(getNodeInfo() + "No encapsulated data received");
                            }
                        } else {
                            handleUnexpectedMessage(res[y]);    
                            throw new IOException(getNodeInfo() + "Received null frame!");
                        }
                    }
                    break; // exit the loop
                }
                // Reached when the reply is missing or from another instance: the first reply is
                // reported as unexpected, then the thread pauses 100 ms and any exception during
                // the pause is ignored. If every attempt fails, the method returns normally with
                // resp untouched, so callers must check its slots for null.
                try {
                    if(res != null)
                        handleUnexpectedMessage(res[0]);
                    if (logger.enabled) {logger.trace_debug_new("MultiInstanceChannelBase.java", 211, 3, "attempt= %d, Go to sleep for 100ms.", new Object[]{i});}
                    Thread.sleep(100);
                } catch(Exception e) {
                }
            }
        } else {
            sendAndListen(96, 6, data, r2fListener);
        }
    }
}
