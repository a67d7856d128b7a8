/*
 * Holds a public key and an optional private key, with byte encoding delegated to KeyPairManager,
 * either a given instance or its static methods. getType and getName read the public key, so it
 * must be set first, including before set(encoded), whose decoder checks the type and fills that
 * key in place.
 */
package com.zalnoren.mbs.services.crypt;

public class KeyPair{
  public PublicKey publicKey;
  public PrivateKey privateKey;

  public KeyPair(){
  }

  public KeyPair(PublicKey publicKey){
    this.publicKey = publicKey;
  }

  public KeyPair(PublicKey publicKey, PrivateKey privateKey){
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  public void set(KeyPairManager manager, byte[] encoded)
  throws CryptException{
    manager.decodeKeyPair(this, encoded);
  }

  public void set(byte[] encoded)
  throws CryptException{
    set(new KeyPairManager(), encoded);
  }

  public byte[] toByteArray(KeyPairManager manager)
  throws CryptException{
    return manager.encodeKeyPair(this);
  }

  public byte[] toByteArray()
  throws CryptException{
    return KeyPairManager.encode(this);
  }

  public byte getType(){
    return publicKey.getType();
  }

  public String getName(){
    return publicKey.getName();
  }

  public String toString(int nBlocks){
    return (publicKey != null ? publicKey.toString(nBlocks) : "null") +
           "\n" +
           (privateKey != null ? privateKey.toString(nBlocks) : "null");
  }

  public String toString(){
    return toString(16);
  }

}
