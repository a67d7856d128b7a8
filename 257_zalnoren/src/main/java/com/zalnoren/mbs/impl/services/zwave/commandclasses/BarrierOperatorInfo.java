/*
 * Implements the barrier operator command class for one device instance: it gets and sets the
 * barrier state, gets and sets the state of a signaling subsystem, and queries which signaling
 * subsystem types the device supports. The supported-types bitmask is the only cached state; it
 * stays null until fillCache or restore fills it, and store writes a version int, a presence flag,
 * a length and the raw bytes. toString decodes the cached bitmask into type numbers through
 * parseSupportedTypes. Each getter sends a request, checks the reply's command id and decodes its
 * parameter bytes as unsigned.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBarrierOperator;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCBarrierOperator.COMMAND_CLASS_BARRIER_OPERATOR)
@MinVersion(1)
@MaxVersion(2147483647)
@HumanReadableName("Barrier Operator")
@PlaceHolder(false)
@LogSource
public class BarrierOperatorInfo extends TZWaveCommandClass 
                                    implements CCBarrierOperator, ClassInfoProvider {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(BarrierOperatorInfo.class);
    
    private final static int VERSION = 1;
    
    /**
     * Raw bitmask bytes exactly as returned in the supported report; null means not yet known.
     */
    private byte[] supportedSignalingTypes;
    
    public BarrierOperatorInfo(ZWaveCtrl ctrl, ZWaveDev dev, 
                                    int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
    }

    /**
     * Returns a copy, so callers cannot change the cache; the result is null when nothing is
     * cached.
     */
    public byte[] getCachedSupportedSignalingSubsystemTypes() {
        byte[] result = null;
        if (this.supportedSignalingTypes != null) {
            result = new byte[this.supportedSignalingTypes.length];
            System.arraycopy(this.supportedSignalingTypes, 0, 
                    result, 0, this.supportedSignalingTypes.length);
        }
        return result;
    }
    
    @Override
    public void store(OutputStream os) throws IOException {
        PDataStream.writeInt(VERSION, os);
        boolean has = this.supportedSignalingTypes != null;
        PDataStream.writeBoolean(has, os);
        if (has) {
            // A length prefix before the bytes lets restore size its array; restore reads the same
            // order.
            PDataStream.writeInt(this.supportedSignalingTypes.length, os);
            for (int i = 0; i < this.supportedSignalingTypes.length; i++) {
                PDataStream.writeByte(this.supportedSignalingTypes[i], os);
            }
        }
    }

    @Override
    public void restore(InputStream is) throws IOException {
        if (PDataStream.readInt(is) == VERSION) {
            if (PDataStream.readBoolean(is)) {
                // The array size comes straight from the stream.
                int len = PDataStream.readInt(is);
                this.supportedSignalingTypes = new byte[len];
                for (int i = 0; i < this.supportedSignalingTypes.length; i++) {
                    this.supportedSignalingTypes[i] = PDataStream.readByte(is);
                }
            }
        } else {
            throw new IOException("Unsupported data version.");
        }
    }

    @Override
    public boolean fillCache() throws IOException {
        // A non-null array counts as cached; if the query throws, the field stays null and a later
        // call retries.
        boolean result = this.supportedSignalingTypes == null;
        if (result) {
            this.supportedSignalingTypes = this.getSupportedSignalingSubsystemTypes();
        }
        return result;
    }
    
    @Override
    public StringBuffer toString(StringBuffer sb) {
        // The instance number is shown only when it is above 0.
        sb.append("\tBarrier Operator").append(this.instance > 0 ? "(" + this.instance + ")" : "").append(":");
        
        sb.append("\r\n\t\tSupported Signaling Subsystem Types:\t");
        sb.append(this.supportedSignalingTypes != null ? 
                Util.toHexString(parseSupportedTypes(this.supportedSignalingTypes)) : 
                "Not Available.");
        
        sb.append("\r\n");
        return sb;
    }

    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_BARRIER_OPERATOR;
    }

    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }

    @Override
    public int getState() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // barrier operator get
        sendMayBeMultiChannel(COMMAND_CLASS_BARRIER_OPERATOR, 
                            2,
                            null, resp);
        // barrier operator report
        if (checkExpectedReport(COMMAND_CLASS_BARRIER_OPERATOR, 
                                3, resp[0])) {
            byte[] params = resp[0].getParameters();
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug_new("state= %d", params[0] & 0xFF);
            }
            // Unsigned first parameter, range 0 to 255.
            return params[0] & 0xFF;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }

    @Override
    public void setState(int state) throws IOException {
        // barrier operator set
        sendMayBeMultiChannel(COMMAND_CLASS_BARRIER_OPERATOR,
                              1,
                              new byte[] { (byte) state }, null);
    }

    @Override
    public byte[] getSupportedSignalingSubsystemTypes() throws IOException {
        if (logger.isTraceDebugEnabled()) {
            logger.trace_debug_new("");
        }
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // signaling supported get
        sendMayBeMultiChannel(COMMAND_CLASS_BARRIER_OPERATOR, 
                            4,
                            null, resp);
        
        // signaling supported report
        if (checkExpectedReport(COMMAND_CLASS_BARRIER_OPERATOR, 
                                5, resp[0])) {
            byte[] params = resp[0].getParameters();
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug_new("bitmask, params[0]= %d", params[0] & 0xFF);
            }
            // Returns the whole parameter array as the bitmask, and fillCache stores that same
            // array.
            return params;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }

    @Override
    public void setSignalingSubsystemState(int type, int state)
              throws IOException {
        // Type and state are each cut to their low byte.
        byte[] data = {(byte)type, (byte)state};
        // signaling set
        sendMayBeMultiChannel(COMMAND_CLASS_BARRIER_OPERATOR,
                              6,
                              data, null);
    }

    @Override
    public int getSignalingSubsystemState(int type) throws IOException {
        if (logger.isTraceDebugEnabled()) {
            logger.trace_debug_new("SignalingSubsystem Type: %d", type);
        }
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // signaling get
        sendMayBeMultiChannel(COMMAND_CLASS_BARRIER_OPERATOR, 
                            7,
                            new byte[] {(byte)type}, resp);
        
        // signaling report
        if (checkExpectedReport(COMMAND_CLASS_BARRIER_OPERATOR, 
                                8, resp[0])) {
            byte[] params = resp[0].getParameters();
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug("received SignalingSubsystem Report, expectedType: %d reportType: %d reportState: ", 
                        type, params[0], params[1]);
            }
            
            // The report must name the type that was asked for; otherwise an IOException is logged
            // and thrown rather than returning another subsystem's state.
            if (params[0] == type) {
                return params[1] & 0xFF;
            }
            
            IOException unexpectedSignalingSubsystemTypeException = 
                    new IOException(getNodeInfo() + "Unexpected signaling subsystem type received."); 
            logger.trace_error_new(unexpectedSignalingSubsystemTypeException, "");
            throw unexpectedSignalingSubsystemTypeException;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
 
    /**
     * Bit j of byte i stands for type i*8+j+1; for example {0x05} sets bits 0 and 2 and gives {1,
     * 3}, and a second byte of 0x01 would add 9.
     */
    public int[] parseSupportedTypes(byte[] bitMask) {
        // Sized for every bit being set, then trimmed to the count actually found.
        int[] tmp = new int[bitMask.length * 8];
        int indx = 0;
        for (int i = 0; i < bitMask.length; i++) {
            for (int j = 0; j < 8; j++) {
                if ((bitMask[i] & (1 << j)) != 0) {
                    tmp[indx++] = i * 8 + j + 1;
                }
            }
        }
        int[] res = new int[indx];
        System.arraycopy(tmp, 0, res, 0, indx);
        return res;
    }
}
