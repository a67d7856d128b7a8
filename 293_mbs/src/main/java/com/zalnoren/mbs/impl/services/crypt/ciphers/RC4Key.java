package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.Key;

/**
 * RC4Key implements
 * <code>com.zalnoren.mbs.services.crypt.Key</code> interface and suports RC4
 * algorith.
 */

public class RC4Key implements Key
{
	/** Current state */
	public byte x;

	/** Current state */
	public byte y;

	/** Instance of key encoded bytes */
	public byte[] state;

	public String getAlgorithm()
	{
		return "RC4";
	}

	public byte[] getEncoded()
	{
		// Returns the live state array, which every crypt or decrypt call changes.
		return state;
	}

	public String getFormat()
	{
		// Returns the text "null", not a null reference.
		return "null";
	}

}
