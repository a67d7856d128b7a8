/*
 * Exposes a key's algorithm name, its format name and its encoded bytes.
 */
package com.zalnoren.mbs.services.crypt;

public interface Key {
  
  public String getAlgorithm();
  public String getFormat();
  public byte[] getEncoded();
}
