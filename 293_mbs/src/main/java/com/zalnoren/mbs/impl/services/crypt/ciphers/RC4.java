/*
 * Runs the RC4 stream cipher: prepareKey builds a 256-byte permutation from the key bytes, and
 * doSteps XORs data with the keystream. The permutation and the x and y indices live in the RC4Key
 * and advance with every call, so calls continue one stream. Decrypting therefore needs a key
 * freshly prepared from the same bytes.
 */
package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.Cipher;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/**
 * Ron's Cipher #4 encryption algorithm. RC4 is a fast stream encryption
 * algorithm.
 */
public class RC4 implements Cipher
{
	public Key prepareKey(byte[] key, byte[] iv, int mode) throws CryptException
	{
		if ((key == null) || (iv != null))
		{
			throw new CryptException("RC4 Exception: Incorrect Key parameters");
		}
		RC4Key rc4key = new RC4Key();
		rc4key.state = new byte[256];
		for (int s = 0; s < 256; s++)
		{
			rc4key.state[s] = (byte) s;
		}
		rc4key.x = 0;
		rc4key.y = 0;
		int e1 = 0;
		int e2 = 0;
		for (int s = 0; s < 256; s++)
		{
			// Adding signed bytes and masking with 0xff gives the same index as unsigned
			// arithmetic, since the two differ by multiples of 256.
			e2 = (key[e1] + rc4key.state[s] + e2) & 0xff;
			swapByte(rc4key.state, s, e2);
			e1++;
			e1 %= key.length;
		}
		return rc4key;

	}

	public byte[] crypt(byte[] edata, Key key, int mode) throws CryptException
	{
		byte[] data = new byte[edata.length];
		System.arraycopy(edata, 0, data, 0, edata.length);
		return (doSteps(data, key, mode));
	}

	public byte[] decrypt(byte[] data, Key key, int mode) throws CryptException
	{
		return (doSteps(data, key, mode));
	}

	public String toString()
	{
		return ("RC4 encoding.");
	}

	private byte[] doSteps(byte[] data, Key key, int mode)
			throws CryptException
	{
		if (!(key instanceof RC4Key))
		{
			throw new CryptException("RC4 Exception: Key instance must be RC4Key.");
		}
		RC4Key rc4key = (RC4Key) key;
		int x = rc4key.x;
		int y = rc4key.y;
		int xorIndex;
		for (int s = 0; s < data.length; s++)
		{
			x = (x + 1) & 0xff;
			y = (rc4key.state[x] + y) & 0xff;
			swapByte(rc4key.state, x, y);
			xorIndex = (rc4key.state[x] + rc4key.state[y]) & 0xff;
			data[s] = (byte) (data[s] ^ rc4key.state[xorIndex]);
		}
		// Storing x and y as signed bytes loses nothing, because each use adds and masks with
		// 0xff: 255 is stored as -1, and -1 + 1 masks to 0.
		rc4key.x = (byte) x;
		rc4key.y = (byte) y;
		return data;
	}

	private void swapByte(byte[] arr, int ind1, int ind2)
	{
		byte tmp = arr[ind1];
		arr[ind1] = arr[ind2];
		arr[ind2] = tmp;
	}
}
