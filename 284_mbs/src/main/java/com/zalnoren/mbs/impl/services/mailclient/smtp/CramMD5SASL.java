/*
 * Builds the one-line reply to a server challenge during SMTP authentication. It decodes the
 * challenge, computes the keyed MD5 over it with the "pass" property, and base64-encodes the
 * "user" property, a space and 32 lowercase hex digits, with a CRLF at the end.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.util.encode.Base64;

import java.util.Properties;

/**
 * The CRAM-MD5 SASL mechanism (RFC 2195): answers the server's base64 challenge with the user
 * name and the hex HMAC-MD5 of the challenge keyed with the password.
 */
public class CramMD5SASL implements SASL {

	public String getID() {
		return "CRAM-MD5";
	}

	public String getResponse(Properties props, String serverResponse) {
		byte[] challenge = Base64.decode(serverResponse.trim().getBytes());
		byte[] key = StringUtil.convertStringToUTF8(props.getProperty("pass"));
		// A key longer than the 64-byte MD5 block is replaced by its 16-byte digest; a shorter key
		// is zero-padded by the loop below.
		if (key.length > 64) {
			key = MD5.digest(key);
		}
		// The inner buffer holds the padded key and then the challenge. The outer buffer holds the
		// padded key and then the 16-byte inner digest.
		byte[] ipad = new byte[64 + challenge.length];
		byte[] opad = new byte[64 + 16];
		for (int i = 0; i < 64; i++) {
			byte k = i < key.length ? key[i] : 0;
			ipad[i] = (byte) (k ^ 0x36);
			opad[i] = (byte) (k ^ 0x5c);
		}
		System.arraycopy(challenge, 0, ipad, 64, challenge.length);
		System.arraycopy(MD5.digest(ipad), 0, opad, 64, 16);
		byte[] mac = MD5.digest(opad);
		StringBuilder sb = new StringBuilder(props.getProperty("user")).append(' ');
		for (int i = 0; i < mac.length; i++) {
			// Each byte becomes two hex digits, high nibble first; for example 0xA7 gives "a7".
			// The mask after the shift drops the sign bits of negative bytes.
			sb.append(Character.forDigit((mac[i] >> 4) & 0xF, 16)).append(Character.forDigit(mac[i] & 0xF, 16));
		}
		return new String(Base64.encode(StringUtil.convertStringToUTF8(sb.toString()), -1)).concat("\r\n");
	}
}
