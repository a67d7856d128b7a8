/*
 * Base for public keys holding algorithm params and the public value, with type, name and ASN form
 * supplied by subclasses. The byte form is two blocks with two-byte length prefixes, the value
 * first and then the params, written by toByteArray and read back in that order by set(byte[]).
 */
package com.zalnoren.mbs.services.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public abstract class PublicKey{
  public Params params;
  public BigInteger publicKey;

  public void set(Params params, BigInteger publicKey){
    this.params = params;
    this.publicKey = publicKey;
  }

  /**
   * params must already exist, because its own set parses the second block; the value is read as
   * unsigned.
   */
  public void set(byte[] encoded){
    ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
    publicKey = Auxil.toBigInteger( Auxil.get(bais, 2) );
    params.set( Auxil.get(bais, 2) );
  }

  /**
   * BigInteger.toByteArray may add a sign byte, which set reads back as the same non-negative
   * value. Any failure here, such as null params, returns null.
   */
  public byte[] toByteArray(){
    try{
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Auxil.add(baos, publicKey.toByteArray(), 2);
      Auxil.add(baos, params.toByteArray(), 2);
      return baos.toByteArray();
    }catch(Exception e){
      return null;
    }
  }

  public abstract byte getType();

  public abstract String getName();

  public int getLength(){
    return params == null ? 0 : params.getLength();
  }

  public abstract byte[] getASNForm() throws CryptException,
                                             IOException;

  public abstract void fromASNForm(byte[] asn) throws CryptException,
                                                      IOException;

  public String toString(int nBlocks){
    return (params != null ? params.toString(nBlocks) : "Params : null") +
           "\nPublicKey :\n" +
           (publicKey != null ? Auxil.parseString(publicKey.toString(16), nBlocks) :
            "null");
  }

  public String toString(){
    return toString(16);
  }

}
