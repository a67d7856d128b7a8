package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CRC check and link-key derivation for install codes.
 */
public final class InstallCodeUtils {
	/**
	 * Private constructor
	 */
	private InstallCodeUtils() {
	}

	/**
	 * Validates provided by the OEM install code. The install codes format - 18 bytes. Last 2 bytes are CRC of the first 16.
	 * 
	 * @param installCode
	 * @return true if success
	 */
	public static final boolean validateInstallCode(byte[] installCode) {
		// CRC-16 with polynomial 0x1021 and initial value 0xFFFF, feeding each data byte least
		// significant bit first. The array must hold at least 18 bytes, or an index exception is
		// thrown.
		int crc = 0xFFFF;
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 8; j++) {
				boolean dataBitValue = (installCode[i] >> j & 1) == 1;
				boolean topBitValue = (crc >> 15 & 1) == 1;
				crc <<= 1;

				if (topBitValue ^ dataBitValue) {
					crc ^= 0x1021;
				}
			}
		}

		// The 16-bit register is bit-reversed and then inverted. Because & binds tighter than ^,
		// the reversed value is masked first and XORed after.
		crc = Integer.reverse(crc << 16) & 0xFFFF ^ 0xFFFF;

		// The CRC is stored little-endian: low byte at index 16, high byte at 17.
		return ((crc & 0xFF) == (installCode[16] & 0xFF) && (crc >> 8 & 0xFF) == (installCode[17] & 0xFF));
	}

	/**
	 * Matyas-Meyer-Oseas hashing scheme
	 * 
	 * @param previous
	 * @param msg
	 * @param offset
	 * @return result hash
	 */
	public static final byte[] mmoHash(byte[] previous, byte[] msg, int offset) {
		// Encrypts one block keyed by the previous hash and then XORs in the message block. Both
		// previous and the block at offset must be 16 bytes.
		byte[] result = new byte[16];

		CBCBlockCipher cipher = new CBCBlockCipher(new AESLightEngine());
		cipher.init(true, new KeyParameter(previous));
		cipher.processBlock(msg, offset, result, 0);

		for (int i = 0; i < 16; i++) {
			result[i] ^= msg[offset++];
		}

		return result;
	}

	/**
	 * Makes hash of the provided install code and calculates the link key from it
	 * 
	 * @param installCode
	 * @return result hash
	 */
	public static final byte[] getLinkKey(byte[] installCode) {
		// The all-zero 16-byte start value acts as the initial chaining key.
		byte[] data = padding(installCode);
		byte[] result = new byte[16];
		int offset = 0;

		while (offset < data.length) {
			result = mmoHash(result, data, offset);
			offset += 16;
		}

		return result;
	}

	/**
	 * Adds padding to the provided data
	 * 
	 * @param data
	 * @return result padded data
	 */
	private static final byte[] padding(byte[] data) {
		int L = data.length;
		// Always at least two bytes longer than the input, rounded up to a multiple of 16. For
		// example, 18 bytes gives 32.
		byte[] result = new byte[L + 2 + 16 - (L + 2) % 16];
		System.arraycopy(data, 0, result, 0, data.length);
		result[L] = (byte) 0x80;
		// The last two bytes hold the bit length big-endian. For example, 18 bytes is 144 bits,
		// giving 0x00 and 0x90.
		result[result.length - 1] = (byte) (L << 3 & 0xFF);
		result[result.length - 2] = (byte) (L >> 5 & 0xFF);

		return result;
	}
}
