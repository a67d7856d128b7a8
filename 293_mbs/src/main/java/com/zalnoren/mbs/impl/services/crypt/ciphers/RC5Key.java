/*
 * Holds RC5's raw key bytes, IV and S table; RC5.prepareKey fills S and iv, storing the arrays by
 * reference.
 */
package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.Key;

final public class RC5Key implements Key
{
	int[] S;

	byte[] iv;

	private byte[] keyBytes;

	public RC5Key(byte[] key)
	{
		keyBytes = key;
	}

	public String getAlgorithm()
	{
		return "RC5";
	}

	public String getFormat()
	{
		return null;
	}

	public byte[] getEncoded()
	{
		return keyBytes;
	}

}
