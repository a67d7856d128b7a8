/*
 * Answers Association Group Information requests using group names and profiles from the handler
 * registered for class 0x85, which is looked up on the first message. handleMessage picks the
 * name, info or list routine by command id. Each routine builds a reply with
 * ZWaveMessage.createResponseMessage, or falls back to BASIC_NO_RESPONSE when the request is
 * malformed or the group is unknown. Only a single group is served: info requests in list mode are
 * answered for group 1, and the list reply is fixed.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Handles the Association Group Information command class as an ApplicationCommandHandler.
 * @see ZWaveCtrl
 * @see ApplicationCommandHandler
 *
 */
@LogSource
public class AssociationGroupInformation extends ApplicationCommandHandler {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
            AssociationGroupInformation.class);

    private static final int SUPPORTED_CLASS_VERSION = 1;

    private final ZWaveCtrl ctrl;

    /**
     * Cached handler for class 0x85; null until initAssociationField runs, then reused for every
     * later message.
     */
    private Association association;
    
    public AssociationGroupInformation(ZWaveCtrl ctrl, Map config) {
		this.ctrl = ctrl;
	}
    
    /**
     * Looks up the Association handler on first use.
     */
    private void initAssociationField(){
        // The lookup runs only once; the handler registry is read on the first message, not in the
        // constructor.
        if(association == null){
            association = (Association) ctrl.handlers.getHandlerForClass(0x85);
            // A count above 1 only produces a warning; the handler still answers as if one group
            // existed.
            if(association.count > 1 || association.secureCount > 1){
                logger.trace_warning_new("AssociationGroupInformation.java", 50, 9, "This implementation only supports 1 group. If you see this message please extend the implementation.", new Object[0]);
            }
        }
    }

    @Override
    public int getCommandClassId() {
        return 0x59;
    }

    @Override
    public int getVersion() {
        return SUPPORTED_CLASS_VERSION;
    }

    @Override
    public boolean allowInsecure() {
        return true;
    }

    @Override
    public void updateConfig(Map config) throws Exception {
    }

    @Override
    public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
    	if(logger.enabled){
            logger.trace_debug_new("AssociationGroupInformation.java", 83, 7, "processing messafe %s", new Object[] { msg });
        }
    	initAssociationField();
    	// Unknown command ids and a missing Association handler both leave this default, so no
    	// reply is sent.
    	ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
    	if(association != null){
	    	switch (msg.getCmdId()) {
	            case 0x01: // AGI_NAME_GET
	                result = handleNameGet(msg);
	            break;
	            case 0x03: // Info get
	                result = handleInfoGet(msg);
	            break;
	            case 0x05: //list get
	                result = handleListGet(msg);
	            break;
	        }
    	}
        return result;
    }
    
    private ApplicationCommandHandlerResult handleListGet(ZWaveMessage msg) {
    	ApplicationCommandHandlerResult result = new ApplicationCommandHandlerResult(2);
    	// hardcoded command list for group 1
    	ZWaveMessage r = ZWaveMessage.createResponseMessage(msg, 0x59, 0x06, 0x01, new byte[]{1, 2, 90, 1});
        result.result.add(r);
    	return result;
    }

    /**
     * Writes one 8-byte group entry starting at pos and returns the index just past it, so calls
     * can be chained for further groups. The first byte carries group count 1, with bit 0x80 added
     * in list mode. The profile follows high byte first, e.g. 0x1234 gives 0x12 then 0x34.
     */
    private int addGroupInfo(byte [] target, int pos, int groupId, int profile, boolean listMode){
    	target[pos++] = (byte) (0x01 | (listMode ? 0x80 : 0x00)); //list mode flag + group count
    	target[pos++] = (byte) groupId; //group id
    	
    	target[pos++] = 0;
    	//here we add the profile
    	target[pos++] = (byte)((0xff00 & profile) >> 8);
    	target[pos++] = (byte)(0x00ff & profile);
    	
        //remaining three bytes are zero
    	target[pos++] = 0;
        target[pos++] = 0;
        target[pos++] = 0;
        return pos;
    }
    
    private ApplicationCommandHandlerResult handleInfoGet(ZWaveMessage msg) {
    	ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
    	byte[] data = msg.getParameters();
    	if (data == null || data.length < 1) {
    		logger.trace_warning_new("AssociationGroupInformation.java", 145, 5, "Received invalid message", new Object[0]);
    		return result;
    	}
    	// Bit 0x40 of the first parameter selects list mode. For example, 0x40 asks for all groups
    	// and needs no second byte, while {0x00, 0x02} asks for group 2.
    	int listMode = ((data[0] & 0xff) & 0x40);
    	boolean all = listMode == 0x40; //list mode: report all groups
    	if (!all && data.length < 2) {
    		logger.trace_warning_new("AssociationGroupInformation.java", 147, 5, "Received invalid message", new Object[0]);
    		return result;
    	}
    	int groupId = all ? 1 : data[1] & 0xff; //if all use first as we only support one group
    	// In list mode with more than one group, an error is logged and no response is produced.
    	if(all && association.count > 1){
    		logger.trace_error_new("AssociationGroupInformation.java", 151, 5, "MORE THEN ONE GROUP IS SUPPORTED BY Association BUT THIS IMPLEMENTATION ONLY WORKS WITH 1 GROUP", new Object[0]);
    	} else {
	        // The profile lookup uses the message's own secure flag, not the secure argument of
	        // handleMessage; -1 means the group is not known.
	        int profile = association.getGroupProfile(groupId, msg.isSecure());
	        if(profile != -1){
	            byte[] rdata = new byte[8]; //current supports only single group ID so 8 is fine
	            addGroupInfo(rdata, 0, groupId, profile, all);
	            ZWaveMessage r = ZWaveMessage.createResponseMessage(msg, 0x59, 0x04, 0x01, rdata);
	            result = new ApplicationCommandHandlerResult(2);
	            result.result.add(r);
	        }else{
	            logger.trace_warning_new("AssociationGroupInformation.java", 170, 5, "a message requesting information about unsupported group %d was received.", new Object[] { groupId });
	        }
    	}
    	return result;
    }
        
    /**
     * Replies with the group id, the name length and then the UTF-8 name bytes, so a 4-byte name
     * yields a 6-byte payload. A null name from Association means no reply.
     */
    private ApplicationCommandHandlerResult handleNameGet(ZWaveMessage msg) {
        ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
        byte[] data = msg.getParameters();
        if (data != null && data.length > 0) {
        	int id = data[0] & 0xff;
        	byte[] name = association.getGroupNameUtf8(id, msg.isSecure());
        	if(name != null){
	            byte[] resp = new byte[name.length + 2];
	            resp[0] = (byte) id;
	            resp[1] = (byte) name.length;
	            System.arraycopy(name, 0, resp, 2, name.length);
	            ZWaveMessage r = ZWaveMessage.createResponseMessage(msg, 0x59, 0x02, 0x01, resp);
	            result = new ApplicationCommandHandlerResult(2);
	            result.result.add(r);	        		
        	} else {
	            logger.trace_warning_new("AssociationGroupInformation.java", 202, 8, "Requested name for unsupported group id %d", new Object[] { id });	            		
        	}
        } else {
            logger.trace_warning_new("AssociationGroupInformation.java", 205, 8, "Received invalid message", new Object[0]);
        }
        return result;
    }
}
