/*
 * Parses an acknowledgement line from the module into a status, APS counter, endpoint and network
 * address. Each field is read at a fixed offset around the line's commas through
 * TelegesisUtils.packetToByteArray.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;

public class TelegesisAcknowledgement implements Message {

	private final byte[] data;

	private byte[] networkAddress = null;
	private int endpoint = -1;
	private int apsCounter = -1;
	private int status = -1;

	public TelegesisAcknowledgement( final byte[] packet) {

		// Status is 0 when the line starts with 'A' and -6 otherwise; an empty packet throws here.
		if (packet[0] == 'A')
			status = 0;
		else
			status = -6; // ack error
		this.data = packet;

		// comma can occur before address

		int index = getComma(packet, 1);
		// Without any comma, all parsed fields keep their -1 or null defaults. The APS counter
		// comes from the two characters before the first comma, the endpoint from the two after
		// it, and the address from the four after the second comma. A missing second comma yields
		// -1, so the address is read from offset 0.
		if (index != -1) {
			apsCounter = TelegesisUtils.packetToByteArray(packet, index - 2, 2)[0];
			endpoint = TelegesisUtils.packetToByteArray(packet, index + 1, 2)[0];
			networkAddress = TelegesisUtils.packetToByteArray(packet, getComma(packet, 2) + 1, 4);
		}
	}

	private int getComma(final byte[] packet, final int count) {
		int read = 0;
		for (int i = 0; i < packet.length; i++)
			if (packet[i] == ',' && ++read == count)
				return i;
		return -1;
	}

	public byte[] getNetworkAddress() {
		return networkAddress;
	}

	public int getEndpoint() {
		return endpoint;
	}

	public byte[] getData() {
		return data;
	}

	public int getAPSCounter() {
		return apsCounter;
	}

	public int getStatus() {
		return status;
	}
}
