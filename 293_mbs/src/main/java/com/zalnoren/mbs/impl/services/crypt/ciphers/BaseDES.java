package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.Cipher;
import com.zalnoren.mbs.services.crypt.CryptException;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block operations that DES and TDES build their modes on: one 8-byte block is encrypted
 * or decrypted in place with the Java platform's DES cipher.
 */
abstract class BaseDES implements Cipher {

	/** The DES block size in bytes. */
	static final int BLOCK_SIZE = 8;

	/** log2 of {@link #BLOCK_SIZE}. */
	static final int BLOCK_SIZE_LOG_2 = 3;

	/**
	 * One Cipher per thread, because javax.crypto.Cipher instances hold state and must not be
	 * shared between threads.
	 */
	private static final ThreadLocal<javax.crypto.Cipher> DES = new ThreadLocal<javax.crypto.Cipher>();

	/**
	 * Prepares an 8-byte DES key for {@link #codeBlock} and {@link #decodeBlock}.
	 */
	byte[][] generateKeys(byte[] key) throws CryptException {
		if (key == null || key.length != BLOCK_SIZE) {
			throw new CryptException("DES Exception: the key must be " + BLOCK_SIZE + " bytes long.");
		}
		// The key is cloned, so later changes to the caller's array do not affect it. Only keys[0]
		// is ever used.
		return new byte[][] {key.clone()};
	}

	/** Encrypts the block at offset in place. */
	void codeBlock(byte[] data, int offset, byte[][] keys) throws CryptException {
		block(javax.crypto.Cipher.ENCRYPT_MODE, data, offset, keys);
	}

	/** Decrypts the block at offset in place. */
	void decodeBlock(byte[] data, int offset, byte[][] keys) throws CryptException {
		block(javax.crypto.Cipher.DECRYPT_MODE, data, offset, keys);
	}

	private static void block(int mode, byte[] data, int offset, byte[][] keys) throws CryptException {
		try {
			javax.crypto.Cipher des = DES.get();
			if (des == null) {
				des = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
				DES.set(des);
			}
			// Re-initialised on every block, because this thread's Cipher may be in the other mode
			// or hold another key.
			des.init(mode, new SecretKeySpec(keys[0], "DES"));
			// Input and output are the same range, so the block is overwritten; data needs 8 bytes
			// from offset.
			des.doFinal(data, offset, BLOCK_SIZE, data, offset);
		} catch (GeneralSecurityException e) {
			throw new CryptException("DES Exception: " + e.getMessage());
		}
	}
}
