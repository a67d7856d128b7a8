package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCDoorLockLogging;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * The Door Lock Logging Command Class is used to handle logging (storage) of more than one device-specific
 * keycode for use with a door lock.
 */
@CommandClass(CCDoorLockLogging.COMMAND_CLASS_DOOR_LOCK_LOGGING)
@MinVersion(1) @MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Door Lock Logging")
@PlaceHolder(false)
@LogSource
public class DoorLockLoggingInfo extends TZWaveCommandClass implements CCDoorLockLogging, ClassInfoProvider {
  
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DoorLockLoggingInfo.class);
    
    /**
     * The logging class only reads from the device; it keeps no cache and stores nothing.
     */
    public DoorLockLoggingInfo(ZWaveCtrl mng, ZWaveDev dev, int instance, boolean isSecure){
        super(mng, dev.zwdev, instance, isSecure);
    }
    
    public boolean fillCache() {
        return false;
    }

    public void restore(InputStream ins) throws IOException {}
    
    public void store(OutputStream ostr) throws IOException {}
    
    @Override
    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_DOOR_LOCK_LOGGING;
    }
    
    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }
    
    /*
     * Request the amount of user code records supported for storage.
     * This is a blocking operation.
     * @return number of code records supported
     * @throws IOException if the operation fails.
     */
    public int getSupportedRecordsNumber() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK_LOGGING,
            RECORDS_SUPPORTED_GET, null, resp);
        if(checkExpectedReport(COMMAND_CLASS_DOOR_LOCK_LOGGING,
            RECORDS_SUPPORTED_REPORT, resp[0])){
            byte[] params = resp[0].getParameters();
            if (logger.enabled) logger.trace_debug_new("DoorLockLoggingInfo.java", 96, 4, "recordsNumber= %d",
                new Object[] {Byte.valueOf(params[0])}
            );
            // Masked so counts of 128 to 255 stay positive.
            return (((int)params[0])&0xFF);
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
  
    /**
     * Request the data for a specific code record number.
     * @param recordNumber the number of the record.
     * @throws IOException if the operation fails.
     */
    public LoggingRecord getLoggingRecord(int recordNumber) throws IOException {
        // Record number is cut to one byte.
        byte[] data = new byte[] {(byte) recordNumber};
        ZWaveMessage[] resp = new ZWaveMessage[1];
        sendMayBeMultiChannel(COMMAND_CLASS_DOOR_LOCK_LOGGING, 
            RECORD_GET, data, resp);
        if (checkExpectedReport(COMMAND_CLASS_DOOR_LOCK_LOGGING,
            RECORD_REPORT, resp[0])) {
            byte[] params = resp[0].getParameters();
            // Parsing of the record bytes is left to LoggingRecord.
            LoggingRecord logRecord = new LoggingRecord(params);
            if (logger.enabled) logger.trace_debug_new("DoorLockLoggingInfo.java", 118, 3, "logRecord= %s",
                new Object[] {logRecord}
            );
            return logRecord;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
};
