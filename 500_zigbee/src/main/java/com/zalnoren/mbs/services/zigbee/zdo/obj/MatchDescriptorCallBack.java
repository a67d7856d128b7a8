package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAndServiceDiscoveryServices;
import com.zalnoren.mbs.services.zigbee.zdo.MatchDescriptionResponse;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * <code>MatchDescriptorCallBack</code> is an abstract class which should be 
 * implemented by any class thats need to know the endpoints of a remote device
 * which support certain profile and which has implemented certain clusters.  
 * 
 *
 */
@ConsumerType
public abstract class MatchDescriptorCallBack implements TransmitCallback {

    /**
     * Callback receiving the confirmation of a match description request.
     * Confirmations are ignored by this implementation.
     * 
     * @param zigBeeConfirmation the transmit confirmation
     */
    public void received(ZigBeeConfirmation zigBeeConfirmation) { }
    
    /** 
     * Callback receiving a response to a match description request.
     * Successful match description responses (cluster 0x8006) are parsed and
     * passed to {@link #descriptorMatchFound(int[], byte[], byte[])}.
     * @param zigBeeResponse the response to the match description request.
     */
    public void received(ZigBeeMessage zigBeeResponse) {
        // 0x8006 is the match description response cluster; every other message is ignored.
        if (zigBeeResponse.getClusterId() == 0x8006) {
            byte[] payload = 
                ((ZDOFrame) zigBeeResponse.getFrame()).getPayloadData();
            DeviceAndServiceDiscoveryServices discoveryServicesImpl = 
                DeviceAndServiceDiscoveryServicesImpl.getInstance();
            MatchDescriptionResponse matchDescriptionResponse = 
                discoveryServicesImpl.parseMatchDescriptionResponse(payload);
            // Only successful responses are reported. Endpoints may be null when the device
            // matched nothing.
            if (matchDescriptionResponse.getStatus() == 0) {
                descriptorMatchFound(
                        matchDescriptionResponse.getMatchingEndpoints(),
                        zigBeeResponse.getIEEEAddress(),
                        zigBeeResponse.getNetworkAddress());
            }
        }
    }
    /**
     * Notification for every successful match description response.
     * 
     * @param endpoints the endpoints that support the description.
     * @param address the 64 bit address of the responding device.
     * @param shortAddress the short network address of the responding device.
     */
    abstract public void descriptorMatchFound(int[] endpoints, byte[] address, 
            byte[] shortAddress);
}
