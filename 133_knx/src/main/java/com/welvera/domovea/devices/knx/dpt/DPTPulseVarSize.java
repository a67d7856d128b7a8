/*
 * Decodes a big-endian unsigned counter of up to eight bytes into a Long by right-aligning it in
 * an 8-byte buffer; for example, bytes 0x01 0x02 give 258.
 */
package com.welvera.domovea.devices.knx.dpt;

import java.nio.ByteBuffer;

public class DPTPulseVarSize extends AbstractDPTVarSize {

	public DPTPulseVarSize() {
		major = 12;
		minor = -1;
		pduData = new byte[4];
	}

	public Object getValueObject() {
		byte[] result = new byte [8];
		// A PDU longer than eight bytes is not copied, so the value is 0.
		if(pduData.length <= 8)
			System.arraycopy(pduData, 0, result, 8 - pduData.length, pduData.length);
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(result);
		buffer.flip();
		return Long.valueOf(buffer.getLong());
	}

	public long pulseMaxSize() {
		return 1L << (8 * pduData.length);
	}

}
