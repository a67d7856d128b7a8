/*
 * prepareKey turns raw key bytes, an IV and a mode into a Key, which crypt and decrypt then take
 * with a padding mode.
 */
package com.zalnoren.mbs.services.crypt;

public interface Cipher {

    public byte[] crypt(byte[] data, Key key, int padModeToBeUsed)
        throws CryptException;

    public byte[] decrypt(byte[] cdata, Key key, int padModeUsed)
            throws CryptException;

    public Key prepareKey(byte[] key, byte[] IV, int mode)
            throws CryptException;
}
