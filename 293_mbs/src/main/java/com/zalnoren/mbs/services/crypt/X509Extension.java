/*
 * Contract for a certificate extension: code and decode convert it to and from bytes, and the
 * getters give its ID, its OID as integers, and its value as text or bytes.
 */
package com.zalnoren.mbs.services.crypt;

import java.io.IOException;

public interface X509Extension{

  public byte[] code() throws CryptException,
                              IOException;

  public void decode(byte[] encoded) throws CryptException;

  public String getID();

  public String getValue();

  public int[] getOID();

  public byte[] getByteArrValue();
}
