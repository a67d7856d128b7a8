/*
 * Base for algorithm parameters that subclasses encode and decode; length is public, read by
 * getLength and written by KeyPairManager.decode.
 */
package com.zalnoren.mbs.services.crypt;

import java.math.BigInteger;

public abstract class Params{
  public static final BigInteger ZERO = new BigInteger("0");
  public static final BigInteger ONE = new BigInteger("1");
  public int length = 0;
  public abstract void set(byte[] encoded);
  public abstract byte[] toByteArray();
  public abstract String toString(int nBlocks);

  public int getLength(){
    return length;
  }

  public String toString(){
    return toString(16);
  }
}
