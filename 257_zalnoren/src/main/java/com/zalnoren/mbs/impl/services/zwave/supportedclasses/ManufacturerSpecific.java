/*
 * Answers Manufacturer Specific get requests with identifiers and a serial that the constructor
 * reads once from the controller's listener properties. handleMessage first drops insecure
 * requests in two inclusion states. It then replies to command 0x04 with three 16-bit ids and to
 * 0x06 with the prebuilt serial payload; other commands get no response. allowInsecure checks the
 * same inclusion statuses, 0 and 2. getInstance keeps one shared instance.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Handles the Manufacturer Specific command class as an ApplicationCommandHandler.
 * @see ZWaveCtrl
 * @see ApplicationCommandHandler
 *
 */
@LogSource
public class ManufacturerSpecific extends ApplicationCommandHandler {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
            ManufacturerSpecific.class);

    /**
     * Shared instance created by the first getInstance call; later calls return it whatever ctrl
     * and config they pass.
     */
    private static ManufacturerSpecific instance;

    private final ZWaveCtrl ctrl;
    
    int manufId;
    
    int productTypeId;
    
    int productId;
    
    byte[] serial;
    
    public ManufacturerSpecific(ZWaveCtrl ctrl, Map config) {
		this.ctrl = ctrl;
		// Each id falls back to 0xffff when its property is absent, and only its low 16 bits are
		// sent.
		manufId = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.ccManufacturerSpecific.manufacturerId", 0xffff);
        productTypeId = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.ccManufacturerSpecific.productTypeId", 0xffff);
        productId = ctrl.listener.getPropertyAsInt("mbs.zwave.driver.ccManufacturerSpecific.productId", 0xffff);
        try{
            // If UTF-8 encoding is unavailable, the platform default charset is used instead.
            serial = ctrl.listener.getPropertyAsString("mbs.zwave.driver.ccManufacturerSpecific.serial", "NONE").getBytes("UTF-8");
        } catch(UnsupportedEncodingException e){
            serial = ctrl.listener.getPropertyAsString("mbs.zwave.driver.ccManufacturerSpecific.serial", "NONE").getBytes();
        }
        // The serial is cut to at most 31 bytes and stored as 0x1, the length, then the bytes. For
        // example, the default NONE becomes 1, 4, 'N', 'O', 'N', 'E'.
        int serialLength = serial.length <= 31  ? serial.length : 31;
        byte[] tmpSerial = new byte[serialLength + 2];
        tmpSerial[0] = 0x1;
        tmpSerial[1] = (byte)serialLength;
        System.arraycopy(serial, 0, tmpSerial, 2, serialLength);
        serial = tmpSerial;
	}

    @Override
    public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
    	if(logger.enabled){
            logger.trace_debug_new("ManufacturerSpecific.java", 97, 4, "will test - onOwnNetwork: %d", new Object[] {ctrl.onOtherNetwork });
        }
    	if(logger.enabled){
            logger.trace_debug_new("ManufacturerSpecific.java", 98, 4, "will test - secureInclusionStatus: %d", new Object[] {ctrl.getSecureInclusionStatus() });
        }
    	if(logger.enabled){
            logger.trace_debug_new("ManufacturerSpecific.java", 99, 4, "will test - isSecure: " + secure, new Object[0]);
        }
    	// Insecure requests get no reply in two cases: when not on another network with inclusion
    	// status 0, and when on another network with status 2.
    	if(ctrl.onOtherNetwork == false && ctrl.getSecureInclusionStatus() == 0 && secure == false){
    		return BASIC_NO_RESPONSE;
    	}
    	if(ctrl.onOtherNetwork && ctrl.getSecureInclusionStatus() == 2  && secure == false){
    		return BASIC_NO_RESPONSE;
    	}
    	
    	ApplicationCommandHandlerResult result = BASIC_NO_RESPONSE;
        switch (msg.getCmdId()) {
	        case 0x04: // MANUFACTURER_SPECIFIC_GET
	        	ApplicationCommandHandlerResult mresult = new ApplicationCommandHandlerResult(2);
	            // The payload is six bytes, each id high byte first; for example, manufId 0x0123
	            // becomes 0x01, 0x23.
	            mresult.result.add(ZWaveMessage.createResponseMessage(msg, 0x72, 0x05, 0x05, 
	                    new byte[] {
	                        (byte) ((manufId>>8) &  0xff), (byte) (manufId  & 0xff),
	                        (byte) ((productTypeId>>8) &  0xff), (byte) (productTypeId  & 0xff),
	                        (byte) ((productId >>8) &  0xff), (byte) (productId  & 0xff) }));
	            result = mresult;
	        	break;
	        case 0x06: // DEVICE_SPECIFIC_GET
                ApplicationCommandHandlerResult dev_spec_result = new ApplicationCommandHandlerResult(2);
                // The array built in the constructor is passed for every reply.
                byte[] toSend = serial;
                dev_spec_result.result.add(ZWaveMessage.createResponseMessage(msg, 0x72, 0x07, 0x05, toSend));
                return dev_spec_result;
	        default:
	        	return BASIC_NO_RESPONSE;
        }
        return result;
    }

    @Override
    public int getCommandClassId() {
        return 0x72;
    }

    @Override
    public boolean allowInsecure() {
    	// Insecure delivery is refused when the inclusion status is 0 or 2 and allowed for any
    	// other value.
    	return !(ctrl.getSecureInclusionStatus() == 0 || ctrl.getSecureInclusionStatus() == 2);
    }

    @Override
    public void updateConfig(Map config) throws Exception {
    }
    
    public static ApplicationCommandHandler getInstance(ZWaveCtrl ctrl, Map config) {
        if (instance == null) {
            instance = new ManufacturerSpecific(ctrl, config);
        }
        return instance;
    }
        
}
