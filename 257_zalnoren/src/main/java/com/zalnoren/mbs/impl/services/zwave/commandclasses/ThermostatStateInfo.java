package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatOperatingState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class gives an API for working with the Thermostat Operating State command class.
 */
@CommandClass(CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Operating State")
@PlaceHolder(false)
@LogSource
public class ThermostatStateInfo extends TZWaveCommandClass implements
        ClassInfoProvider, CCThermostatOperatingState {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ThermostatStateInfo.class);

    public ThermostatStateInfo(ZWaveCtrl zwCtrl, ZWaveDev zwDev, int ep,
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
        return COMMAND_CLASS_THERMOSTAT_OPERATING_STATE;
    }

    /**
     * Resets the number of the current FAIL counters, calling the
     * fireNodeStatusChanged method.
     */
    public void resetFailCounter() {
        super.fic.resetCounters();
    }

    /**
     * Gets the state of the thermostat (RO)
     * @throws java.io.IOException
     * @return state, the lower 4 bits of the first report parameter
     */
    public int getState() throws IOException{
        ZWaveMessage[] rpl = new ZWaveMessage[1];        
        // Get is command 2 with no parameters; only a command 3 report is accepted.
        sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_OPERATING_STATE, 2, null, rpl);
        
        // A missing or different reply is handed to handleUnexpectedMessageAndException, and its
        // result is thrown.
        if (checkExpectedReport(COMMAND_CLASS_THERMOSTAT_OPERATING_STATE, 3, rpl[0]) )
        {
            byte[] params=rpl[0].getParameters();
            if(logger.enabled)logger.trace_debug_new("ThermostatStateInfo.java", 96, 3, "params[0]= %d", new Object[]{Byte.valueOf(params[0])});
            // Only the first parameter byte is used; any further bytes in the report are ignored.
            return parseState(params[0]);
        }else
        {
            throw handleUnexpectedMessageAndException(rpl[0]);
        }
             
    }

    public int parseState(byte state) {
        // Keeps the low 4 bits, so the result is always 0 to 15 and never negative. For example,
        // 0x21 gives 1 and 0xFF gives 15.
        state = (byte) (0x0F & state);
        return state;
    }
}
