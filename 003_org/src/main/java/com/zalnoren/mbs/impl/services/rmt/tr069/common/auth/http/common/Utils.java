package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

import com.zalnoren.util.encode.Base64;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Utility methods used for parsing and creation of WWW-Authenticate header values.
 */
public final class Utils {

    /**
     * Parses the WWW-Authenticate header value. It puts the extracted name=value
     * pairs into <code>Properties</code> with names in lower case and the values
     * preserved, except if quoted. In this case the quotation is removed from
     * the result.
     *
     * @param authenticateHeader
     *            The WWW-Authenticate header value
     */
    public static Properties parse(char[] authenticateHeader) {
        // Declared outside the try so the error message can report how far parsing got.
        int pos = 0;
        try {
            Properties props = new Properties();
            CharArrayWriter writer = null;
            // Skips leading spaces, then the scheme token. A header with no space after the scheme
            // runs past the array end, and this is reported as IllegalArgumentException.
            while (authenticateHeader[pos] == ' ') {
                pos++;
            }

            while (authenticateHeader[pos] != ' ') {
                pos++;
            }

            while (true) {
                //Skip the separator
                pos++;
                if (pos >= authenticateHeader.length) {
                    break;
                }

                int start = pos;

                while (pos < authenticateHeader.length && authenticateHeader[pos] != '=') {
                    pos++;
                }

                // A trailing fragment with no '=' is dropped.
                if (pos >= authenticateHeader.length) {
                    break;
                }

                String key = new String(authenticateHeader, start, pos - start).trim().toLowerCase();

                //Skip '='
                pos++;

                //Skip whitespaces
                while (authenticateHeader[pos] == ' ') {
                    pos++;
                }

                // A quoted value ends at the next unescaped quote. An unquoted value ends at the
                // next comma.
                boolean quotation = (authenticateHeader[pos] == '"');
                char terminator = quotation ? '"' : ',';
                if (quotation) {
                    pos++;
                    start = pos;
                } else {
                    start = pos;
                }

                for (; pos < authenticateHeader.length && authenticateHeader[pos] != terminator; pos++) {
                    // On the first backslash, the characters read so far are copied into the
                    // writer. From then on every character goes through it, and each backslash is
                    // dropped while the character after it is kept. Example: a\"b becomes a"b.
                    if (authenticateHeader[pos] == '\\') {
                        if (writer == null) {
                            writer = new CharArrayWriter();
                        }

                        if (writer.size() == 0) {
                            for (int i = start; i < pos;) {
                                writer.write(authenticateHeader[i++]);
                            }
                        }

                        //Skip '\'
                        writer.write(authenticateHeader[++pos]);
                    } else if (writer != null && writer.size() > 0) {
                        writer.write(authenticateHeader[pos]);
                    }
                }

                String value;
                if (writer == null || writer.size() == 0) {
                    value = new String(authenticateHeader, start, pos - start);
                } else {
                    value = writer.toString();
                    // The writer is reused for later values, so it is emptied here.
                    writer.reset();
                }

                if (quotation) {
                    // Anything between the closing quote and the next comma is ignored.
                    pos++;
                    while (pos < authenticateHeader.length && authenticateHeader[pos] != ',') {
                        pos++;
                    }
                } else {
                    // Only unquoted values are trimmed. Quoted values keep their inner spaces.
                    value = value.trim();
                }

                // If a key is repeated, the later value replaces the earlier one.
                props.put(key, value);
            }

            return props;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error while parsing " + Constants.WWW_AUTHENTICATE
                    + " value '" + new String(authenticateHeader)
                    + "' (Near to pos = " + pos + " - " + e.toString() + ")!");
        }
    }

    /**
     * Adds name=value pair to the stringBuff.
     *
     * @param name
     *            The name of the parameter.
     * @param value
     *            The value of the parameter. If value is null, nothing is added.
     * @param quoted
     *            True if the value must be quoted.
     * @param first
     *            True if this is the first parameter in the header.
     * @param stringBuffer
     *            The StringBuffer where to write.
     * @return <code>first</code> if value is null, otherwise false.
     */
    public static boolean write(String name, Object value, boolean quoted,
            boolean first, StringBuffer stringBuffer) {
        if (value == null) {
            return first;
        }

        if (!first) {
            // The separator is a bare comma with no following space.
            stringBuffer.append(',');
        }

        stringBuffer.append(name).append('=');
        // Non-string values are written through toString, so Boolean.TRUE becomes true.
        value = value.toString();

        if (quoted) {
            stringBuffer.append('"');
            String sValue = (String) value;
            // Only double quotes are escaped, as \". All other characters are copied unchanged.
            if (sValue.indexOf('"') == -1) {
                stringBuffer.append(value);
            } else {
                for (int i = 0; i < sValue.length(); i++) {
                    char ch = sValue.charAt(i);
                    if (ch == '"') {
                        stringBuffer.append("\\\"");
                    } else {
                        stringBuffer.append(ch);
                    }
                }
            }

            stringBuffer.append('"');
        } else {
            stringBuffer.append(value);
        }

        return false;
    }

    /**
     * Generates the response.
     *
     * @param method
     *            The method used to calculate the response
     * @param realm
     *            The realm
     * @param digestURI
     *            The URI
     * @param user
     *            The user name used to calculate the response
     * @param pass
     *            The user password used to calculate the response
     * @param nonce
     *            The nonce
     * @param cnonce
     *            The client nonce
     * @param nonceCount
     *            The nonce counter
     * @param algorithm
     *            The algorithm to be used to calculate the response
     * @param qop
     *            The qop
     * @param entityBody
     *            The entity body used to calculate the response - only if
     *            'auth-int' qop is used
     * @param ha1
     *            If calculated the ha1 - the hash of {username}:{realm}:{password}
     * @return An array of objects where the following elements are returned:
     *         <ol>
     *         <li>The response String</li>
     *         <li>The HA1 calculated for 'MD5-sess' when <code>ha1</code> is
     *         null, otherwise null</li>
     *         </ol>
     * @throws IllegalArgumentException
     *             If the user name is null or an unsupported algorithm is
     *             specified
     */
    public static Object[] generateResponse(String method, String realm, String digestURI,
            String user, String pass, String nonce, String cnonce,
            int nonceCount, String algorithm, String qop,
            byte[] entityBody, byte[] ha1) throws IOException, NoSuchAlgorithmException {
        if (user == null) {
            throw new IllegalArgumentException("User name is null! Must be non-null!");
        }

        // A null password is hashed as an empty string.
        if (pass == null) {
            pass = "";
        }

        // Only MD5 and MD5-sess are accepted, ignoring case. A null algorithm is rejected too.
        if (!Constants.MD5.equalsIgnoreCase(algorithm) && !Constants.MD5_SESS.equalsIgnoreCase(algorithm)) {
            throw new IllegalArgumentException("Unsupported algorithm '"
                    + algorithm + "'!");
        }

        Object[] responseInfo = new Object[2];

        MessageDigest md5 = MessageDigest.getInstance(Constants.MD5);

        // HA1 is the lower-case hex text of MD5(user:realm:pass). For MD5-sess it is then
        // MD5(HA1:nonce:cnonce), and only that value is returned in element 1. A passed-in ha1 is
        // used as it is.
        if (ha1 == null) {
            md5.update(user.getBytes("UTF-8"));
            md5.update((byte) ':');
            md5.update(realm.getBytes("UTF-8"));
            md5.update((byte) ':');
            md5.update(pass.getBytes("UTF-8"));
            // digest() resets the MessageDigest, so the same instance can start the next hash.
            ha1 = toHexByteArray(md5.digest());
            if (Constants.MD5_SESS.equalsIgnoreCase(algorithm)) {
                md5.update(ha1);
                md5.update((byte) ':');
                md5.update(nonce.getBytes("UTF-8"));
                md5.update((byte) ':');
                md5.update((cnonce == null) ? new byte[0] : cnonce.getBytes("UTF-8"));
                ha1 = toHexByteArray(md5.digest());
                responseInfo[1] = ha1;
            }
        }

        byte[] ha2BodyHex = null;
        // For auth-int, HA2 also covers the hex MD5 of the body. A null body is hashed as empty.
        if (qop != null && Constants.AUTH_INT.equalsIgnoreCase(qop)) {
            if (entityBody == null) {
                entityBody = new byte[0];
            }
            ha2BodyHex = toHexByteArray(md5.digest(entityBody));
        }

        md5.update(method.getBytes());
        md5.update((byte) ':');
        md5.update(digestURI.getBytes());

        if (ha2BodyHex != null) {
            md5.update((byte) ':');
            md5.update(ha2BodyHex);
        }

        byte[] ha2Hex = toHexByteArray(md5.digest());

        // append HA1 according to the 'algorithm' value ...
        // generating the server-specified response
        md5.update(ha1);               // MD5 (MD5(username:realm:password))
        md5.update((byte) ':');
        md5.update(nonce.getBytes("UTF-8"));      // MD5 (nonce
        md5.update((byte) ':');

        // An empty qop is treated the same as a missing one. Any qop other than auth or auth-int
        // throws.
        if (qop != null && qop.length() != 0) {
            if (Constants.AUTH.equalsIgnoreCase(qop) || Constants.AUTH_INT.equalsIgnoreCase(qop)) {
                md5.update(prepareNonceCount(nonceCount).getBytes());
                md5.update((byte) ':');
                md5.update((cnonce == null) ? new byte[0] : cnonce.getBytes("UTF-8"));
                md5.update((byte) ':');
                md5.update(qop.getBytes("UTF-8"));
                md5.update((byte) ':');
            } else {
                throw new IllegalArgumentException("Unknown qop option '" + qop + "'!");
            }
        }

        md5.update(ha2Hex); // MD5 (method:digestURI))
        // Returned as 32 lower-case hex characters.
        responseInfo[0] = toHexString(md5.digest());

        return responseInfo;
    }

    /**
     * Prepares the nonce count as a String of 8 chars.
     *
     * @param nc
     *            The nonce count
     * @return The formated nonce count
     */
    public static String prepareNonceCount(int nc) {
        // An int never exceeds eight hex characters, so the value always fits. Example: 26 gives
        // "1a", padded to "0000001a". A negative value uses all eight characters, so -1 gives
        // "ffffffff".
        String snc = Integer.toHexString(nc);
        char[] result = new char[8];

        // Copies the digits right-aligned into the last positions.
        for (int i = snc.length(); i-- > 0;) {
            result[8 - (snc.length() - i)] = snc.charAt(i);
        }

        // Fills the remaining leading positions with zeros.
        for (int i = 8 - snc.length(); i-- > 0;) {
            result[i] = '0';
        }

        return new String(result);
    }

    /**
     * Base 64 encodes the given byte array.
     *
     * @param data
     *            The byte array to be encoded
     * @return The base 64 encoded byte array represented as string
     */
    public static String base64Encode(byte[] data) {
        byte[] base64Data = Base64.encode(data);
        int pos = base64Data.length;
        // Strips the trailing CR and LF bytes the encoder may append. Empty input gives an empty
        // string.
        while (--pos > 0 && (base64Data[pos] == 13 || base64Data[pos] == 10)) {
            //Skip trailing line breaks
        }

        return new String(base64Data, 0, pos + 1);
    }

    /**
     * Produces the ASCII hex text of the digest as bytes, so 16 bytes become 32. The hash chain
     * feeds on this text, not on the raw digest.
     */
    private static byte[] toHexByteArray(byte[] digest) {
        byte[] result = new byte[digest.length * 2];
        for (int i = 0, pos = 0; i < digest.length;) {
            // The mask removes the sign bits that the shift carries from negative bytes. Example:
            // byte 0xA5 (-91) shifted by 4 is -6, and masking gives 0x0A, which is 'a'.
            result[pos++] = (byte) toHexChar((byte) ((digest[i] >> 4) & 0x0f));
            result[pos++] = (byte) toHexChar((byte) (digest[i++] & 0x0f));
        }

        return result;
    }

    private static String toHexString(byte[] digest) {
        char[] result = new char[digest.length * 2];
        for (int i = 0, pos = 0; i < digest.length;) {
            result[pos++] = toHexChar((byte) ((digest[i] >> 4) & 0x0f));
            result[pos++] = toHexChar((byte) (digest[i++] & 0x0f));
        }

        return new String(result);
    }

    private static char toHexChar(byte b) {
        // Values 0–9 map to '0'–'9' and values 10–15 map to 'a'–'f'.
        return (b < 10) ? (char) ('0' + b) : (char) (CHAR_A_MINUS_10 + b);
    }

    private static final char CHAR_A_MINUS_10 = 'a' - 10;

    /**
     * Prevent instances of this class.
     */
    private Utils() {
    }
}
