/*
 * Adapts a Digest to an OutputStream, so code that writes to a stream feeds the hash. Each write
 * overload forwards to update, and the remaining methods pass straight through.
 */
package com.zalnoren.mbs.services.crypt;

import java.io.OutputStream;

public class DigestOutputStream extends OutputStream{
  private Digest digest;

  public DigestOutputStream(Digest digest){
    this.digest = digest;
  }

  public void write(byte[] buff){
    digest.update(buff);
  }

  public void write(byte[] buff, int offset, int length){
    digest.update(buff, offset, length);
  }

  /**
   * Only the low 8 bits are kept, so 0x1FF is hashed as 0xFF.
   */
  public void write(int b){
    digest.update( (byte)b );
  }

  public byte[] digest(){
    return digest.digest();
  }

  public void reset(){
    digest.reset();
  }

  public String getAlgorithm(){
    return digest.getAlgorithm();
  }

  public int getLength(){
    return digest.getLength();
  }

}
