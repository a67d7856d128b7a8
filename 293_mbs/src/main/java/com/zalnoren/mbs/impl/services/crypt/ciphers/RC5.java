/*
 * Runs RC5 on 32-bit words, taking the round count from mode, where -1 means 16. prepareKey
 * expands the key into an S table kept in an RC5Key together with the IV. crypt and decrypt then
 * process each 8-byte block with that table, in CBC when the key has an IV and ECB otherwise. The
 * rounds passed to crypt and decrypt must not exceed those given to prepareKey, since blocks read
 * S up to index 2*ROUNDS+1. The key's IV is never changed, so every crypt call starts its chain
 * from the same IV.
 */
package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.Cipher;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/**
 * RC5 32-bits encryption algorithm. RC5 is a fast encryption algorithm in Cipher
 * block chaining mode.
 */
public final class RC5 implements Cipher
{

	/**
	 * Block length in bytes; every input length must be a multiple of it.
	 */
	private static int blockSize = 8;

	/**
	 * Generates the RC5 key schedule.
	 * 
	 * @param key
	 *            the input key word
	 * @param iv
	 *            the initial vector in cipher block chaining mode
	 * @param mode
	 *            the number of rounds, -1 for 16
	 * 
	 * @return prepared RC5Key key.
	 */
	public Key prepareKey(byte[] key, byte[] iv, int mode)
	{
		int ROUNDS;
		if (mode == -1)
		{
			ROUNDS = 16;
		}
		else
		{
			ROUNDS = mode;
		}
		RC5Key rc5key = new RC5Key(key);
		rc5key.iv = iv;
		int i;
		int c = key.length;
		// S holds two words per round plus two, e.g. 34 for 16 rounds.
		int j = 2 * (ROUNDS + 1);
		int[] k = bytesToInts(key, 0, c);
		int[] S = new int[j];
		S[0] = -1209970333;
		for (i = 1; i < j; i++)
		{
			S[i] = S[i - 1] - 1640531527;
		}
		int k1Entry = 0;
		int k2Entry = 0;
		int k1E = 0;
		int k2E = 0;
		int t = 0;
		// Mixing runs three times over the longer of the key-word and S tables.
		if (k.length > S.length)
		{
			t = 3 * k.length;
		}
		else
		{
			t = 3 * S.length;
		}
		while (t > 0)
		{
			int sum = S[k1Entry] + k1E + k2E;
			k1E = (sum << 3) | (sum >>> 29);
			S[k1Entry] = k1E;
			sum = k[k2Entry] + k1E + k2E;
			// Java masks shift counts to 5 bits, so when the rotation amount is 0 the right shift
			// by 32 acts as a shift by 0 and the OR still yields sum unchanged.
			k2E = (sum << ((k1E + k2E) & 0x1f))
					| (sum >>> (32 - ((k1E + k2E) & 0x1f)));
			k[k2Entry] = k2E;
			k1Entry++;
			k1Entry %= S.length;
			k2Entry++;
			k2Entry %= k.length;
			t--;
		}
		rc5key.S = S;
		return rc5key;
	}

	/** Encrypts the data with the given key; mode gives the rounds, -1 for 16. */
	public byte[] crypt(byte[] data, Key key, int mode) throws CryptException
	{
		// A bad length throws IllegalArgumentException, not CryptException.
		if (data.length % blockSize != 0) { throw new IllegalArgumentException(
				"Data length must be devisable on 8!"); }
		int ROUNDS;
		if (mode == -1)
		{
			ROUNDS = 16;
		}
		else
		{
			ROUNDS = mode;
		}
		if (!(key instanceof RC5Key)) { throw new CryptException(
				"RC5 Exception: Not RC5 Key"); }
		RC5Key rc5key = (RC5Key) key;
		byte[] resultData = new byte[data.length];
		for (int i = 0; i < data.length; i += blockSize)
		{
			// Blocks must be processed in order, because encryptBlock chains each one with the
			// ciphertext already written to resultData.
			encryptBlock(data, resultData, i, rc5key.S, ROUNDS, rc5key.iv);
		}
		return resultData;
	}

	/** Decrypts the data with the given key; mode gives the rounds, -1 for 16. */
	public byte[] decrypt(byte[] data, Key key, int mode) throws CryptException
	{
		if (data.length % blockSize != 0) { throw new IllegalArgumentException(
				"Data length must be devisable on 8!"); }
		int ROUNDS;
		if (mode == -1)
		{
			ROUNDS = 16;
		}
		else
		{
			ROUNDS = mode;
		}
		if (!(key instanceof RC5Key)) { throw new CryptException(
				"RC5 Exception: Not RC5 Key"); }
		RC5Key rc5key = (RC5Key) key;
		byte[] resultData = new byte[data.length];
		for (int i = 0; i < data.length; i += blockSize)
		{
			decryptBlock(data, resultData, i, rc5key.S, ROUNDS);
		}
		// Chaining is undone after all blocks are decrypted: each byte is XORed with the untouched
		// ciphertext 8 bytes earlier in data, and the first block with the IV.
		if (rc5key.iv != null)
		{
			for (int i = resultData.length - 1; i >= blockSize; i--)
			{
				resultData[i] = (byte) (resultData[i] ^ data[i - blockSize]);
			}
			for (int i = 0; i < blockSize; i++)
			{
				resultData[i] = (byte) (resultData[i] ^ rc5key.iv[i]);
			}
		}
		return resultData;
	}

