/*
 * Hands out byte buffers with a fill length from two lazily created pools, one of 200-byte and one
 * of 1024-byte arrays. Larger requests get an unpooled buffer. Each pool's prototype Buffer makes
 * new instances through getInstance. Callers return buffers with freeBuffer, and clear discards
 * both pools.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.io.UnsupportedEncodingException;

final class Buffer implements ObjectCreator {
  private static int SMALL = 200;
  private static int BIG = 1024;
  private static ObjectPool smallPool = null;
  private static ObjectPool bigPool = null;
  static Object SYNC = new Object();

  protected byte[] buff;
  protected int len = 0;
  protected int bufferSize;

  public static void init() {
    smallPool = new ObjectPool(new Buffer(SMALL), 10, 2, 0);

    bigPool = new ObjectPool(new Buffer(BIG), 10, 2, 0);
  }

  public Buffer(int size) {
    bufferSize = size;
  }

  @Override
  public Object getInstance() {
    Buffer tmp = new Buffer(bufferSize);
    tmp.buff = new byte[bufferSize];
    return tmp;
  }

  /**
   * Sizes above 1024 bypass the pools. Sizes of 200 or less come from the small pool and the rest
   * from the big pool, so a request for 500 gets a 1024-byte array.
   */
  public static Buffer getBuffer(int size) {
    if (size > BIG) {
      Buffer tmp = new Buffer(size);
      tmp.buff = new byte[size];
      return tmp;
    }
    // Only smallPool is tested, since init creates both pools together.
    synchronized (SYNC) {
      if (smallPool == null) {
        init();
      }
    }

    if (size <= SMALL) {
      return (Buffer) smallPool.getObject();
    }
    return (Buffer) bigPool.getObject();
  }

  public static Buffer getBigBuffer() {
    synchronized (SYNC) {
      if (smallPool == null) {
        init();
      }
    }
    Object o = bigPool.getObject();
    return (Buffer) o;
  }

  public static Buffer getSmallBuffer() {
    synchronized (SYNC) {
      if (smallPool == null) {
        init();
      }
    }
    Object o = smallPool.getObject();
    return (Buffer) o;
  }

  /**
   * Does nothing once the pools are cleared. Arrays shorter than 1024 go to the small pool and the
   * rest to the big pool, so any buffer of 1024 bytes or more is released to the big pool.
   */
  public void freeBuffer() {
    if (smallPool == null) {
      return;
    }
    len = 0; // let buff be clean
    if (buff.length < BIG) {
      smallPool.releaseObject(this);
    } else {
      bigPool.releaseObject(this);
    }
  }

  /**
   * Grows the array by bufferSize bytes and keeps the first len bytes; a 200-byte array becomes
   * 400.
   */
  public void expand() {
    byte[] bb = new byte[buff.length + bufferSize];
    System.arraycopy(buff, 0, bb, 0, len);
    buff = bb;
  }

  /**
   * Decodes with the platform default charset.
   */
  public String getString() {
    return new String(buff, 0, len);
  }

  public String getString(String charEnc) throws UnsupportedEncodingException {
    if (buff == null) {
      return null;
    }
    return new String(buff, 0, len, charEnc);
  }

  public static void clear() {
    synchronized (SYNC) {
      if (smallPool == null) {
        return;
      }

      smallPool.clear();
      bigPool.clear();

      smallPool = null;
      bigPool = null;
    }
  }
}
