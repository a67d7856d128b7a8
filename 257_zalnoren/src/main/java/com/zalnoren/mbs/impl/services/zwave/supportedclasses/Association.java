/*
 * Implements the Association command class (id 133): it keeps, for non-secure and secure groups, a
 * BitSet per group whose set bits are node ids, and answers set, get, remove and groupings
 * requests from those sets. The inner SupportedAssociationInfo writes and reads the enclosing
 * instance's counts and bit sets, and DataSource stores the result under the controller's house
 * id. The constructor first creates one empty group of each kind and then tries to load the stored
 * record, which replaces those fields. Every change goes through storeData, which writes the
 * record and reads it back into the same fields, and set, get and remove run under one lock.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.DataSource;
import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Map;

@LogSource
public class Association extends ApplicationCommandHandler {
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(Association.class);   
    
    /**
     * Written as the first int of every persisted record; readObject only understands records
     * carrying this value.
     */
    private static final int DATA_VERSION = 1;
    
    /**
     * Reported through getVersion as the supported Association command class version.
     */
    static final int SUPPORTED_CLASS_VERSION = 2;    
    /**
     * Number of node ids per report that handleGet uses when it splits a group's members over
     * several report messages.
     */
    private static final int MAXIMUM_PAILOAD_LEN = 45;
    
    /**
     * Support only one group 
     */
    public int count = 1;
    
    /**
     * Support only one securegroup 
     */
    public int secureCount = 1;
    
    //bit sets indicating which devices are tied to which association groups.
    public BitSet[] nodes = null;
    /**
     * Both arrays are indexed by group id minus one, and bit n of an entry means node n belongs to
     * that group; the persisted record can replace either array.
     */
    public BitSet[] secureNodes = null;
    /**
     * Guards the group bit sets against concurrent set, get and remove requests; the groupings
     * handler reads the counts without it.
     */
    private final Object getSetSync = new Object();
    
    //the name of group 1. Could be arbitrary string that would receive Ui.
    public static final byte[] GROUP_1_NAME_UTF8 = new byte[]{'L', 'i','f','e','l', 'i','n','e'};
    /**
     * Profile value that getGroupProfile returns for group 1.
     */
    public static final int GROUP_1_PROFILE = 1; 
    /**
     * Externalizable view over the enclosing Association's fields: reading overwrites count,
     * nodes, secureCount and secureNodes, and writing serializes them, so one instance serves both
     * directions.
     */
    private class SupportedAssociationInfo implements Externalizable{
        
        
        /**
         * A record with any version other than 1 only logs a warning and leaves every field as it
         * was before the read.
         */
        public void readObject(InputStream is) throws Exception {
            int ver = PDataStream.readInt(is);
            switch (ver) {
                case 1:{
                    readVersion1Data(is);
                }break;
                default: {
                    logger.trace_warning_new("Unsupported data version %d found. This class supports versions up to %d ", ver , DATA_VERSION);
                }break;
            }            
        }
        
        /**
         * Reads fields in exactly the order writeObject writes them: group count, the groups,
         * secure group count, the secure groups. Each array is sized from the stored count, so a
         * stored count of 2 yields a two-entry array.
         */
        private final void readVersion1Data(InputStream is) throws IOException{
            count = PDataStream.readInt(is);
            if(logger.enabled) logger.trace_debug_new("Retored groupings count: %d ", count);
            nodes = new BitSet[count];
            readNodes(is, count, nodes);
            
            secureCount = PDataStream.readInt(is);
            if(logger.enabled) logger.trace_debug_new("Stored secure groupings count: %d ", secureCount);
            secureNodes = new BitSet[secureCount];
            readNodes(is, secureCount, secureNodes);
        }
        
        /**
         * Each group is read as a length int followed by that many bytes; a length of zero gives
         * an empty BitSet instead of leaving the entry null.
         */
        private final void readNodes(InputStream is, int count, BitSet[] aNodes) throws IOException{
         // reading nodes
            if(count > 0){
                for(int i = 0; i < count; i++){
                    int len = PDataStream.readInt(is);
                    if(logger.enabled) logger.trace_debug_new("BitSet contans %d bytes", len );
                    if(len > 0){
                        byte[] data = new byte[len];
                        is.read(data);
                        if(logger.enabled) logger.trace_debug_new("Read array  %s ", Util.toHexString(data));
                        aNodes[i] = Util.byteArrayToBitSet(data, 0, data.length, 0);
                    }else{
                        aNodes[i] = new BitSet();
                    }
                }
            }
        }
        
        /**
         * Record layout is version, count, each group as length plus bytes, secureCount, then each
         * secure group the same way.
         */
        public void writeObject(OutputStream os) throws Exception {
            PDataStream.writeInt(DATA_VERSION, os);
            //write count
            PDataStream.writeInt(count, os);
            writeNodes(os, count, Association.this.nodes);
            PDataStream.writeInt(secureCount, os);
            writeNodes(os, secureCount, Association.this.secureNodes);
            os.flush();
        }

        private final void writeNodes(OutputStream os, int count, BitSet[] aNodes) throws IOException{
            if(count > 0){
                for(int i = 0; i < count; i++){
                    //serialize the node bit set of the group
                    byte[] data = Util.bitSetToByteArray(aNodes[i], 240);
                    if(logger.enabled) logger.trace_debug_new("resulting array %s", Util.toHexString(data));
                    // The length prefix is what lets readNodes know how many bytes belong to this
                    // group's bit set.
                    PDataStream.writeInt(data.length, os);
                    os.write(data);
                }
            }
            os.flush();
        }
    };
    /**
     * The same instance is passed to DataSource for both loading and storing, so loads write
     * straight into this object's fields.
     */
    private final SupportedAssociationInfo info = new SupportedAssociationInfo();
    private final ZWaveCtrl ctrl;
    
    /**
     * Both arrays are sized from count, which is 1 at this point just like secureCount. If loading
     * fails, the current empty groups are written so that a stored record exists from then on.
     */
    Association(ZWaveCtrl ctrl, Map config) {
        this.ctrl = ctrl;
        //create tie 
        nodes = new BitSet[count];
        secureNodes = new BitSet[count];
        for(int i = 0; i < count; i++){
            nodes[i] = new BitSet();
            secureNodes[i] = new BitSet();
        }
        try{
            // The house id of the controller selects which stored record is read.
            DataSource.readSupportedAssociationInfo(ctrl.getZWaveControllerEx().getHouseId(), info);
            if(logger.enabled) logger.trace_debug_new("house id is  %d ", ctrl.getZWaveControllerEx().getHouseId());
        }catch(Exception ioe){
            if(logger.enabled) logger.trace_debug_new(ioe, "Unable to read stored info for associated devices. Will generate empty one.");
            try{
                DataSource.writeSupportedAssociationInfo(ctrl.getZWaveControllerEx().getHouseId(), info);
            }catch(IOException wioe){
                if(logger.enabled) logger.trace_debug_new(wioe, "Error creating empty supported assiciation info. Igoring...");
            }
        }
        
        // Runs after loading, so the warning reflects the counts found in the stored record.
        if(count > 1 || secureCount > 1){
            logger.trace_warning_new( "Although this class support more then 1 group AssociationGroupInformation does not. If you see this message please extend the implementation of AssociationGroupInformation");            
        }
    }

    /**
     * Dispatches on the command id within class 133: 1 set, 2 get, 4 remove, 5 groupings get, 11
     * specific groupings get. Any other class, or an unlisted command, falls through to a
     * pass-through result.
     */
    public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
        if(msg.getCmdClass() == 133){
            switch(msg.getCmdId()){
                case 1:{
                    return handleSet(msg, secure);
                }
                case 2:{
                    return handleGet(msg, secure);
                }
                case 5:{
                    return handleGroupingsGet(msg, secure, false);
                }
                case 4:{
                    return handleRemove(msg, secure);
                }
                case 11:{
                    return handleGroupingsGet(msg, secure, true);
                }
                default: {
                    if(logger.enabled) logger.trace_debug_new("received unexpected Association request %d . Ignored!", msg.getCmdId());
                }
            }
        }
        return new ApplicationCommandHandlerResult(ApplicationCommandHandlerResult.STATUS_PASS_THROUGH);
    }
    
    
    /**
     * The parameters are a group id followed by node ids, where group 0 means every group. For
     * example, {1, 5} clears node 5 from group 1, {0} empties all groups, and {2, 5} with one
     * group logs a warning. The store call after the branches runs in every case.
     */
    private ApplicationCommandHandlerResult handleRemove(ZWaveMessage msg, boolean secure){        
        synchronized (getSetSync) {
            //get the data
            byte[] data = msg.getParameters();
            int id = data[0] & 0xFF;
            //get the nodes from the data            
            int[] nodes = getNodesFromData(data);
            
            BitSet[] n = secure ? secureNodes : this.nodes;
            int count = secure ? secureCount : this.count;            
            

            // When no node ids follow, the remove affects the whole group or groups rather than
            // single nodes.
            if(id == 0){//we want to remove all
                if(nodes != null && nodes.length > 0){
                    //we have nodes that need to be removed. we have to remove the nodes in all groups
                    for(int j = 0; j < n.length; j++){
                        for(int i = 0; i < nodes.length; i++){                        
                            if(n[j] != null){
                                n[j].clear(nodes[i]);
                            }
                        }
                    }
                }else{//we need to remove all nodes
                    for(int j = 0; j < n.length; j++){
                        if(n[j] != null){
                            n[j].clear();
                        }
                    }
                }
                storeData();                
            }else if(id > 0 && id <= count && n[id - 1] != null){
                if(nodes != null && nodes.length > 0){
                    for(int i = 0; i < nodes.length; i++){                        
                        if(n[id - 1] != null){
                            n[id - 1].clear(nodes[i]);
                        }
                    }
                }else{
                    if(n[id - 1] != null){
                        n[id - 1].clear();
                    }
                }                
            }else{
                logger.trace_warning_new( "Unable to remove association due to invalid data in the request.");
            }
            storeData();
        }// end sync
        //remove request is fire and forget.
        return BASIC_NO_RESPONSE;        
    }
    
    /**
     * Skips the leading group id. {1, 3, 9} gives {3, 9}, and a message holding only the group id
     * gives null, which the callers treat as "all nodes".
     */
    private final int[] getNodesFromData(byte[] data){
        int[] result = null;
        if(data.length > 1){
            result = new int[data.length - 1];
            for(int i = 1; i < data.length; i++){
                result[i-1] = data[i] & 0xFF;
            }                
        }
        return result;
    }

    /**
     * Chooses between secure and non-secure groups from msg.isSecure(). Node ids are then added to
     * the group named by the first parameter byte.
     */
    private ApplicationCommandHandlerResult handleSet(ZWaveMessage msg, boolean secure) {
        synchronized (getSetSync) {
            byte[] data = msg.getParameters();//group id followed by the nodes. 
            boolean isSecure = msg.isSecure();
            int count = isSecure ? secureCount : this.count;
            if(data != null && data.length > 0){
                int groupId = data[0] & 0xFF;
                if(count == 1){
                    groupId = 1;//we support only one group. even if the controller say the opposite.
                }
                if(groupId > 0 && groupId <= count){
                    BitSet n = (isSecure ? secureNodes[groupId - 1] : nodes[groupId - 1]);
                    for(int i = 1; i < data.length; i++){
                        int nodeId = data[i] & 0xFF;                    
                        // Accepts node ids 1 to 239. For the parameters {1, 0, 5, 240}, only bit 5
                        // is set and the other two ids each log a warning.
                        if(nodeId >= 1 && nodeId < 240){
                            n.set(nodeId, true);
                        }else{
                            logger.trace_warning_new("Received set for node id %d which is outside of supported range of 1-239.", nodeId);
                        }
                    }
                    // Data is stored only when the group id is valid; an invalid group leaves the
                    // stored record unchanged.
                    storeData();
                }else{
                    logger.trace_warning_new("Set for group id %d received. This is outside the supported groups. Ingoring!", groupId);
                }
            }
        }
        return BASIC_NO_RESPONSE;
    }
    
    /**
     * After writing, the record is read back into the same fields, so the in-memory groups match
     * what was persisted. A failure is logged and not passed to the caller.
     */
    private final void storeData(){
        try {
            DataSource.writeSupportedAssociationInfo(ctrl.getZWaveControllerEx().getHouseId(), info);
            //reload data
            DataSource.readSupportedAssociationInfo(ctrl.getZWaveControllerEx().getHouseId(), info);
        } catch (IOException ioe) {
            logger.trace_error_new(ioe, "Unable to store associations!");
        }
    }

    /**
     * With more than one group and no parameters, the method returns BASIC_NO_RESPONSE and sends
     * no report. With a single group, group 1 is always reported.
     */
    private ApplicationCommandHandlerResult handleGet(ZWaveMessage msg, boolean secure) {
        ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
        synchronized (getSetSync) {
            final byte[] data = msg.getParameters();//group id 
            final int count = secure ? secureCount : this.count;
            if(logger.enabled) logger.trace_debug_new("Processing %s Association get message from: %d ", (secure ? "secure" : "nonsecure"), msg.getSource().getNodeID());
            if((data != null && data.length > 0) || count == 1){
                final int id = count == 1 ? 1 : data[0] & 0xFF;// with a single supported group, group 1 is reported whatever group was requested
                if(logger.enabled) logger.trace_debug_new("For group id: %d ", id);
                BitSet nodes = secure ? secureNodes[id - 1] : this.nodes[id - 1];
                result = new ApplicationCommandHandlerResult(ApplicationCommandHandlerResult.STATUS_PROCESSED_HAS_RESPONSE);
                if(nodes != null){
                    if(logger.enabled) logger.trace_debug_new("we have nodes %s in group %d ", nodes, id);
                    // Scans bits 1 to 239 and records the first set node id into the one-byte
                    // array before stopping, so j ends up as 0 or 1.
                    int j = 0;
                    byte[] asnodes = new byte[1];
                    for (int i = 0; i < 239; i++) {
                        if(nodes.get(i + 1)){
                            if(logger.enabled) logger.trace_debug_new("node %d is in group %d ", (i + 1), id); 
                            asnodes[j++] = (byte)(i  + 1);
                            break;
                        }
                    }
                    if(logger.enabled) logger.trace_debug_new("we have %d nodes in group %d ", j, id);
                    if(j > 0){
                        //create multiple messages.
                        int respCount = j / MAXIMUM_PAILOAD_LEN;
                        if(logger.enabled) logger.trace_debug_new("we will need to send %d messages", respCount);
                        if(respCount > 1){
                            for (int i = 0; i < respCount; i++) {
                                //find the length of the message
                                int msgDataLen = (j - i) * MAXIMUM_PAILOAD_LEN >= MAXIMUM_PAILOAD_LEN ? MAXIMUM_PAILOAD_LEN : ((j - i) * MAXIMUM_PAILOAD_LEN);
                                if(logger.enabled) logger.trace_debug_new("this message data len will be %d ", msgDataLen);
                                result.result.add(createGetResponseMessage(msg, id, asnodes, (i * MAXIMUM_PAILOAD_LEN), msgDataLen,  (respCount - i)));
                            }
                            int left = j % MAXIMUM_PAILOAD_LEN;
                            if(left > 0){
                                result.result.add(createGetResponseMessage(msg, id, asnodes, (asnodes.length - left), left, 0));
                            }
                        }else{
                            result.result.add(createGetResponseMessage(msg, id, asnodes, 0, j, 0));
                        }                      
                    }else{
                        result.result.add(createNoNodesInGroupMessage(msg, id));
                    }
                }else{
                    result.result.add(createNoNodesInGroupMessage(msg, id));
                }
            }
        }
        return result;
    }
    
    /**
     * Payload layout: group id, the maximum number of nodes the group supports (sent as 1), the
     * number of reports still to follow, then len node ids copied from nodes starting at startPos.
     * The message is sent as command 3 of class 133.
     */
    private final ZWaveMessage createGetResponseMessage(ZWaveMessage sourceMessage,final int id,final byte[] nodes,final  int startPos,final int len, final int reportToFallow){
        if(logger.enabled) logger.trace_debug("Will create message! pos: %d  len: %d nodes.len %d reports: %d ", startPos, len, nodes.length, reportToFallow);
        byte[] msgData = new byte[3 + (len)];
        msgData[0] = (byte) id;
        msgData[1] = 1;//tell that we support only one group
        msgData[2] = (byte) reportToFallow;
        System.arraycopy(nodes, startPos, msgData, 3, len);
        ZWaveMessage r = ZWaveMessage.createResponseMessage(sourceMessage, 133, 3, 1, msgData);
        return r;
    }

    /**
     * Uses the same report layout as createGetResponseMessage, but with zero reports to follow and
     * no node ids.
     */
    private final ZWaveMessage createNoNodesInGroupMessage(ZWaveMessage msg, int id) {
        ZWaveMessage r = ZWaveMessage.createResponseMessage(msg, 133, 3, 1, new byte[]{(byte)id, 1, 0});
        return r;
    }

    /**
     * Command 5 is answered with command 6 carrying the secure or non-secure group count. Command
     * 11 is answered with command 12 carrying 1. Either value is a single byte masked to 0 to 255.
     */
    private ApplicationCommandHandlerResult handleGroupingsGet(ZWaveMessage msg, boolean secure, boolean specific) {
        if(logger.enabled) logger.trace_debug_new("source: %s secure: %b ", msg.getSource(), secure);
        byte[] data = new byte[1];
        if(specific){
            data[0] = 1;
        }else{
            data[0] = (byte)(0xFF & (secure ? secureCount : count));
        }
        //supported count. Fortunately or unfortunately all commands are the same but the different response id. 
        ApplicationCommandHandlerResult result = new ApplicationCommandHandlerResult(ApplicationCommandHandlerResult.STATUS_PROCESSED_HAS_RESPONSE);
        result.result.add(ZWaveMessage.createResponseMessage(msg, 133, (specific ? 12 : 6), 5, data));
        return result;
    }
    
    /**
     * Overrides the base default of 1 with SUPPORTED_CLASS_VERSION.
     */
    public int getVersion() {
        return SUPPORTED_CLASS_VERSION;
    }

    @Override
    public int getCommandClassId() {
        return 133;
    }
    @Override
    public boolean allowInsecure(){
        return true;
    }

    
    // interface part
    public void updateConfig(Map config) throws Exception {
        // nothing to do here
    }
    /**
     * Returns the name of the requested group in utf8 format for transmition over the radio.
     * @param groupId the group id 
     * @param isSecure flag indicating if we want to get the secure name
     * @return the name of the requested group in utf8 format for transmition over the radio.
     */
    public byte[] getGroupNameUtf8(int groupId, boolean isSecure){
        // Only group 1 has a name; every other group id gives null, and isSecure is not consulted.
        switch(groupId){
            case 1:{//group 1 has a predefined name. This has to be done so as to start transmitting lifeline.
                return GROUP_1_NAME_UTF8;
            }
        }
        return null;
    }
    
    /**
     * Group 1 maps to GROUP_1_PROFILE, and any other group id gives -1; isSecure is not consulted.
     */
    public int getGroupProfile(int groupId, boolean isSecure) {
        switch(groupId){
            case 1:{
                return GROUP_1_PROFILE;
            }
            default:{
                
            }
        }
        return -1;
    }
    
    /**
     * Returns the lowest node id in non-secure group 1, or -1 through BitSet.nextSetBit when the
     * group is empty.
     */
    public int getLifelineNodeId(){
        return nodes[0].nextSetBit(0);
    }
}