	protected void encryptBlock(byte[] data, byte[] resultData, int dataIndex,
			int[] S, int ROUNDS, byte[] iv)
	{
		// prevIndex starts one block back and is negative only for the first block, which uses the
		// IV instead.
		int i, d1 = 0, prevIndex = dataIndex - 8;
		int d2 = 0;
		if (iv != null)
		{
			// chain with the IV for the first block, else with the previous cipher block
			for (i = 0; i < (4); i++, dataIndex++, prevIndex++)
			{
				// (i & 3) << 3 gives shifts 0, 8, 16 and 24 for each word, so bytes are read
				// little-endian; adding equals OR because the bytes never overlap.
				d1 += ((data[dataIndex] ^ (prevIndex < 0 ? iv[i] : resultData[prevIndex])) & 255) << ((i & 3) << 3);
			}
			for (; i < (blockSize); i++, dataIndex++, prevIndex++)
			{
				d2 += ((data[dataIndex] ^ (prevIndex < 0 ? iv[i] : resultData[prevIndex])) & 255) << ((i & 3) << 3);
			}
		}
		else
		{
			for (i = 0; i < (4); i++, dataIndex++, prevIndex++)
			{
				d1 += (data[dataIndex] & 255) << ((i & 3) << 3);
			}
			for (; i < (blockSize); i++, dataIndex++, prevIndex++)
			{
				d2 += (data[dataIndex] & 255) << ((i & 3) << 3);
			}
		}
		// dataIndex has moved past the block, so prevIndex is reset to the block start, where the
		// result is written.
		prevIndex = dataIndex - blockSize;
		d1 += S[0];
		d2 += S[1];
		for (i = 1; i <= ROUNDS; i++)
		{
			d1 ^= d2;
			d1 = (d1 << (d2 & 0x1f)) | (d1 >>> (32 - (d2 & 0x1f)));
			d1 += S[2 * i];
			d2 ^= d1;
			d2 = (d2 << (d1 & 0x1f)) | (d2 >>> (32 - (d1 & 0x1f)));
			d2 += S[2 * i + 1];
		}
		intsToBytes(d1, d2, resultData, prevIndex);
	}

	protected void decryptBlock(byte[] data, byte[] resultData, int dataIndex,
			int[] S, int ROUNDS)
	{
		int i, d1 = 0;
		int d2 = 0;
		for (i = 0; i < (4); i++, dataIndex++)
		{
			d1 += (data[dataIndex] & 255) << (i << 3);
		}
		for (i = 0; i < (4); i++, dataIndex++)
		{
			d2 += (data[dataIndex] & 255) << (i << 3);
		}
		dataIndex -= blockSize;
		// Rounds run backwards, undoing each step by subtraction and right rotation.
		for (i = ROUNDS; i >= 1; i--)
		{
			d2 -= S[2 * i + 1];
			d2 = (d2 >>> (d1 & 0x1f)) | (d2 << (32 - (d1 & 0x1f)));
			d2 ^= d1;
			d1 -= S[2 * i];
			d1 = (d1 >>> (d2 & 0x1f)) | (d1 << (32 - (d2 & 0x1f)));
			d1 ^= d2;
		}
		d1 -= S[0];
		d2 -= S[1];
		intsToBytes(d1, d2, resultData, dataIndex);
	}

	private static final void intsToBytes(int d1, int d2, byte[] data, int dataIndex)
	{
		int i;
		for (i = 0; i < (4); i++, dataIndex++)
		{
			data[dataIndex] = (byte) (d1 >>> (i << 3));
		}
		for (i = 0; i < (4); i++, dataIndex++)
		{
			data[dataIndex] = (byte) (d2 >>> (i << 3));
		}
	}

	private static final int[] bytesToInts(byte[] data, int n, int c)
	{
		int i;
		// The byte count is rounded up to whole words: 5 bytes give 2 words, with the fifth byte
		// in the low byte of the second.
		int[] k = new int[(c + 3) >> 2];
		for (i = 0; i < c; i++, n++)
		{
			k[i >> 2] += (data[n] & 255) << ((i & 3) << 3);
		}
		return k;
	}

	public String toString()
	{
		return ("RC5");
	}
}
