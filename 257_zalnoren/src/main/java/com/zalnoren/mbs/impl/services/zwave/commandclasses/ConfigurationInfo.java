package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  CC for configuration of the device
 */
@CommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION)
@MinVersion(1) @MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Configuration")
@PlaceHolder(false)
@LogSource
public class ConfigurationInfo extends TZWaveCommandClass implements CCConfiguration, ClassInfoProvider{
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ConfigurationInfo.class);
    
    /**
     * Byte widths of one configuration value; the only lengths setVar and setVars accept.
     */
    public final static int VAR_LEN_1 = 1;
    public final static int VAR_LEN_2 = 2;
    public final static int VAR_LEN_4 = 4;
    

    public ConfigurationInfo(ZWaveCtrl mng, ZWaveDev dev, int instance, boolean isSecure){
        super(mng, dev.zwdev, instance, isSecure);
    }
    
    public boolean fillCache() {
        return false;
    }
    
    public void restore(InputStream ins) throws IOException {
    }
    public void store(OutputStream ostr) throws IOException {
    }
    
    @Override
    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_CONFIGURATION;
    }
    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }
    
    
    /**
     *  Set one byte ids
     */
    protected void setVar(int varId, int len, long value, boolean setDefault) throws IOException{
        // Any other length is rejected before a byte is sent.
        if(len!=VAR_LEN_1&&len!=VAR_LEN_2&&len!=VAR_LEN_4)
            throw new IOException(getNodeInfo()+"Var len MUST be one 1, 2 or 4!");
        byte[] data = new byte[len + 2];
        
        // Frame layout is id, size byte, then len value bytes, so data holds len+2 bytes; varId
        // above 255 keeps only its low byte.
        data[0] = (byte)(0xFF & varId);        
        data[1] = (byte)(0xFF & len);
        if(setDefault){
            // The 0x80 flag in the size byte asks for the default, so the value bytes stay zero
            // and value is ignored.
            data[1] |= 0x80;
        }else{
            fillValue(data, 2, len, value);
        }
        
        sendMayBeMultiChannel(COMMAND_CLASS_CONFIGURATION, SET, data, null);
    }
    /**
     *  Sets a one byte value
     */
    public void setVar(int varId, byte value) throws IOException{
        // Masking keeps a negative byte from sign-extending, e.g. -1 becomes 0xFF rather than
        // 0xFFFFFFFF.
        setVar(varId, VAR_LEN_1, (0xFF & (int)value));
    }
    
    /**
     *  Don't pass here one byte or 4 byte values: use the byte or int overload
     */
    public void setVar(int varId, short value) throws IOException{
        // Same masking for shorts, e.g. -2 becomes 0xFFFE.
        setVar(varId, VAR_LEN_2, (0xFFFF & (int)value));
    }
    
    /**
     *  Don't pass here one byte or 2 byte values: use the byte or short overload
     */
    public void setVar(int varId, int value) throws IOException{
        setVar(varId, VAR_LEN_4, value);
    }
    
    /**
     *  Set one var. If the value is 1 byte, 2 byte or int otherwise, please use the overloaded variants
     * @param varId
     * @param len
     * @param value
     * @throws IOException
     */
    public void setVar(int varId, int len, long value) throws IOException {
        setVar(varId, len, value, false);
    }
    
    /**
     * Resets one var to its default value
     */
    public void resetToDefault(int varId, int len) throws IOException{
        // The value passed is ignored because setDefault is true; len still has to be 1, 2 or 4.
        setVar(varId, len, 0, true);
    }
    
    /**
     * Get the value of one var
     * @param varId
     * @return
     * @throws IOException
     */
    public ConfigReport getVar(int varId) throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        byte[] data = new byte[1];
        // Only the low byte of varId goes into the request.
        data[0]=(byte)varId;
        sendMayBeMultiChannel(COMMAND_CLASS_CONFIGURATION, GET, data, resp);
        
        if(checkExpectedReport(COMMAND_CLASS_CONFIGURATION, REPORT, resp[0])){
            byte[] f = resp[0].getParameters();
            ConfigReport r = new ConfigReport();
            // Size byte taken as sent, so a set default flag (0x80) would make it negative; this
            // parser does not strip that bit.
            r.len = f[1];
            r.value = getValue(f, 2, r.len);
            r.varId = varId;
            
            return r;
        }
        
        throw handleUnexpectedMessageAndException(resp[0]);
    }
    
    public byte getVarByte(int varId) throws IOException{
        // The narrowing getters truncate whatever width the device reported, e.g. a 2-byte 0x1234
        // read as byte gives 0x34.
        return (byte)(0xFF&getVar(varId).value);
    }
    
    public short getVarShort(int varId) throws IOException{
        return (short)(0xFFFF&getVar(varId).value);
    }
    
    public int getVarInt(int varId) throws IOException{
        return (int)(0xFFFFFFFFL&getVar(varId).value);
    }
    
    /**
     * Get a sequential list of var values
     * @param varIdFrom
     * @param numParameters
     * @return
     * @throws IOException
     */
    public ConfigReport[] getVars(int varIdFrom, int numParameters) throws IOException{
        R2FListener r2fListener = new R2FListener();
        
        // Bulk get sends a 16-bit start id, high byte first, e.g. 300 becomes 0x01 0x2C;
        // numParameters keeps only its low byte.
        sendMayBeMultiChannelAndListen(COMMAND_CLASS_CONFIGURATION, BULK_GET_V2, 
                        new byte[]{(byte)((0xFF00&varIdFrom)>>>8), (byte)(0xFF&varIdFrom), (byte)numParameters}, r2fListener);
        
        // Result is null if no report arrived before the listener stopped.
        return r2fListener.configReports;
    }

    /**
     * Parse a config report and return the data as an array
     * @return null if no response was received
     * @throws IOException
     */
    protected ConfigReport[] handleReport(ZWaveMessage resp, int [] outReportsToFollow) throws IOException{
        if (resp == null) {
            // A missing response waits one second and returns null, so the caller sees no reports
            // instead of an exception.
            try{Thread.sleep(1000);}catch(Exception e){}
            return null;
        }
        if(checkExpectedReport(COMMAND_CLASS_CONFIGURATION, BULK_REPORT_V2, resp)){
            byte[] f = resp.getParameters();
            int offset=0;
            int pos=0;
            // Bulk report layout: 16-bit offset, count, reports to follow, size byte with default
            // flag 0x80 and width in the low 3 bits, then the values.
            offset|=((f[pos++])&0xFF)<<8;
            offset|=(f[pos++])&0xFF;
            int parNum = ((int)f[pos++])&0xFF;
            
            if(outReportsToFollow!=null&&outReportsToFollow.length>0)
                outReportsToFollow[0]= (int)f[pos++]&0xFF;
            else
                pos++;
            
            // Read before pos++ because the default flag and the width share this byte.
            boolean factoryDefault = (f[pos]&0x80)!=0;
            
            int size = f[pos++]&0x07;
            ConfigReport[] r = new ConfigReport[parNum];
            
            for(int i=0; i<r.length; ++i){
                r[i] = new ConfigReport();
                r[i].len = size;
                r[i].value = getValue(f, pos, size);
                // Ids count up from offset, e.g. offset 10 with 3 values gives ids 10, 11, 12,
                // each size bytes apart.
                r[i].varId = offset+i;
                pos+=size;
                r[i].factoryDefaultValue = factoryDefault?Boolean.TRUE:Boolean.FALSE;
            }
            
            return r;
        }
        throw handleUnexpectedMessageAndException(resp);
    }
    
    
    /**
     * Set the values to sequential var ids. If handShake is true, this method blocks and returns an array of
     * config reports
     * @param varIdFrom from where the vars are counted sequentially
     * @param len 1, 2 or 4 byte len
     * @param values an array of set values
     * @param setDefault
     * @param handShake wait for CONFIGURATION_BULK_REPORTS after the bulk set
     * @throws IOException
     */
    public ConfigReport[] setVars(int varIdFrom, int len, int[] values, boolean setDefault, boolean handShake) throws IOException{
        if(len!=VAR_LEN_1&&len!=VAR_LEN_2&&len!=VAR_LEN_4)
            throw new IOException(getNodeInfo()+"Var len MUST be one 1, 2 or 4!");
        // Four header bytes plus len bytes per value, e.g. three 2-byte values give 10 bytes.
        byte[] data = new byte[values.length*len+4];
        int pos = 0;
        data[pos++] = (byte)((0xFF00&varIdFrom)>>>8);
        data[pos++] = (byte)(0xFF&varIdFrom);
        
        // Count is one byte, so more than 255 values wrap while the payload still holds them all.
        data[pos++] = (byte)(0xFF&values.length);
        data[pos] = (byte)(setDefault?0x80:0);
        // 0x40 asks the device to answer with bulk reports; only then does this method wait for
        // them.
        data[pos] |= (byte)(handShake?0x40:0);
        data[pos++]|=(byte)(len&0x07);
        // Loop ends on the buffer length, which equals values.length*len, so every value is
        // written once.
        for(int i=0; pos<data.length; pos+=len, ++i){
            fillValue(data, pos, len, values[i]);
        }
        
        if(handShake){
            R2FListener r2fListener = new R2FListener();
            sendMayBeMultiChannelAndListen(COMMAND_CLASS_CONFIGURATION, BULK_SET_V2, data, r2fListener);
            
            return r2fListener.configReports;
        }else
            sendMayBeMultiChannel(COMMAND_CLASS_CONFIGURATION,BULK_SET_V2,
                    data, null);

        // Without handshake nothing is awaited and null is returned.
        return null;
    }
    
    /**
     * Sets 4-byte long var values
     * @param varId from where the vars are counted sequentially
     * @param values an array of set values
     * @return
     * @throws IOException
     */
    public ConfigReport[] setVars(int varId, int[] values) throws IOException{
        return setVars(varId, VAR_LEN_4, values, false, true);
    }
    
    /**
     * Sets 2-byte long var values
     * @param varId from where the vars are counted sequentially
     * @param values an array of set values
     * @return !! negative values will be > 0x7FFF
     * @throws IOException
     */
    public ConfigReport[] setVars(int varId, short[] values) throws IOException{
        int[] ivalues = new int[values.length];
        for(int i=0; i<values.length; ++i){
            ivalues[i] = (0xFFFF&(int)values[i]);
        }
        return setVars(varId, VAR_LEN_2, ivalues, false, true);
    }
    
    /**
     * Sets 1-byte long var values
     * @param varId from where the vars are counted sequentially
     * @param values an array of set values
     * @return !! negative values will be > 0x7F
     * @throws IOException
     */
    public ConfigReport[] setVars(int varId, byte[] values) throws IOException{
        int[] ivalues = new int[values.length];
        for(int i=0; i<values.length; ++i){
            ivalues[i] = (0xFF&(int)values[i]);
        }
        return setVars(varId, VAR_LEN_1, ivalues, false, true);
    }
    
    /**
     * Reset sequential var ids to their default values.
     * If handShake - then wait for the return parameters otherwise not
     * @param varIdFrom from where the vars are counted sequentially
     * @param varLen number of vars to reset
     * @param len 1, 2 or 4 byte len
     * @return
     * @throws IOException
     */
    public ConfigReport[] resetToDefault(int varIdFrom, int varLen, int len, boolean handShake) throws IOException{
        // A zero-filled array supplies only the count; the 0x80 flag makes the device ignore the
        // values.
        return setVars(varIdFrom, len, new int[varLen], true, handShake);
    }

    /**
     * Gathers the bulk reports of one request, appending each follow-up report in arrival order.
     */
    private class R2FListener implements ResponseToFollowListener{
        
        ConfigReport[] configReports;
        
        public R2FListener(){
        }
        
        public boolean responseToFollow(ZWaveMessage response) throws IOException {
            // Starts at 0 so a null response, or a report with no more to follow, stops listening.
            int[] repsToFollow_out = new int[]{0};
            if(response!=null){
                
                // Can itself throw on an unexpected message, which ends the collection.
                ConfigReport[] reports = handleReport(response, repsToFollow_out);
                
                if(configReports==null)
                    configReports = reports;
                else{
                    ConfigReport[] allReports = new ConfigReport[configReports.length+reports.length];
                    System.arraycopy(configReports, 0, allReports, 0, configReports.length);
                    System.arraycopy(reports, 0, allReports, configReports.length, reports.length);
                    configReports = allReports;
                }
            }
            
            // True keeps listening while the device says more reports follow.
            return repsToFollow_out[0]>0;
        }
    }
};
