/*
 * Holds one Freescale driver frame, with the group code at byte 1, the operation code at byte 2,
 * the payload length at byte 3 and the payload from byte 4. A frame is either parsed from received
 * bytes or built from codes and a payload, and toString prints the codes and bytes in hex.
 */
package com.zalnoren.mbs.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

public class FreescaleMessage implements Message {
	protected byte[] data;
	protected int groupCode;
	protected int operationCode;

    /**
     * Needs at least three bytes and keeps the given array itself. The codes are masked so a byte
     * of 0x80 reads as 128, not -128.
     */
    public FreescaleMessage(byte[] data) {
        this.data = data;
        this.groupCode = data[1] & 0xff;
        this.operationCode = data[2] & 0xff;
    }

	public FreescaleMessage(int groupCode, int operationCode) {
        this.groupCode = groupCode;
        this.operationCode = operationCode;
	}
    public FreescaleMessage(int groupCode, int operationCode, byte[] payload) {
        this.groupCode = groupCode;
        this.operationCode = operationCode;
        // A 3-byte payload gives 8 bytes here, and bytes 0 and 7 stay zero.
        int dataLength = payload.length + 5;
        data = new byte[dataLength];
        data[1] = (byte)groupCode;
        data[2] = (byte)operationCode;
        data[3] = (byte)payload.length;
        System.arraycopy(payload, 0, data, 4, payload.length);
    }

    public int getGroupCode() {
		return groupCode;
	}

	public int getOperationCode() {
		return  operationCode;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
        StringBuilder sb = new StringBuilder(120).append("Freescale Message : ");
        sb.append("\n");
        sb.append("\tGroup Code: ");
        sb.append("0x").append(ByteUtils.toHexString(getGroupCode()));
        sb.append("\n");
        sb.append("\tOperation Code: ");
        sb.append("0x").append(ByteUtils.toHexString(getOperationCode()));
        sb.append("\n");
        sb.append("\tData: ");
        sb.append(data != null ? ByteUtils.bytesToHexString(getData()) : "null");
        sb.append("\n");
        return sb.toString();
	}
}
