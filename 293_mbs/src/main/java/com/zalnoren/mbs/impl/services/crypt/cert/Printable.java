package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.services.crypt.CryptException;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * The printable (PEM) form of certificates and keys: base64 text between a "-----BEGIN ...-----"
 * and an "-----END ...-----" line.
 */
public final class Printable {

	private Printable() {
	}

	/**
	 * Returns the binary (DER) form of the first PEM block in data; header lines such as
	 * "Proc-Type: ..." inside the block are skipped.
	 */
	public static byte[] read(byte[] data) throws CryptException {
		// ISO-8859-1 maps every byte to exactly one char, so no input fails to decode and the
		// base64 text is kept unchanged.
		String text = new String(data, Charset.forName("ISO-8859-1"));
		int begin = text.indexOf("-----BEGIN");
		int bodyStart = begin < 0 ? -1 : text.indexOf('\n', begin);
		int end = bodyStart < 0 ? -1 : text.indexOf("-----END", bodyStart);
		if (end < 0) {
			throw new CryptException("Printable: no BEGIN/END block");
		}
		StringBuilder body = new StringBuilder();
		for (String line : text.substring(bodyStart + 1, end).split("\n")) {
			// Base64 never contains ':', so only header lines are skipped.
			if (line.indexOf(':') < 0) {
				body.append(line.trim());
			}
		}
		try {
			// The MIME decoder ignores characters outside the base64 alphabet.
			return Base64.getMimeDecoder().decode(body.toString());
		} catch (IllegalArgumentException e) {
			throw new CryptException("Printable: bad base64 data: " + e.getMessage());
		}
	}
}
