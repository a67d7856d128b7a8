/*
 * Supplies a DigestOutputStream for streamed hashing, or digests a whole array in one call.
 */
package com.zalnoren.mbs.services.crypt;

public interface MessageDigest {
    public DigestOutputStream getDigestStream(); 
    public byte[] digest(byte[] toDigest);
}
