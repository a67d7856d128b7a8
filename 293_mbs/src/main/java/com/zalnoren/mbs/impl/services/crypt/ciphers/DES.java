/*
 * Encrypts and decrypts byte arrays with single DES, using BaseDES's generateKeys schedule and its
 * in-place codeBlock and decodeBlock routines on 8-byte blocks. The mode is ECB when the DESKey
 * has no IV and CBC when it has one. A negative mode makes crypt pad the plaintext and decrypt
 * strip that padding. Both methods write the last ciphertext block back into the key's IV, so
 * calls on one key continue one chain. Encrypting and then decrypting with the same key object
 * starts decryption from the wrong IV.
 */
package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/*
 * DES implementation I support two mode Electronic Code Book (ECB) It's
 * possible to use DES and TDES in cipher block chaining mode
 */

public final class DES extends BaseDES
{

	public byte[] crypt(byte[] edata, Key key, int mode) throws CryptException
	{
		// A negative mode turns on padding: any input length is then accepted, and a whole extra
		// block is added when the length is already a multiple of 8.
		boolean fill = (mode < 0);
		if (!(key instanceof DESKey)) { throw new CryptException(
				"DES Exception: encryption error - expected DESKey parameter."); }
		if (!fill && ((edata.length & 7) != 0)) { throw new CryptException(
				"DES Exception: encryption error - expected edata length devisible on 8."); }
		byte[] keyBytes = ((DESKey) key).b_key;
		byte[] iv = ((DESKey) key).b_IV;

		byte[][] deskeys = generateKeys(keyBytes);
		// size is the pad count: 13 bytes give size 8 - 5 = 3 and t = (1 + 1) * 8 = 16, while 16
		// bytes give size 8 and t = 24, a full block of eights.
		int size = BLOCK_SIZE - (edata.length & 7);
		int t = (edata.length >> BLOCK_SIZE_LOG_2) + (fill ? 1 : 0);
		t <<= BLOCK_SIZE_LOG_2;
		final byte[] data = new byte[t];
		System.arraycopy(edata, 0, data, 0, edata.length);
		int i = 0;
		// With more than one block, the first is chained and encoded here, leaving i at 8; a
		// single block is left to the last-block code below with i at 0.
		if (t != BLOCK_SIZE) {
			// the first block is chained with the IV
			if (iv != null) {
				for (; i < BLOCK_SIZE; i++) {
					data[i] ^= iv[i];
				}
			} else {
				i = BLOCK_SIZE;
			}
			codeBlock(data, 0, deskeys);
		}
		// all blocks but the last one
		for (; i < t - BLOCK_SIZE; i += BLOCK_SIZE) {
			if (iv != null) {
				for (int j = 0; j < BLOCK_SIZE; j++) {
					// Each byte is XORed with the ciphertext byte 8 before it, which an earlier
					// step already encoded; i walks forward and is then restored.
					data[i] ^= data[i - BLOCK_SIZE];
					i++;
				}
				i -= BLOCK_SIZE;
			}
			codeBlock(data, i, deskeys);
		}
		// Padding is written only after the earlier blocks are encoded, which works because it
		// lies wholly in the last block.
		if (fill) {
			for (int j = data.length - size; j < data.length; j++) {
				data[j] = (byte) size;
			}
		}
		if (iv != null) {
			if (fill) {
				// With an IV the final pad byte is one less than the count, e.g. 3 becomes 2, and
				// decrypt subtracts the extra one.
				data[data.length - 1] = (byte) --size;
			}
			if (t == BLOCK_SIZE) {
				for (int j = 0; j < BLOCK_SIZE; j++) {
					data[j] ^= iv[j];
				}
			} else {
				for (int j = 0; j < BLOCK_SIZE; j++) {
					data[i] ^= data[i - BLOCK_SIZE];
					i++;
				}
				i -= BLOCK_SIZE;
			}
		}
		codeBlock(data, i, deskeys);
		if (iv != null) {
			// The last ciphertext block becomes the key's IV, so the next crypt call chains on
			// from this one.
			System.arraycopy(data, i, ((DESKey) key).b_IV, 0, BLOCK_SIZE);
		}
		return (data);
	}

	public byte[] decrypt(byte[] data, Key key, int mode) throws CryptException
	{
		if ((data.length & 7) != 0) { throw new CryptException(
				"DES Exception: invalid data size."); }
		if (!(key instanceof DESKey)) { throw new CryptException(
				"DES Exception: expected DESKey parameter."); }
		final byte[] keyBytes = key.getEncoded();
		byte[] prevVector = null;
		final byte[][] deskeys = generateKeys(keyBytes);
		// The old IV is kept for the first block, and the key's IV is set to the last ciphertext
		// block before in-place decoding overwrites it.
		if (((DESKey) key).b_IV != null) {
			prevVector = new byte[BLOCK_SIZE];
			System.arraycopy(((DESKey) key).b_IV, 0, prevVector, 0, BLOCK_SIZE);
			System
					.arraycopy(data, data.length - BLOCK_SIZE, ((DESKey) key).b_IV,
							0, BLOCK_SIZE);
		}
		// Blocks are decoded from last to first so that the preceding ciphertext block is still
		// intact for the XOR; the inner loop moves i back to the previous block's start.
		for (int j, i = data.length - BLOCK_SIZE, d = data.length; i >= BLOCK_SIZE;) {
			decodeBlock(data, i, deskeys);
			if (prevVector != null) {
				for (j = 0; j < BLOCK_SIZE; j++) {
					data[--d] ^= data[--i];
				}
			} else {
				i -= BLOCK_SIZE;
			}
		}
		decodeBlock(data, 0, deskeys);
		if (prevVector != null) {
			for (int j = 0; j < BLOCK_SIZE; j++) {
				data[j] ^= prevVector[j];
			}
		}
		// Without padding, the caller's array, decoded in place, is returned.
		if (mode >= 0) { return data; }
		// For 16 bytes ending in 3 without an IV, 13 remain; with an IV the byte is 2 and the
		// extra decrement gives 13 again.
		int size = data.length - data[data.length - 1];
		if (prevVector != null) {
			size--;
		}
		byte[] edata = new byte[size];
		System.arraycopy(data, 0, edata, 0, size);
		return edata;
	}

	public Key prepareKey(byte[] keyBytes, byte[] iv, int mode)
			throws CryptException
	{
		return (new DESKey(keyBytes, iv));
	}

	public String toString()
	{
		return ("DES");
	}

}
