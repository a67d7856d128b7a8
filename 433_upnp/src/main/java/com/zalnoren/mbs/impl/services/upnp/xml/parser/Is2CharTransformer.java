/*
 * Reads characters one at a time from a byte stream, either passing bytes through unchanged or
 * decoding UTF-8 into UTF-16 code units. getEncodingID turns an encoding name into the id that
 * getChar expects. getChar keeps a pending low surrogate between calls, so one instance should
 * read one stream in order.
 */
package com.zalnoren.mbs.impl.services.upnp.xml.parser;

import java.io.IOException;
import java.io.InputStream;

public class Is2CharTransformer {

  public static final int UNKNOWN = 0;

  public static final int UTF8 = 1;

  /**
   * Distinct from -1, so callers can tell malformed or truncated input from a normal end of
   * stream.
   */
  public static final int DECODING_ERROR = -2;

  /**
   * Nonzero when a low surrogate from a four-byte sequence waits in extraCh; the next UTF8 call
   * returns it before reading any byte.
   */
  private int hasExtra;

  private char extraCh;

  /**
   * Read the next Unicode character from the stream in the given encoding
   *
   * @param is Input stream
   * @param encoding The encoding id (UNKNOWN or UTF8)
   * @return Next Unicode character
   * @throws IOException
   */
  int getChar(InputStream is, int encoding) throws IOException {
    switch (encoding) {
      case UNKNOWN:
        // Raw bytes 0 to 255, or -1 at end of stream.
        return is.read();

      case UTF8:
        if (hasExtra > 0) {
          hasExtra = 0;
          return extraCh;
        }

        int char1 = is.read();

        // End of stream passes through as -1 instead of being decoded.
        if (char1 < 0) {
          return char1;
        }

        if (0 == (char1 & 0x80)) {
          return char1;
        }
        // The lead byte's high nibble gives the sequence length: 12 or 13 means two bytes, 14
        // three, 15 four; 8 to 11 are continuation bytes appearing where a lead byte is expected.
        switch (char1 >> 4) {
          // 110x xxxx 10xx xxxx
          case 12:
          case 13:
            int char2 = is.read();

            if (char2 < 0) {
              return DECODING_ERROR;
            }

            if ((char2 & 0xC0) != 0x80) {
              return DECODING_ERROR;
            }

            // For example, 0xC3 0xA9 gives 0x03 << 6 | 0x29 = 0xE9.
            return (char1 & 0x1F) << 6 | (char2 & 0x3F);

          // 1110 xxxx 10xx xxxx 10xx xxxx
          case 14:
            char2 = is.read();

            if (char2 < 0) {
              return DECODING_ERROR;
            }

            int char3 = is.read();

            if (char3 < 0) {
              return DECODING_ERROR;
            }

            if ((char2 & 0xC0) != 0x80 || (char3 & 0xC0) != 0x80) {
              return DECODING_ERROR;
            }
            return (char1 & 0x0F) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F);

          // 11110 xxx 10xx xxxx 10xx xxxx 10xx xxxx
          case 15:
            char2 = is.read();

            if (char2 < 0) {
              return DECODING_ERROR;
            }

            char3 = is.read();

            if (char3 < 0) {
              return DECODING_ERROR;
            }

            int char4 = is.read();

            if (char4 < 0) {
              return DECODING_ERROR;
            }

            if ((char2 & 0xC0) != 0x80 || (char3 & 0xC0) != 0x80 || (char4 & 0xC0) != 0x80) {
              return DECODING_ERROR;
            } else {
              int codePoint = (char1 & 0x07) << 18 | (char2 & 0x3F) << 12 | (char3 & 0x3F) << 6 | (char4 & 0x3F);

              // Code points above 0xFFFF become a surrogate pair, high half now and low half on
              // the next call; for 0x1F600, 0xF600 / 0x400 = 0x3D gives 0xD83D, and the remainder
              // 0x200 gives 0xDE00.
              hasExtra = 1;
              extraCh = (char) (0xDC00 + ((codePoint - 0x10000) % 0x400));
              return (char) (0xD800 + ((codePoint - 0x10000) / 0x400));
            }
          // Illegal UTF-8 character
          default:
            return DECODING_ERROR;
        }
      default:
        return (char) is.read();
    }
  }
  
  public static int getEncodingID(CharSet encoding) {
    return (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("\"utf-8\"")
        ? UTF8 : UNKNOWN);
  }

  /**
   * The name matches case-insensitively, with or without surrounding double quotes; any other name
   * maps to UNKNOWN.
   */
  public static int getEncodingID(String encoding) {
    return (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("\"utf-8\"")
        ? UTF8 : UNKNOWN);
  }
}
