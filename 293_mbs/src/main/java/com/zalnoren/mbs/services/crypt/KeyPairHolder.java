/*
 * Holds a key pair behind operations: callers get the public key and the certificate chain, then
 * ask for encryption, decryption, signing from a DigestOutputStream or a negotiated key; no method
 * returns a private key.
 */
package com.zalnoren.mbs.services.crypt;

public interface KeyPairHolder{

  public PublicKey getPublicKey();
  public byte[][] getCertificateChain();
  public byte[] encrypt(PublicKey pKey, byte[] data, String algorithm)
  throws CryptException;
  public byte[] decrypt(PublicKey pKey, byte[] data, String algorithm)
  throws CryptException;
  public byte[] sign(DigestOutputStream dos, byte[] algOID, byte algType, String algorithm)
  throws CryptException;
  public byte[] getNegotiatedKey(PublicKey side2Pub, String algorithm)
  throws CryptException;
  public boolean isDynamic();
}
