/*
 * Decodes the coordinator's asynchronous AF data confirmation into status, endpoint and
 * transaction id, and formats them for logging with the status shown through TIUtils.
 * AFMessageHandler builds it for command byte 0x80.
 */
package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.ti.TIUtils;

public class AFDataConfirm extends TIMessage {

	private final int status, endpoint, txId;

	public AFDataConfirm(byte[] data) {
		super(data);
		// Masking with 0xff keeps each byte in 0..255 instead of a negative Java byte.
		status = payload[0] & 0xff;
		endpoint = payload[1] & 0xff;
		txId = payload[2] & 0xff;
	}

	public int getStatus() {
		return status;
	}

	public int getEndpoint() {
		return endpoint;
	}

	public int getTransactionId() {
		return txId;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("AF Data Confirm: "); //$NON-NLS-1$

		buff.append("\n\tStatus: "); //$NON-NLS-1$
		buff.append(TIUtils.statusToString(getStatus()));

		buff.append("\n\tEndpoint: "); //$NON-NLS-1$
		buff.append(getEndpoint());

		buff.append("\n\tTransaction Id: "); //$NON-NLS-1$
		buff.append(getTransactionId());

		return buff.toString();
	}
}
