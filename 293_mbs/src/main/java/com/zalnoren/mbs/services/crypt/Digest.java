/*
 * Incremental hashing contract: update overloads feed bytes, digest returns the result, and reset
 * starts over.
 */
package com.zalnoren.mbs.services.crypt;

public interface Digest {
    void update(byte b);

    void update(byte[] b, int offset, int len);

    void update(byte[] b);
    byte[] digest();
    byte[] digest(byte[] mes);
    void reset();
    String getAlgorithm();
    int getLength();
}
