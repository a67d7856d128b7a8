/*
 * Encrypts and decrypts with triple DES using the three key parts of a TDESKey. Each block is
 * encoded with the first schedule, decoded with the second and encoded with the third, and
 * decryption applies these in reverse. Chaining, padding and IV handling follow the same scheme as
 * DES: ECB without an IV, CBC with one, and a negative mode to pad and unpad. After each call the
 * last ciphertext block is written back into the key's IV.
 */
package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/*
 * TDES implementation I support two modes Electronic Code Book (ECB) and
 * Cipher Block Chaining (CBC)
 */
public final class TDES extends BaseDES
{

	public byte[] crypt(byte[] edata, Key key, int mode) throws CryptException
	{
		boolean fill = (mode < 0);

		if (!(key instanceof TDESKey)) { throw new CryptException(
				"TDES Exception: encryption error - expected TDESKey parameter."); }
		if (!fill && ((edata.length & 7) != 0)) { throw new CryptException(
				"TDES Exception: encryption error - expected edata length devisible on 8."); }

		// getKeys supplies three key parts, each turned into its own schedule.
		byte[][] keyBytes = ((TDESKey) key).getKeys();
		byte[][][] deskeys = new byte[3][16][8];
		byte[] iv = ((TDESKey) key).getIV();
		deskeys[0] = generateKeys(keyBytes[0]);
		deskeys[1] = generateKeys(keyBytes[1]);
		deskeys[2] = generateKeys(keyBytes[2]);

		// 5 bytes with padding give size 3 and t = 8, a single block, which skips the first-block
		// step.
		int size = BLOCK_SIZE - (edata.length & 7);
		int t = (edata.length >> BLOCK_SIZE_LOG_2) + (fill ? 1 : 0);
		t <<= BLOCK_SIZE_LOG_2;
		final byte[] data = new byte[t];
		System.arraycopy(edata, 0, data, 0, edata.length);

		int i = 0;
		if (t != BLOCK_SIZE)
		{
			// the first block is chained with the IV
			if (iv != null)
			{
				for (; i < BLOCK_SIZE; i++)
				{
					data[i] ^= iv[i];
				}
			}
			else
			{
				i = BLOCK_SIZE;
			}
			// The encode, decode, encode order must mirror the decode, encode, decode order in
			// decrypt.
			codeBlock(data, 0, deskeys[0]);
			decodeBlock(data, 0, deskeys[1]);
			codeBlock(data, 0, deskeys[2]);
		}
		// all blocks but the last one
		for (; i < t - BLOCK_SIZE; i += BLOCK_SIZE)
		{
			if (iv != null)
			{
				for (int j = 0; j < BLOCK_SIZE; j++)
				{
					// Each block is chained with the preceding block, which is already fully
					// triple-encoded.
					data[i] ^= data[i - BLOCK_SIZE];
					i++;
				}
				i -= BLOCK_SIZE;
			}
			codeBlock(data, i, deskeys[0]);
			decodeBlock(data, i, deskeys[1]);
			codeBlock(data, i, deskeys[2]);
		}
		if (fill)
		{ // pad the last block with size bytes
			for (int j = data.length - size; j < data.length; j++)
			{
				data[j] = (byte) size;
			}
		}
		if (iv != null)
		{
			if (fill)
			{
				// With an IV the final pad byte is one less than the pad count; decrypt subtracts
				// one more to get the plaintext length.
				data[data.length - 1] = (byte) --size;
			}
			// A single block is chained with the IV here, because the first-block step was
			// skipped.
			if (t == BLOCK_SIZE)
			{
				for (int j = 0; j < BLOCK_SIZE; j++)
				{
					data[j] ^= iv[j];
				}
			}
			else
			{
				for (int j = 0; j < BLOCK_SIZE; j++)
				{
					data[i] ^= data[i - BLOCK_SIZE];
					i++;
				}
				i -= BLOCK_SIZE;
			}
		}
		codeBlock(data, i, deskeys[0]);
		decodeBlock(data, i, deskeys[1]);
		codeBlock(data, i, deskeys[2]);
		if (iv != null)
		{
			// Writing the last ciphertext block into b_IV makes the next crypt call continue the
			// chain.
			System.arraycopy(data, i, ((TDESKey) key).b_IV, 0, BLOCK_SIZE);
		}
		return (data);
	}

	public byte[] decrypt(byte[] data, Key key, int mode) throws CryptException
	{
		if ((data.length & 7) != 0) { throw new CryptException(
				"TDES Exception: invalid data size."); }
		if (!(key instanceof TDESKey)) { throw new CryptException(
				"TDES Exception: invalid parameter."); }
		byte[][] keyBytes = ((TDESKey) key).getKeys();
		byte[][][] deskeys = new byte[3][16][8];
		byte[] prevVector = null;
		deskeys[0] = generateKeys(keyBytes[0]);
		deskeys[1] = generateKeys(keyBytes[1]);
		deskeys[2] = generateKeys(keyBytes[2]);
		// The old IV is saved for the first block, and b_IV is replaced by the last ciphertext
		// block before in-place decoding overwrites it.
		if (((TDESKey) key).b_IV != null)
		{
			prevVector = new byte[BLOCK_SIZE];
			System.arraycopy(((TDESKey) key).b_IV, 0, prevVector, 0, BLOCK_SIZE);
			System.arraycopy(data, data.length - BLOCK_SIZE, ((TDESKey) key).b_IV,
					0, BLOCK_SIZE);
		}
		// Decoding runs from the last block back so that each previous ciphertext block is
		// unchanged when it is XORed in.
		for (int j, i = data.length - BLOCK_SIZE, d = data.length; i >= BLOCK_SIZE;)
		{
			decodeBlock(data, i, deskeys[2]);
			codeBlock(data, i, deskeys[1]);
			decodeBlock(data, i, deskeys[0]);
			if (prevVector != null)
			{
				for (j = 0; j < BLOCK_SIZE; j++)
				{
					// The left index --d is evaluated first, so data[d] on the right reads the
					// same, already decremented position.
					data[--d] = (byte) (data[d] ^ data[--i]);
				}
			}
			else
			{
				i -= BLOCK_SIZE;
			}
		}
		decodeBlock(data, 0, deskeys[2]);
		codeBlock(data, 0, deskeys[1]);
		decodeBlock(data, 0, deskeys[0]);
		if (prevVector != null)
		{
			for (int j = 0; j < BLOCK_SIZE; j++)
			{
				data[j] ^= prevVector[j];
			}
		}
		if (mode >= 0) { return data; }
		// 5 padded bytes with an IV give 8 bytes ending in 2, so size is 8 - 2 - 1 = 5.
		int size = data.length - data[data.length - 1];
		if (prevVector != null)
		{
			size--;
		}
		byte[] edata = new byte[size];
		System.arraycopy(data, 0, edata, 0, size);
		return edata;
	}

	public Key prepareKey(byte[] k, byte[] iv, int mode)
			throws CryptException
	{
		return (new TDESKey(k, iv));
	}

	public String toString()
	{
		return ("TDES");
	}

}
