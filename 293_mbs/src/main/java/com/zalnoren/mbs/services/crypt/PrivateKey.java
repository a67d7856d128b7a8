/*
 * Wraps a private value as a BigInteger. Byte input is read as unsigned and toByteArray drops the
 * sign byte, so bytes round-trip except for leading zeros; toString prints hex in groups of four.
 */
package com.zalnoren.mbs.services.crypt;

import java.math.BigInteger;

public class PrivateKey{
  public BigInteger privateKey;

  public PrivateKey(byte[] privKey){
    privateKey = Auxil.toBigInteger(privKey);
  }

  public PrivateKey(BigInteger privKey){
    privateKey = privKey;
  }

  public PrivateKey(KeyPair keyPair){
    privateKey = keyPair.privateKey.privateKey;
  }

  public byte[] toByteArray(){
    return Auxil.toByteArray(privateKey);
  }

  public String toString(int nBlocks){
    return "PrivateKey :\n" +
           (privateKey != null ? Auxil.parseString(privateKey.toString(16), nBlocks) :
            "null");
  }

  public String toString(){
    return toString(16);
  }
}
