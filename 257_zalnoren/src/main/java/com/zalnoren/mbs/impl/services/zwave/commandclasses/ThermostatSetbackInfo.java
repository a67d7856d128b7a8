package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetback;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class gives an API for working with the Thermostat Setback command class.
 */
@CommandClass(0x47)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Setback")
@PlaceHolder(false)
@LogSource
public class ThermostatSetbackInfo extends TZWaveCommandClass implements
        ClassInfoProvider, CCThermostatSetback {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ThermostatSetbackInfo.class);

    public ThermostatSetbackInfo(ZWaveCtrl zwCtrl, ZWaveDev zwDev, int ep,
        boolean ep0) {
        super(zwCtrl, zwDev.zwdev, ep, ep0);
    }

    /**
     * Stores this class's data in the object output stream parameter.
     * 
     * @param output
     *            the output stream for storing data
     * @throws IOException
     *             if the store is fail
     */
    public void store(OutputStream output) throws IOException {
    }

    /**
     * Restore this class's data from the object input stream parameter.
     * 
     * @param input
     *            the input stream for reading
     * @throws IOException
     *             if the restore is fail
     */
    public void restore(InputStream input) throws IOException {
    }

    /**
     * Performs initial filling of the cache for this device.
     * 
     * @return true if cache is filled.
     */
    public boolean fillCache() throws IOException {
        // Nothing is cached for this class, so this always returns false.
        return false;
    }

    /**
     * Appends class dynamic information to the StringBuffer string buffer.
     * 
     * @param sb
     *            the StringBuffer containing the class dynamic information
     * @return the provided StringBuffer
     */
    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }

    public int getCommandClass() {
        return 71;
    }

    /**
     * Resets the number of the current FAIL counters, calling the
     * fireNodeStatusChanged method.
     */
    public void resetFailCounter() {
        super.fic.resetCounters();
    }

    /**
     * Only the low 2 bits of type are sent; state is sent unchanged. Command 1 sends with no reply
     * expected.
     */
    public void setSetback(byte type, byte state)
            throws IOException {
        byte[] data = new byte[2];
        data[0] = (byte) (0x03 & type);
        data[1] = state;
        sendMayBeMultiChannel(71, 1,
                data, null);
    }

    public byte[] getSetback() throws IOException{
        ZWaveMessage[] rpl = new ZWaveMessage[1];

        // Get is command 2 with no parameters, and the reply must be command 3. Anything else is
        // passed to the handler, whose exception is thrown.
        sendMayBeMultiChannel(71, 2, null, rpl);
        if (checkExpectedReport(71,
                3, rpl[0])) {
            byte[] param = rpl[0].getParameters();
            // The mask is applied to the report's own parameter array, which is then returned. The
            // caller sees only the 2 type bits in byte 0, and the other bytes stay as received.
            param[0] &= 0x03;
            return param;
        }
        throw handleUnexpectedMessageAndException(rpl[0]);
    }
}
