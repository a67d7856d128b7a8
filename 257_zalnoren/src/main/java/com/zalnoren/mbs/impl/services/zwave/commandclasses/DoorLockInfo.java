/*
 * Drives the door lock command class for one device instance. Each call sends a set or get through
 * sendMayBeMultiChannel; a get passes a one-slot array for the reply, accepts it only if
 * checkExpectedReport matches the expected report, and otherwise throws what
 * handleUnexpectedMessageAndException returns. The cached configuration is filled only when
 * restore reads version 1 data, and it is read back by getCachedConfiguration and toString.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLock;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CC for lock.
 */
@CommandClass(CCDoorLock.COMMAND_CLASS_DOOR_LOCK)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Door Lock")
@PlaceHolder(false)
@LogSource
public class DoorLockInfo extends TZWaveCommandClass
    implements CCDoorLock, ClassInfoProvider{
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DoorLockInfo.class);
    
    /**
     * Version that store writes; on restore it is accepted with nothing after it.
     */
    private static final int DATA_VERSION = 2;
    //Store the old data version as we need it in order to have backward compatibility with the
    // pre-cached devices
    private static final int DATA_VERSION_1 = 1;
    
    /**
     * Stays null unless restore reads version 1 data with its flag set; getConfiguration returns a
     * fresh report and does not update this field.
     */
    private ConfigurationReport configReport;
    
    public DoorLockInfo(ZWaveCtrl mng, ZWaveDev dev,
        int instance, boolean isSecure){
        super(mng, dev.zwdev, instance, isSecure);
    }
    
    /**
     * Returns a new ConfigurationReport built from the cached one, so the caller gets its own
     * object, or null when nothing is cached.
     */
    public ConfigurationReport getCachedConfiguration() {
        return this.configReport == null ? null
            : new ConfigurationReport(this.configReport);
    }
    
    @Override
    public boolean fillCache() throws IOException {
        return false;
    }
    
    /**
     * Only the version number is written, not the configuration, so a later restore sees version 2
     * and reads no further bytes.
     */
    @Override
    public void store(OutputStream ostr) throws IOException {
        // store the data version
        PDataStream.writeInt(DATA_VERSION, ostr);
    }
    
    @Override
    public void restore(InputStream ins) throws IOException {
        int dv = PDataStream.readInt(ins);
        
        // Version 1 layout is a boolean flag and, if it is true, five ints in this exact order;
        // reading them in a different order would mix up the fields.
        if(dv == DATA_VERSION_1){
            boolean haveConfigReport = PDataStream.readBoolean(ins);
            if(haveConfigReport){
                this.configReport = new ConfigurationReport();
                
                this.configReport.operationType = PDataStream.readInt(ins);
                this.configReport.outsideDoorHandlesState = PDataStream.readInt(ins);
                this.configReport.insideDoorHandlesState = PDataStream.readInt(ins);
                this.configReport.lockTimeoutMinutes = PDataStream.readInt(ins);
                this.configReport.lockTimeoutSeconds = PDataStream.readInt(ins);
            }
        }else if(dv != DATA_VERSION){
            throw new IOException("Unsupported data version.");
        }
    }
    
    @Override
    public StringBuffer toString(StringBuffer sb) {
        if(this.configReport != null){
            // Prints a tab, a header with this instance number, a line break and two tabs, then
            // the report's own text.
            sb.append("\t").append("Door Lock Configuration(").append(this.instance)
                    .append("):\r\n\t\t");
            sb.append(this.configReport.toString());
        }
        
        return sb;
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_DOOR_LOCK;
    }
    
    @Override
    public void resetFailCounter() {
        this.fic.resetCounters();
    }
    
    /**
     * Sends the DOOR_LOCK_OPERATION_SET command to the Z-Wave device.
     * @param mode the door lock mode.
     * @throws IOException if operation failed.
     */
    public void setState(int mode) throws IOException{
        // Only the low 8 bits of mode are sent, for example 0x1FF goes out as 0xFF.
        byte data = (byte)mode;
        
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK,
            OPERATION_SET, new byte[]{data}, null);
    }
    
    /**
     * Sends the DOOR_LOCK_OPERATION_GET command to the Z-Wave device.
     * @throws IOException if operation failed.
     */
    public StateReport getState() throws IOException{
        ZWaveMessage[] resp = new ZWaveMessage[1];
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK,
            OPERATION_GET, null, resp);
        
        if(checkExpectedReport(COMMAND_CLASS_DOOR_LOCK,
            OPERATION_REPORT, resp[0])){
            byte[] params = resp[0].getParameters();
            // params[0] is concatenated as a signed Java byte, so a mode of 0xFF is logged as -1.
            if (logger.enabled) logger.trace_debug_new("DoorLockInfo.java", 169, 5, "DoorLockMode= " + params[0], new Object[0]);
            StateReport report = new StateReport(params);
            return report;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
    
    /**
     * Sends the DOOR_LOCK_CONFIGURATION_SET command to the Z-Wave device.
     * @throws IOException if operation failed.
     */
    public void setConfiguration(int operationType,
        int outsideHandleState, int insideHandleState, int timeoutMinutes,
        int timeoutSeconds) throws IOException{
        // Payload is four bytes: operation type, packed handle states, timeout minutes, timeout
        // seconds.
        byte[] data = new byte[4];
        data[0] = (byte)operationType;
        // Both handle states share one byte, outside in the high nibble and inside in the low one;
        // outside 0x3 and inside 0x5 give 0x35, and an outside value of 0x13 is masked down to
        // 0x3.
        data[1] = (byte)(((outsideHandleState & 0x0F) << 4) & 0xF0);
        data[1] |= (byte)(insideHandleState & 0x0F);
        // Each timeout is cut to one byte, so 300 minutes would be sent as 44.
        data[2] = (byte)timeoutMinutes;
        data[3] = (byte)timeoutSeconds;
        
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK,
            CONFIGURATION_SET, data, null);
    }
    
    /**
     * Sends the DOOR_LOCK_CONFIGURATION_GET command to the Z-Wave device.
     * @throws IOException if operation failed.
     */
    public ConfigurationReport getConfiguration() throws IOException{
        ZWaveMessage[] resp = new ZWaveMessage[1];
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK,
            CONFIGURATION_GET, null, resp);
        
        if(checkExpectedReport(COMMAND_CLASS_DOOR_LOCK,
            CONFIGURATION_REPORT, resp[0])){
            byte[] params = resp[0].getParameters();
            // The parsed report is returned to the caller only; call getCachedConfiguration
            // elsewhere and it still reflects restored data.
            ConfigurationReport report = new ConfigurationReport(params);
            return report;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
    
}
