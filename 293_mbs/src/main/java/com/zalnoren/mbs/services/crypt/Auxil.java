/*
 * Static helpers for length-prefixed byte blocks, used by the key encoders. A block is a
 * big-endian length of one to three bytes followed by its bytes, either inserted into an array
 * (add, extract, getN) or streamed (add and get on streams). Writer and reader must agree on the
 * prefix width, or every later block is read from the wrong offset. The class also converts
 * between BigInteger and unsigned bytes, groups hex strings for display, and prints arrays while
 * debug is set.
 */
package com.zalnoren.mbs.services.crypt;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class Auxil{
  /**
   * Gates both print methods; it starts true, so output appears unless a caller clears it.
   */
  public static boolean debug = true;

//ArrayOperations
  public static byte[] add(byte[] data, byte[] b, int offset, int flag)
  throws IllegalArgumentException {
    // Builds a new array: data up to offset, then b's length in flag bytes (0, 1 or 2,
    // big-endian), then b, then the rest of data. Example: 5 bytes of data, 3 of b, offset 2 and
    // flag 1 give data[0..1], the byte 3, b, data[2..4]. An offset equal to data.length appends.
    byte[] a = null;
    if (offset > data.length)
      throw new IllegalArgumentException("ERROR: WrongFlagInAuxil.add");
    a = new byte[data.length + b.length + flag];
    System.arraycopy(data, 0, a, 0, offset);
    switch (flag) {
      case 1:
        a[offset++] = (byte) (b.length & 0x000000FF);
        break;
      case 2:
        a[offset++] = (byte) ( (b.length >>> 8) & 0x000000FF);
        a[offset++] = (byte) (b.length & 0x000000FF);
        break;
      case 0:
        break;
      default:
        throw new IllegalArgumentException("ERROR: WrongTypeInAuxil.add");
    }
    System.arraycopy(b, 0, a, offset, b.length);
    offset += b.length;
    // offset now points past the inserted block, so subtracting flag and b.length recovers the
    // original insert point for the tail copy.
    if (offset < a.length)
      System.arraycopy(data, offset - flag - b.length,
          a, offset, a.length - offset);
    return a;
  }

  /**
   * Reads a 1- or 2-byte big-endian length at offset and returns the bytes after it; for example,
   * 0x01 0x02 gives 258. The header and the body are each bounds-checked before copying, and flag
   * 0 is rejected.
   */
  public static byte[] extract(byte[] data, int offset, int flag)
  throws IllegalArgumentException {
    byte[] a = null;
    if (offset + flag > data.length)
      throw new IllegalArgumentException
          ("ERROR: WrongFlagOrTypeInAuxil.extract");
    int length = 0;
    switch (flag) {
      case 2:
        length = (data[offset++] & 0x000000FF) << 8;
      case 1:
        length |= (data[offset++] & 0x000000FF);
        break;
      default:
        throw new IllegalArgumentException
            ("ERROR: WrongTypeInAuxil.extract");
    }
    a = new byte[length];
    if (offset + length > data.length)
      throw new IllegalArgumentException("ERROR: WrongFormatInAuxil.extract");
    System.arraycopy(data, offset, a, 0, length);
    return a;
  }

  /**
   * Returns the body of the nTh block, counting from 1, by reading each prefix and skipping every
   * body but the last; nTh below 1 returns an empty array. Lengths are not checked against data,
   * so a short array ends in an index exception.
   */
  public static byte[] getN(byte[] data, int nTh, int type)
  throws IllegalArgumentException {
    byte[] a = null;
    int offset = 0;
    int length = 0;
    for (int i = 1; i <= nTh; i++) {
      length = 0;
      switch (type) {
        case 2:
          length = (data[offset++] & 0x000000FF) << 8;
        case 1:
          length |= data[offset++] & 0x000000FF;
          break;
        default:
          throw new IllegalArgumentException("ERROR: WrongRecievedDatas");
      }
      if (i != nTh)
        offset += length;
    }
    a = new byte[length];
    System.arraycopy(data, offset, a, 0, length);
    return a;
  }

  /**
   * Writes a length of type bytes through case fall-through, then a; any other type writes a
   * alone. Only the low bytes of the length are written, so it must fit the width, e.g. under
   * 65536 for type 2. Stream failures come out as IllegalArgumentException.
   */
  public static void add(OutputStream stream, byte[] a, int type)
  throws IllegalArgumentException {
    try {
      switch (type) {
      case 3:
        stream.write( (byte) (a.length >>> 16) );
      case 2:
        stream.write( (byte) (a.length >>> 8) );
      case 1:
        stream.write( (byte) a.length );
        break;
      default:
        break;
      }
      stream.write(a);
    }
    catch (Exception e) {
      throw new IllegalArgumentException
          ("This is in fact IOException : " + e.getMessage());
    }
  }

  /**
   * Reverse of the stream add: builds the length from type prefix bytes, then fills an array of
   * that size; for example, prefix 0x01 0x00 with type 2 reads 256 bytes. A type outside 1 to 3
   * reads no prefix and returns an empty array.
   */
  public static byte[] get(InputStream stream, int type)
  throws IllegalArgumentException {
    byte[] a = null;
    int length = 0;
    try {
      switch (type) {
        case 3:
          length |= (stream.read() & 255) << 16;
        case 2:
          length |= (stream.read() & 255) << 8;
        case 1:
          length |= (stream.read() & 255);
          break;

        default:
          break;
      }
      if (length == -1)
        throw new IllegalArgumentException();
      a = new byte[length];
      if (length == 0)
        return a;
      // Reads until the block is full; end of stream before that is treated as a failure here.
      for (int n = 0, r; n < a.length; n += r)
        if ((r = stream.read(a, n, a.length - n)) < 0)
          throw new Exception();
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return a;
  }

  public static boolean equals(byte[] a, byte[] b) {
    if (a.length != b.length)
      return false;
    for (int i = 0; i < a.length; i++)
      if (a[i] != b[i])
        return false;
    return true;
  }

  public static boolean equals(int[] a, int[] b) {
    if (a.length != b.length)
      return false;
    for (int i = 0; i < a.length; i++)
      if (a[i] != b[i])
        return false;
    return true;
  }

//Conversions
  public static BigInteger toBigInteger(byte[] a) {
    // The leading zero byte makes BigInteger read the bytes as unsigned, so {0xFF} becomes 255,
    // not -1.
    byte[] b = new byte[a.length + 1];
    System.arraycopy(a, 0, b, 1, a.length);
    return new BigInteger(b);
  }

  public static byte[] toByteArray(BigInteger bi) {
    byte[] a = bi.toByteArray();
    byte[] b = null;
    // Drops the sign byte BigInteger adds when the top bit is set, so 255 gives {0xFF} again; zero
    // stays {0}. Leading zero bytes of an original input are not restored.
    if (a[0] == 0 && a.length != 1) {
      b = new byte[a.length - 1];
      System.arraycopy(a, 1, b, 0, b.length);
    }
    else
      b = a;
    return b;
  }

//Parse string
  public static String parseString(String str, int nBlocks) {
    // Splits str into groups of four characters, separated by a space or by a newline after every
    // nBlocks groups, and ends with a newline; k counts groups written. Example: abcdefghij with
    // nBlocks 2 gives abcd efgh, a newline, ij, a newline.
    int i = 4;
    int k = 1;
    int length = str.length();
    if (length <= 4) {
      return str + "\n";
    }
    else {
      StringBuffer buff = new StringBuffer();
      buff.append(str.substring(0, i));
      while (i + 3 < length) {
        if (k % nBlocks == 0)
          buff.append("\n");
        else
          buff.append(" ");
        buff.append(str.substring(i, i + 4));
        i += 4;
        k++;
      }
      if (i < length) {
        if (k % nBlocks == 0)
          buff.append("\n");
        else
          buff.append(" ");
        buff.append(str.substring(i, length));
      }
      buff.append("\n");
      return buff.toString();
    }
  }

  /**
   * Prints the label, then each byte as an unsigned value from 0 to 255.
   */
  public static void print(String str, byte[] a) {
      if (debug) {
          System.out.println(str);
          for (int i = 0; i < a.length; i++)
              System.out.print( (a[i] & 0xFF) + " ");
          System.out.println();
      }
  }

  public static void print(String str, int[] a) {
      if (debug) {
          System.out.println(str);
          for (int i = 0; i < a.length; i++)
              System.out.print(a[i] + " ");
          System.out.println();
      }
  }

}
