package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/**
 * DESKey implements
 * <code>com.zalnoren.mbs.services.crypt.Key</code>
 * interface and suports DES algorith only.
 */
public class DESKey implements Key
{

	/** DES key size in bytes (64 bit). */
	public static final byte DES_KEY_SIZE = 8;

	/**
	 * DES.crypt and DES.decrypt overwrite this with the last cipher block on every call, so one
	 * key carries one chain.
	 */
	byte[] b_IV = null;

	byte[] b_key = null;

	/**
	 * Creates new DESKey.
	 * 
	 * @param keyBytes
	 *            the key bytes.
	 * @param iv
	 *            the synchronization vector of block encoding mode.
	 * @throws CryptException
	 *             when the key is null or the key or IV size is invalid.
	 */
	public DESKey(byte[] keyBytes, byte[] iv) throws CryptException
	{
		setKey(keyBytes);
		setIV(iv);
	}

	/**
	 * Set initialization vector for cipher block chaining mode. A null IV is
	 * ignored; without an IV the default Electronic Code Book mode is applied.
	 * 
	 * @param iv
	 *            the synchronization vector of block encoding mode.
	 * @throws CryptException
	 *             when the IV size is invalid.
	 */
	public void setIV(byte[] iv) throws CryptException
	{
		// A null IV leaves any earlier IV in place; from the constructor that means ECB mode.
		if (iv == null) { return; }
		if (iv.length != DES_KEY_SIZE) { throw new CryptException(
				"DESKey Exception: invalid IV key size " + iv.length); }
		// The bytes are copied, so later changes to the caller's array do not alter the key.
		this.b_IV = new byte[DES_KEY_SIZE];
		System.arraycopy(iv, 0, this.b_IV, 0, DES_KEY_SIZE);
	}

	public byte[] getEncoded()
	{
		// Returns a copy, so callers cannot change the key bytes.
		byte[] r = new byte[b_key.length];
		System.arraycopy(b_key, 0, r, 0, b_key.length);
		return r;
	}

	public String getAlgorithm()
	{
		return "DES";
	}

	public String getFormat()
	{
		return null;
	}

	private void setKey(byte[] key) throws CryptException
	{
		// The key must be exactly 8 bytes long; its bytes are copied.
		if (key == null) { throw new CryptException("DESKey Exception: null key."); }
		if (key.length != DES_KEY_SIZE) { throw new CryptException(
				"DESKey Exception: invalid key size " + key.length); }
		this.b_key = new byte[DES_KEY_SIZE];
		System.arraycopy(key, 0, this.b_key, 0, DES_KEY_SIZE);
	}

}
