package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

public class ZDORequest extends TIMessage {
    
    // Device network address.
    private byte[] nwkAddr;
    
    // Cluster zdoId.
    private int clusterId; 
    
    
    /**
     * Instantiates a new ZDO TI request.
     * 
     * @param typeSreq  ZigBee type
     * @param subsystemZdo  ZigBee subsystem
     * @param clusterId  zdoId
     * @param nwkAddr  network address of the device to which the request will be sent or broadcast address
     * @param frameData  the subsystem ZDO frame converted in byte array
     */
    public ZDORequest(int typeSreq, int subsystemZdo, 
            int clusterId, byte[] nwkAddr, byte[] frameData) {
        this(typeSreq, subsystemZdo, clusterId, nwkAddr, frameData, 1);
    }
    
    /**
     * Instantiates a new ZDO TI request.
     * 
     * @param typeSreq  ZigBee type
     * @param subsystemZdo  ZigBee subsystem
     * @param clusterId  zdoId
     * @param nwkAddr  network address of the device to which the request will be sent or broadcast address
     * @param frameData  the subsystem ZDO frame converted in byte array
     * @param transmissionMode  the transmission mode of the message
     */
    public ZDORequest(int typeSreq, int subsystemZdo, 
            int clusterId, byte[] nwkAddr, byte[] frameData, int transmissionMode) {
        this.type = typeSreq;
        // The subsystem is always 5 whatever subsystemZdo is passed.
        this.subsystem = 5;
        this.nwkAddr = nwkAddr;
        this.id = clusterId;
        this.clusterId = clusterId;
        this.transmissionMode = transmissionMode;
        
        // Message ID correlates with ZDO cluster ID of the ZDO request excepting clusters 16 and 17.    
        switch(clusterId) {
        // Clusters 16 and 17 use command ids 7 and 8; every other cluster uses its cluster id as
        // the command id.
        case 16:
            this.id = 7;
            break;
        case 17:
            this.id = 8;
            break;
        default:
            break;
        }
        
        // Add NWK address.
        switch (clusterId) {
        // These clusters carry any address in their own frame data; the rest get nwkAddr added by
        // TIUtils.addNetworkAddress.
        case 0:
        case 1:
        case 16:
        case 17:
        case 54:
            payload = frameData;
            break;
        default:
            payload = TIUtils.addNetworkAddress(nwkAddr, frameData);
            break;
        }
        
        // Build SREQ header.
        data = new byte[5 + 
                         (payload != null ? payload.length : 0)];
        // The length is a single byte, so a payload of 256 bytes or more records only its low
        // byte.
        data[1] = (byte)(payload != null ? payload.length&0xFF : 0);// length
        data[2] = (byte)((type|subsystem)&0xFF);
        data[3] = (byte)(id & 0xFF);
        
        // Copy the payload.
        if (payload != null && payload.length != 0) {
            System.arraycopy(payload, 0, data, 4, payload.length);
        }
    }
    
    /**
     * Gets the network address of the receiver. The address is written big endian fashion.
     * 
     * @return the network address of the receiver
     */
    public byte[] getNetworkAddress() {
        return nwkAddr;
    }
    
    /**
     * Returns the ZDO cluster id of the message.
     * 
     * @return the ZDO cluster id
     */
    public int getClusterId() {
        return clusterId;
    }
	
	@Override
	public int getTransmissionMode() {
		return this.transmissionMode;
	}
    
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("ZDO Request: ");
		buff.append("\n\tCommand: " + ZDOClusterNames.getClusterName(this.getClusterId()));
		buff.append("\n\tNetwork Address: " + ByteUtils.bytesToHexString(this.getNetworkAddress()));
		buff.append("\n\tType: " + TIUtils.tiMessageTypeToString(this.getType()) +
				"\n\tSubsystem: " +	TIUtils.tiMessageSubsystemToString(this.getSubsystem()) +
				"\n\tCommand Id: " + id);
		if (payload != null && payload.length > 0) {
			buff.append("\n\tPayload: " + ByteUtils.bytesToHexString(this.getPayload()));
		} 
		return buff.toString();
	}
}
