/*
 * Contract for a public-key algorithm. createParams sizes parameters from a key length, and
 * createKeyPair builds keys from them. The resulting pair then drives encrypt, decrypt, sign,
 * verify and getNegotiatedKey against another party's PublicKey. The to methods rebuild params,
 * public keys and pairs from encoded bytes.
 */
package com.zalnoren.mbs.services.crypt;

import java.math.BigInteger;

public interface PKAlgorithm{
    public static final BigInteger ZERO = new BigInteger("0");
    public static final BigInteger ONE = new BigInteger("1");

    /**
     * Type codes returned by getType. KeyPairManager stores the type in the low three bits of its
     * first byte, so only codes 0 to 6 fit there.
     */
    public static final byte NULL = -1;
    public static final byte X509 = 0;
    public static final byte WTLS = 1;
    public static final byte PLAIN = 2;
    public static final byte RSA = 3;
    public static final byte DH = 4;
    public static final byte DSA = 5;
    public static final byte EC = 6;

    public Params createParams(int keyLength);

    public KeyPair createKeyPair(Params params);

    public KeyPair createKeyPair(Params params, BigInteger Xa);

    public byte[] encrypt(KeyPair keyPair,
                          PublicKey aPublicKey,
                          byte[] toEncrypt);

    public byte[] decrypt(KeyPair keyPair,
                          PublicKey aPublicKey,
                          byte[] toDecrypt)
        throws CryptException;

    public byte[] sign(KeyPair keyPair, DigestOutputStream dos, byte[] algOID, byte algType)
        throws CryptException;

    public boolean verify(PublicKey publicKey,
                          DigestOutputStream dos,
                          byte[] algOID,
                          byte[] msgToSign,
                          byte algType)
        throws CryptException;

    public byte[] getNegotiatedKey(KeyPair keyPair, PublicKey aPublicKey);

    public byte getType();

    public String getName();

    public Params toParams(byte[] encoded) throws CryptException;

    public PublicKey toPublicKey(byte[] encoded);

    public KeyPair toKeyPair(byte[] encoded) throws CryptException;
}
