/*
 * Sends each message of a list in order and picks one route per message. A secure message goes
 * through the target node's Security class, a CRC16 message goes through its CRC16 class, and any
 * other message is posted plainly through the controller. The secure flag is checked before the
 * CRC16 flag, so a message with both flags goes only through Security. This encapsulator keeps no
 * successor, and setNext does nothing.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCCRC16Encap;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Sends messages, using security or CRC16 encapsulation where the message asks for it.
 *
 */
@LogSource
public class DefaultMessageEncapsulator implements MessageEncapsulator {
	
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
    		DefaultMessageEncapsulator.class);
	
    private final ZWaveCtrl ctrl;

    public DefaultMessageEncapsulator(ZWaveCtrl ctrl) {
		this.ctrl = ctrl;
	}
    
    @Override
    public void encapsulateAndSend(List messages) throws IOException {
    	if(logger.enabled){
            logger.trace_debug_new("DefaultMessageEncapsulator.java", 43, 1, "Will send messages %s", new Object[] { messages });
        }
    	// The raw List is iterated with casts, so every element must be a ZWaveMessage, or a
    	// ClassCastException stops sending part way through.
    	Iterator it = messages.iterator();
    	while(it.hasNext()){
    		ZWaveMessage msg = (ZWaveMessage)it.next();
    		if(logger.enabled){
    	        logger.trace_debug_new("DefaultMessageEncapsulator.java", 46, 1, "Sending message isSecure: %d", new Object[] {msg.isSecure()});
    	    }
    		if(msg.isSecure()){
    			if(logger.enabled){
    	            logger.trace_debug_new("DefaultMessageEncapsulator.java", 48, 1, "Sending secure response", new Object[0]);
    	        }
    			// Looks up the Security class on the target node, which decides whether the message
    			// can be sent.
    			CCSecurity ccs = (CCSecurity)msg.getTarget().getZWaveCommandClass(CCSecurity.COMMAND_CLASS_SECURITY, 0);
                // A secure message whose target lacks the Security class is logged and dropped,
                // and the loop moves on to the next message.
                if(ccs != null) {
                    ccs.encapsulateAndSend(msg.getCmdClass(), msg.getCmdId(), msg.getParameters(), null);
                } else {
                    logger.trace_warning_new("DefaultMessageEncapsulator.java", 57, 1, "The node with ID: %s does not support security! Message will not be sent", new Object[]{msg.getTarget().getNodeID()});
                }
    		}else if(msg.isCRC16()){
    			// Looks up the CRC16 Encap class on the target node.
    			CCCRC16Encap cccrc16 = (CCCRC16Encap)msg.getTarget().getZWaveCommandClass(CCCRC16Encap.COMMAND_CLASS_CRC_16_ENCAP, 0);
                // When the node has no CRC16 class, a CRC16EncapInfo is built for the device found
                // by its node id, so the message is still sent CRC16-encapsulated.
                if(cccrc16 == null) {
                    logger.trace_warning_new("DefaultMessageEncapsulator.java", 64, 1, "The node with ID: %d does not support CRC16Encap! working around...", new Object[]{msg.getTarget().getNodeID()});
                    cccrc16 = new CRC16EncapInfo(ctrl, ctrl.getDeviceImplById(msg.getTarget().getNodeID()), 0, false);
                }
                cccrc16.encapsulateAndSend(msg.getCmdClass(), msg.getCmdId(), msg.getParameters(), null);
    		}else {
    			// Messages with neither flag go to the controller unchanged.
    			ctrl._post(msg);
    		}
    	}
	}

	@Override
	public void setNext(MessageEncapsulator next) {		
	}
}
