/*
 * Holds one TI frame both as raw bytes and as parsed fields: the byte-array constructor splits
 * received data, and the field constructor builds the raw bytes for sending. Layout: index 1 is
 * the payload length, index 2 has the type in its top three bits and the subsystem in its low
 * five, index 3 is the command id, and the payload starts at index 4, followed by one trailing
 * byte.
 */
package com.zalnoren.mbs.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class TIMessage implements Message {
	
	protected byte[] data;
    protected byte[] payload;
    protected int length;
    protected int type;
    protected int subsystem;
    protected int id;
    protected int transmissionMode;
    
    public TIMessage(){
    	
    }
    
    public TIMessage(byte[] data) {
        this.data = data;
        this.length = data[1] & 0xFF;
        // For example, 0x65 gives type 0x60 (SRSP) and subsystem 5 (ZDO).
        this.type = (byte) (data[2] & ~0x1F);
        this.subsystem = data[2] & 0x1F;
        this.id = data[3] & 0xFF;

        // A 5-byte frame leaves payload null; a 7-byte frame copies indexes 4 and 5 and skips the
        // last byte.
        if (data.length > 5) {
            this.payload = new byte[data.length - 5];
            System.arraycopy(data, 4, this.payload, 0, this.payload.length);
        }
    }

    public TIMessage(int type, int subsystem, int id, byte[] payload) {
        // Transmission mode defaults to 1.
        this(type, subsystem, id, payload, 1);
    }
    
    public TIMessage(int type, int subsystem, int id, byte[] payload, int transmissionMode) {
        // Index 0 and the trailing byte are left zero; the length byte keeps only the low eight
        // bits of the payload length.
        this.data = new byte[5 + (payload != null ? payload.length : 0)];

        this.data[1] = (byte) (payload != null ? payload.length & 0x00FF : 0);
        this.data[2] = (byte) ((type | subsystem) & 0x000000FF);
        this.data[3] = (byte) (id & 0x000000FF);

        if (payload != null && payload.length != 0) {
            System.arraycopy(payload, 0, this.data, 4, payload.length);
        }

        // Keeps the caller's payload array itself, not a copy.
        this.payload = payload;
        this.length = data[1];
        this.type = type;
        this.subsystem = subsystem;
        this.id = id;
        this.transmissionMode = transmissionMode;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getLength() {
        return length;
    }

    public int getType() {
        return type;
    }

    public int getSubsystem() {
        return subsystem;
    }

    public int getId() {
        return id;
    }

    public int getTransmissionMode() {
        return transmissionMode;
    }

    public String toString() {
        StringBuilder buff = new StringBuilder(80).append("TI Message: ");
        
        buff.append("\n\tType: ");
        buff.append(TIUtils.tiMessageTypeToString(this.type));
        buff.append("\n\tSubsystem: ");
        buff.append(TIUtils.tiMessageSubsystemToString(this.subsystem));
        buff.append("\n\tCommand Id: ");
        buff.append(this.id);

        if (payload != null && payload.length > 0) {
            buff.append("\n\tPayload: ");
            buff.append(ByteUtils.bytesToHexString(payload));
        }

        return buff.toString();
    }


}
