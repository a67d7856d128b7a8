package com.zalnoren.mbs.impl.services.fim.items.backup;

import java.io.IOException;

/**
 * The class supports encoding of multiple characters into MIME representation.
 */
public final class MimeEncoder {

  //--- RFC 2047

  /**
   * The RFC 2047 extension.
   */
  private static final String WORD_PREFIX = "=?UTF-8?Q?";

  /**
   * The RFC 2047 extension.
   */
  private static final String WORD_SUFFIX = "?=";

  /**
   * Q-Encoding limit for writing data.
   */
  private static final int MAX_DATA_LEN = 63;

  //--- RFC 5987

  /**
   * The characters that are considered as safe for directly writing to output.
   */
  private static final String RFC5987_SAFE = "!#$&+-.^_`|~";

  //
  //--- Hidden constructor
  //

  /**
   * Prohibit instantiation.
   */
  private MimeEncoder() {
    throw new AssertionError("No instances for you");
  }

  //
  //--- API
  //

  /**
   * A {@code String} value is encoded using WORD_PREFIX...WORD_SUFFIX extension.
   *
   * @param s the argument
   *
   * @return the MIME representation of the argument
   *
   * @throws IOException if an I/O error occurs
   *
   * @see "RFC 2047"
   */
  public static String rfc2047(final String s) throws IOException {
    // Scans UTF-16 chars; any char at or above 127, or a control char other than CR, LF and TAB,
    // forces encoding. Otherwise the input is returned unchanged.
    boolean encode = false;

    //is encoding required?
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if (c >= 127) {
        encode = true;
        break;
      }
      if (c < 32 && c != '\r' && c != '\n' && c != '\t') {
        encode = true;
        break;
      }
    }

    if (!encode) {
      return s;
    }

    int wordLen = 0;
    int encLen = 0;
    // Holds the Q-encoding of one code point: at most 4 UTF-8 bytes of 3 chars each ("=XX"), so
    // 12.
    final char ch[] = new char[12];

    final StringBuilder b = new StringBuilder(s.length() * 3);

    b.append(WORD_PREFIX);

    //encode all symbols
    int c = 0;
    // Advances by code point, so a surrogate pair is read once as one supplementary code point
    // rather than as two chars.
    for (int i = 0; i < s.length(); i += Character.charCount(c)) {
      c = s.codePointAt(i);
      // Hand-rolled UTF-8: 1 byte below 0x80, 2 below 0x800, 3 below 0x10000, 4 above. For
      // example, U+00E9 gives 0xC3 0xA9, written as "=C3=A9".
      if (c < 0x80) {
        encLen = writeQByte(ch, encLen, /* byte */ c);
      } else if (c < 0x800) {
        encLen = writeQByte(ch, encLen, 0xc0 | c >> 6);
        encLen = writeQByte(ch, encLen, 0x80 | c & 0x3f);
      } else if (c < 0x10000) {
        encLen = writeQByte(ch, encLen, 0xe0 | c >> 12);
        encLen = writeQByte(ch, encLen, 0x80 | c >> 6 & 0x3f);
        encLen = writeQByte(ch, encLen, 0x80 | c & 0x3f);
      } else {
        encLen = writeQByte(ch, encLen, 0xf0 | c >> 18);
        encLen = writeQByte(ch, encLen, 0x80 | c >> 12 & 0x3f);
        encLen = writeQByte(ch, encLen, 0x80 | c >> 6 & 0x3f);
        encLen = writeQByte(ch, encLen, 0x80 | c & 0x3f);
      }

      // A code point's bytes are never split across encoded words; when they would push the word
      // past 63 data chars, the current word is closed and a new one is opened after a space.
      if (wordLen + encLen > MAX_DATA_LEN) {
        b.append(WORD_SUFFIX);
        b.append(' ');
        b.append(WORD_PREFIX);
        wordLen = 0;
      }

      b.append(ch, 0, encLen);
      wordLen += encLen;
      encLen = 0;
    }

    b.append(WORD_SUFFIX);

    return b.toString();
  }

  /**
   * A {@code String} value is encoded using UTF-8''&lt;encoded-name-string&gt; extension.
   *
   * @param str the argument
   *
   * @return the MIME representation of the argument
   *
   * @throws IOException if an I/O error occurs
   *
   * @see "RFC 5987"
   */
  public static String rfc5987(final String str) throws IOException {
    boolean encode = false;
    // Percent-encoding works on the UTF-8 bytes, so a non-ASCII char becomes several "%XX"
    // triplets.
    final byte s[] = str.getBytes("UTF-8");
    final StringBuilder sb = new StringBuilder(s.length * 3);

    for (int i = 0; i < s.length; i++) {
      // Masks off the sign so that bytes 0x80-0xFF are handled as 128-255 and not as negative
      // values.
      final int c = s[i] & 0xff;
      if (isRFC5987Safe(c)) {
        sb.append((char) c);
      } else {
        sb.append('%');
        final int low = c & 0x0f;
        final int high = (c & 0xf0) >> 4;
        sb.append(hexChar(high));
        sb.append(hexChar(low));
        encode = true;
      }
    }
    // The "UTF-8''" charset prefix is added only when at least one byte was escaped; pure safe
    // input comes back as-is.
    if (encode) {
      sb.insert(0, "UTF-8''");
    }
    return sb.toString();
  }

  //
  //--- Private
  //

  /**
   * Writes one byte in RFC 2047 Q-encoding.
   *
   * @see "RFC 2047"
   */
  private static int writeQByte(final char b[], int i, final int r) {
    // Space becomes '_' in Q-encoding; '?', '_' and '=' are escaped because they delimit or encode
    // within the word.
    if (r == 32) {
      b[i++] = '_';
    } else if (r >= 32 && r < 127 && r != '?' && r != '_' && r != '=') {
      b[i++] = (char) r;
    } else {
      b[i++] = '=';
      final int low = r & 0x0F;
      final int high = (r & 0xF0) >> 4;
      b[i++] = hexChar(high);
      b[i++] = hexChar(low);
    }
    return i;
  }

  /**
   * @param v hex digits valid range [0 - 15]
   *
   * @return [0-9,A-F] chars
   */
  private static char hexChar(final int v) {
    if (v < 0 || v > 15) {
      throw new IllegalArgumentException("Invalid hex digit: " + v);
    }

    // Upper-case hex digits, e.g. 10 -> 'A', 15 -> 'F'.
    return (char) (v <= 9 ? '0' + v : 'A' + v - 10);
  }

  /**
   * @param b the input byte (0-255)
   */
  private static boolean isRFC5987Safe(final int b) {
    return isAlphaNum(b) || (RFC5987_SAFE.indexOf(b) != -1);
  }

  private static boolean isAlphaNum(final int b) {
    return ((b >= 'A') && (b <= 'Z')) || ((b >= 'a') && (b <= 'z')) || ((b >= '0') && (b <= '9'));
  }
}
