/*
 * Builds and sends AT commands that write Telegesis S registers through the communicator. Both
 * setRegister forms delegate to one private payload builder, which lays out ATS, the register id
 * as two hex characters, an optional bit digit, '=', the value unchanged, an optional ':' plus
 * PASSWORD, and CR LF. The public static form returns those bytes without sending them.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class SRegisterManager {
	
	Communicator communicator;
	Log log;
	
	public SRegisterManager(final Communicator communicator, final Log log) {
		this.communicator = communicator;
		this.log = log;
	}

	/**
	 * Sets a value to an S register - eg. S00=F021F52. Value is left as is. Hex conversion is needed where
	 * applicable.
	 * @param id - the register number
	 * @param value - the value to be set
	 * @param password - whether to append :<password> to the command
	 * @throws IOException
	 */
	public void setRegister(final int id, final String value, final boolean password) throws IOException {
		communicator.sendPacket(getSetRegisterPayload(id, value, password));
		if (log.getDebug())
			log.debug("Register S" + Integer.toHexString(id) + " set to " + value, null);
	}

	/**
	 * Same as the three-argument form but also writes a bit digit; the debug message leaves the
	 * bit out.
	 */
	public void setRegister(final int id, final int bit,final String value, final boolean password) throws IOException {
		communicator.sendPacket(getSetRegisterPayload(id, bit, value, password));
		if (log.getDebug())
			log.debug("Register S" + Integer.toHexString(id) + " set to " + value, null);
	}

	public static byte[] getSetRegisterPayload(final int id, final String value, final boolean password) {
		return getSetRegisterPayload(id, -1, value, password);
	}

	/**
	 * The array size is fixed in advance: 6 covers ATS, two id characters and '=', 1 more is for a
	 * bit, 9 for ':' plus PASSWORD (so an 8-byte PASSWORD and a two-character id are assumed), and
	 * 2 for CR LF. Example: id 0x12 with value "ABC", no bit and no password gives 6+3+2 = 11
	 * bytes.
	 */
	private static byte[] getSetRegisterPayload(final int id, final int bit,final String value, final boolean password) {
		final byte[] bytes = value.getBytes();
		final byte[] result = new byte[6 + (bit < 0 ? 0 : 1) + bytes.length + (password ? 9 : 0) + 2];
		int resultOffset = 0;
		result[resultOffset++] = TelegesisConstants.ATS[0];
		result[resultOffset++] = TelegesisConstants.ATS[1];
		result[resultOffset++] = TelegesisConstants.ATS[2];
		resultOffset = TelegesisUtils.writeValueAsHexString(id, 2, result, resultOffset);
		// A negative bit means no bit field; otherwise only the first character of the decimal bit
		// number is written, so one digit per bit holds for bits 0 to 9.
		if(bit>=0)
			result[resultOffset++] = String.valueOf(bit).getBytes()[0];
		result[resultOffset++] = '=';
		System.arraycopy(bytes, 0, result, resultOffset, bytes.length);
		resultOffset += bytes.length;

		if (password) {
			result[resultOffset++] = ':';
			System.arraycopy(TelegesisConstants.PASSWORD, 0, result, resultOffset, TelegesisConstants.PASSWORD.length);
			resultOffset += TelegesisConstants.PASSWORD.length;
		}

		result[resultOffset++] = 0x0D;
		result[resultOffset++] = 0x0A;
		return result;
	}
}
