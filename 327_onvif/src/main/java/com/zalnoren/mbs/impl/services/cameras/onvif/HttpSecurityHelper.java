/*
 * Builds the credentials used for camera requests: HTTP Basic and Digest Authorization values, and
 * a WS-Security UsernameToken SOAP header whose password is a SHA-1 digest of nonce, creation time
 * and password. Digest support needs a shared MD5 instance, which initMD5 creates on first use and
 * which is only used under the class lock. The SOAP path checks SHA-1 availability once, then
 * creates a new MessageDigest for each call. One SecureRandom supplies both the digest cnonces and
 * the SOAP nonces, and one UTC date formatter, locked while in use, formats creation times.
 * generateSOAPPasswordDigest recomputes the password digest from the encoded nonce and time, which
 * main uses to check the header generator.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.util.encode.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class HttpSecurityHelper {
	/**
	 * Millisecond timestamp pattern ending in a literal Z; the UTC time zone set in the static
	 * block makes that Z accurate.
	 */
	private static SimpleDateFormat soapSecurityDateFormatter = null;

	private static Random rnd = null;

	/**
	 * Record that the SHA-1 check has run and whether it failed; after a failure,
	 * generateSecuritySOAPHeader returns an empty string without checking again.
	 */
	private static boolean initedSH1 = false;
	private static boolean errorSH1 = false;
	/**
	 * Shared MD5 instance, used only inside the synchronized MD5 method, because a MessageDigest
	 * keeps state between update and digest.
	 */
	private static MessageDigest md5 = null;
	private static boolean initedMD5 = false;
	private static boolean errorMD5 = false;

	static {
		soapSecurityDateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		soapSecurityDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		rnd = new SecureRandom();
	}

	/**
	 * Checks that the SHA-1 algorithm is supported
	 */
	public static void initSHA1() {
		try {
			// Only checks that SHA-1 is available; the instance is thrown away.
			MessageDigest.getInstance("SHA-1");

			initedSH1 = true;
			errorSH1 = false;
		} catch (NoSuchAlgorithmException e) {
			print("WARRNING: Missing SHA-1 digest instance!");

			initedSH1 = true;
			errorSH1 = true;

			// Only the first failure throws; later calls see errorSH1 and skip the header.
			throw new RuntimeException("NoSuchAlgorithmException SHA-1: "
					+ e.getMessage());
		}
	}

	/**
	 * Creates the MD5 digest instance
	 */
	public static synchronized void initMD5() {
		try {
			// Must run before MD5 is called, otherwise md5 is still null;
			// generateDigestAuthorization runs it on first use.
			md5 = MessageDigest.getInstance("MD5");

			initedMD5 = true;
			errorMD5 = false;
		} catch (NoSuchAlgorithmException e) {
			print("WARRNING: Missing MD5 digest instance!");

			initedMD5 = true;
			errorMD5 = true;

			throw new RuntimeException("NoSuchAlgorithmException MD5: "
					+ e.getMessage());
		}
	}

	/**
	 *
	 * @param bytes
	 * @return String
	 */
	public static String base64Encode(byte[] bytes) {
		return new String(Base64.encode(bytes, -1));
	}

	/**
	 *
	 * @param data
	 * @return String
	 */
	public static String base64Encode(String data) {
		// The string is converted to bytes with the platform default charset before encoding.
		return base64Encode(data.getBytes());
	}

	/**
	 *
	 * @param data
	 * @return decoded bytes
	 * @throws Exception
	 */
	public static byte[] base64Decode(String data) throws Exception {
		return Base64.decode(data.getBytes());
	}

	/**
	 *
	 * @param original
	 * @return String
	 */
	public static synchronized String MD5(String original) {
		// digest() also resets the instance, so each call starts clean; synchronization keeps two
		// threads from mixing their input.
		md5.update(original.getBytes());
		byte[] digest = md5.digest();
		// MD5 yields 16 bytes, so the result is 32 lowercase hex characters.
		return toHEX(digest);
	}

	// "Authorization: Basic "
	/**
	 *
	 * @param username
	 * @param password
	 * @return String
	 */
	public static String generateBasicAuthorization(String username,
			String password) {
		// Joins the credentials as username:password and Base64-encodes them, so "u" and "p"
		// encode the text "u:p".
		return "Basic " + base64Encode(username + ":" + password);
	}

	/**
	 *
	 * @param username
	 * @param password
	 * @param wwwAuthenticateHeader
	 * @param httpMethod
	 * @param uri
	 * @return String
	 */
	public static String generateDigestAuthorization(String username,
			String password, String wwwAuthenticateHeader, String httpMethod,
			String uri) {
		// If MD5 is missing, the first call throws from initMD5 and later calls return null.
		if (!initedMD5) {
			initMD5();
		}
		if (errorMD5) {
			return null;
		}

		// The challenge must start with "Digest ", because parseDigest drops its first seven
		// characters.
		Map map = parseDigest(wwwAuthenticateHeader);

		String realm = (String) map.get("realm");
		String nonce = (String) map.get("nonce");
		String qop = (String) map.get("qop");
		String opaque = (String) map.get("opaque");
		String cnonce = (String) map.get("cnonce");
		String ncvalue = (String) map.get("nc");

		// A qop list such as "auth,auth-int" is reduced to "auth". A qop that does not contain
		// "auth" is dropped, and the shorter response form without nc and cnonce is then used.
		if (qop != null) {
			if (qop.indexOf("auth") != -1) {
				qop = "auth";
				if (cnonce == null) {
					// 16 random bytes give a 32-character hex client nonce; a cnonce or nc that
					// the challenge supplies is kept as it is.
					cnonce = toHEX(generateNonce(16));
				}
				if (ncvalue == null) {
					// With no nc in the challenge, the count starts at 1, written as eight hex
					// digits.
					ncvalue = "00000001";
				}
			} else {
				qop = null;
			}
		}

		String response = null;
		//RFC2069
		// response=MD5(md5(username:realm:password):nonce:md5(method:uri))
		//RFC2617
		//response = md5(md5(username:realm:password):nonce:nc:cnonce:qop:md5(method:uri))

		String HA1 = MD5(username + ":" + realm + ":" + password);
		// HA1 covers user, realm and password; HA2 covers method and uri, so uri must be the exact
		// request target that is sent.
		String HA2 = MD5(httpMethod + ":" + uri);

		if (qop != null) {
			// With qop, the response also covers nc, cnonce and qop, which match the values
			// written into the header below.
			response = MD5(HA1 + ":" + nonce + ":" + ncvalue + ":" + cnonce
					+ ":" + qop + ":" + HA2);
		} else {
			response = MD5(HA1 + ":" + nonce + ":" + HA2);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Digest ");
		sb.append("username=\"").append(username).append("\"");
		sb.append(", realm=\"").append(realm).append("\"");
		sb.append(", nonce=\"").append(nonce).append("\"");
		// uri=\"/onvif/device_service\"
		sb.append(", uri=\"").append(uri).append("\"");

		// response=\"6629fae49393a05397450978507c4ef1\"
		sb.append(", response=\"").append(response).append("\"");
		// qop and nc are written unquoted; the other parameters are quoted.
		if (qop != null) {
			// qop=auth
			sb.append(", qop=").append(qop).append("");
		}
		// nc and cnonce are written whenever they are present, even when qop is null, if the
		// challenge carried them.
		if (ncvalue != null) {
			// nc=00000001
			sb.append(", nc=").append(ncvalue).append("");
		}
		if (cnonce != null) {
			sb.append(", cnonce=\"").append(cnonce).append("\"");
		}

		sb.append(", algorithm=\"MD5\"");

		if (opaque != null) {
			// opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""
			sb.append(", opaque=\"").append(opaque).append("\"");
		}

		return sb.toString();
	}

	/*
	 * Parse digest
	 * RFC 2617
	 */
	private static Map parseDigest(String wwwAuthenticateHeader) {
		// Drops the "Digest " prefix and surrounding spaces, then looks up each known parameter on
		// its own; parameters that are absent stay out of the map.
		String digest = wwwAuthenticateHeader.substring(7, wwwAuthenticateHeader.length()).trim();

		Map data = new HashMap();
		String value = null;

		value = getDigestToken("realm", digest);
		if (value != null) {
			data.put("realm", value);
		}

		value = getDigestToken("nonce", digest);
		if (value != null) {
			data.put("nonce", value);
		}

		value = getDigestToken("qop", digest);
		if (value != null) {
			data.put("qop", value);
		}

		value = getDigestToken("opaque", digest);
		if (value != null) {
			data.put("opaque", value);
		}

		value = getDigestToken("cnonce", digest);
		if (value != null) {
			data.put("cnonce", value);
		}

		value = getDigestToken("nc", digest);
		if (value != null) {
			data.put("nc", value);
		}

		return data;
	}

	private static String getDigestToken(String token, String digest) {
		// Uses the first occurrence of name followed by "=". A quoted value runs to the next
		// quote, an unquoted one to the next comma or the end: in qop="auth,auth-int", nonce="ab"
		// the qop value is auth,auth-int. Unquoted values keep any spaces before the comma.
		int index = digest.indexOf(token + "=");
		if (index < 0) {
			return null;
		}

		int startIndex = index + token.length() + 1;
		int endIndex = -1;

		char endChar = ',';
		if (digest.charAt(startIndex) == '"') {
			startIndex += 1;
			endChar = '"';
		}

		endIndex = digest.indexOf(endChar, startIndex);
		if (endIndex < 0) { // last token
			endIndex = digest.length();
		}

		return digest.substring(startIndex, endIndex);
	}

	/**
	 *
	 * @param addressingHeader
	 * @param sb
	 * @param closeHeader
	 */
	public static void addHeader(AddressingHeader addressingHeader,
			StringBuilder sb, boolean closeHeader) {
		// Without addressing data, only the opening tag is written.
		if (addressingHeader == null) {
			sb.append("<s:Header>");

		} else {
			sb.append("<s:Header " + addressingHeader.getXmlnsAttribute() + ">");

			sb.append(addressingHeader.getActionHeaderElement("s"));

			sb.append(addressingHeader.getMessageIDHeaderElement());

			sb.append(addressingHeader.getReplyToHeaderElement());

			sb.append(addressingHeader.getToHeaderElement("s"));

			sb.append(addressingHeader.getReferenceParameter());
		}

		// closeHeader false leaves the element open, so generateSecuritySOAPHeader can add
		// Security inside it and close it itself.
		if (closeHeader) {
			sb.append("</s:Header>");
		}
	}

	/**
	 *
	 * @param username
	 * @param password
	 * @param timestamp
	 * @param addressingHeader
	 * @return String
	 * @throws Exception
	 */
	public static String generateSecuritySOAPHeader(String username,
			String password, long timestamp, AddressingHeader addressingHeader)
			throws Exception {
		// Unlike the MD5 path, a missing SHA-1 gives an empty header after the first call, so the
		// request goes out with no security element.
		if (!initedSH1) {
			initSHA1();
		}
		if (errorSH1) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		// Digest, nonce and creation time come from one call, so the digest matches the nonce and
		// time written below.
		String[] securityParams = generateSecurityParams(password, timestamp);

		// <s:Header>
		addHeader(addressingHeader, sb, false);

		// <Security s:mustUnderstand=\"1\"
		// xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">
		sb.append("<Security "
				+ "xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
				+ "s:mustUnderstand=\"1\">");
		sb.append("<UsernameToken>");

		// A null username passes through escapeXml as null and is appended as the text "null".
		sb.append("<Username>").append(escapeXml(username)).append("</Username>");
		// <Username>ROOT</Username>

		sb
				.append("<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">")
				.append(securityParams[0]);

		// <Password
		// Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">
		// vHCsShxianTQRK091uJo0ITIgws=
		// </Password>
		sb.append("</Password>");

		// <Nonce
		// EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">
		// 	NDczODYxMjg1NTg2NzI2ODE3NTM=
		//	</Nonce>
		sb
				.append("<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">")
				.append(securityParams[1]).append("</Nonce>");

		// <Created
		// xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">
		// 2013-10-21T10:50:09.405Z
		// </Created>
		sb
				.append("<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">")
				.append(securityParams[2]).append("</Created>");

		// </UsernameToken>
		sb.append("</UsernameToken>");

		// </Security>
		sb.append("</Security>");

		// </s:Header>
		sb.append("</s:Header>");

		return sb.toString();
	}

	/*
	 * Escapes XML special characters in text content
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Replaces the five XML special characters with entities, so a&b becomes a&amp;b; every
		// other character is copied.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&apos;"); break;
				default : sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Returns array of Password, Nonce, Created (time)
	 */
	private static String[] generateSecurityParams(String password,
			long timestamp) throws Exception {
		// The digest covers the raw 20 nonce bytes, while the header carries their Base64 form.
		byte[] b1 = generateSOAPNonce(); // nonce binary
		String nonceBase64 = base64Encode(b1); // nonce base64 encoded

		String created = generateUTCDate(timestamp);
		byte[] b2 = created.getBytes("UTF-8");
		byte[] b3 = password.getBytes("UTF-8");

		// Digest input is the nonce bytes, then the UTF-8 creation time, then the UTF-8 password,
		// in that order; any other order gives a different digest.
		byte[] result = new byte[b1.length + b2.length + b3.length];
		int offset = 0;
		System.arraycopy(b1, 0, result, offset, b1.length);
		offset += b1.length;
		System.arraycopy(b2, 0, result, offset, b2.length);
		offset += b2.length;
		System.arraycopy(b3, 0, result, offset, b3.length);

		// A new instance for each call avoids sharing digest state between threads; SHA-1 yields
		// 20 bytes before Base64.
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(result);

		String passwordDigestBase64 = base64Encode(sha.digest());

		// Callers read index 0 as the digest, 1 as the nonce and 2 as the creation time.
		return new String[] { passwordDigestBase64, nonceBase64, created };
	}

	/**
	 *
	 *
	 * @param password
	 * @param nonceBase64
	 * @param created
	 * @return String
	 * @throws Exception
	 */
	public static String generateSOAPPasswordDigest(String password,
			String nonceBase64, String created) throws Exception {
		String passwdDigest = null;

		// Rebuilds the header's digest input: a null nonce or creation time counts as empty, but
		// password must be non-null.
		byte[] b1 = (nonceBase64 != null) ? base64Decode(nonceBase64)
				: new byte[0]; // nonce binary
		byte[] b2 = (created != null) ? created.getBytes("UTF-8")
				: new byte[0];
		byte[] b3 = password.getBytes("UTF-8");

		byte[] b4 = new byte[b1.length + b2.length + b3.length];
		int offset = 0;
		System.arraycopy(b1, 0, b4, offset, b1.length);
		offset += b1.length;
		System.arraycopy(b2, 0, b4, offset, b2.length);
		offset += b2.length;
		System.arraycopy(b3, 0, b4, offset, b3.length);

		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.reset();
		sha.update(b4);

		passwdDigest = new String(Base64.encode(sha.digest(), -1));

		return passwdDigest;
	}

	/**
	 *
	 * @param timestamp
	 * @return String
	 */
	public static String generateUTCDate(long timestamp) {
		// SimpleDateFormat is not thread-safe, so every use locks the shared instance.
		synchronized (soapSecurityDateFormatter) {
			return soapSecurityDateFormatter.format(new Date(timestamp));
		}
	}

	/*
	 * Generate X bytes nonce
	 */
	private static byte[] generateNonce(int numberOfBytes) {
		byte[] bytes = new byte[numberOfBytes];
		rnd.nextBytes(bytes);

		return bytes;
	}

	/*
	 * Generate 20 bytes nonce (for SOAP)
	 */
	private static byte[] generateSOAPNonce() {
		return generateNonce(20);
	}

	/*
	 * Returns hex value
	 */
	private static String toHEX(byte[] b) {
		StringBuilder sb = new StringBuilder();
		String s = null;

		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff makes the byte unsigned: -1 becomes ff, and 10 becomes a, padded
			// to 0a, so every byte yields two characters.
			s = Integer.toHexString(b[i] & 0xff);
			if (s.length() == 1) {
				s = "0" + s;
			}

			sb.append(s);
		}

		return sb.toString();
	}

	private static void print(String msg) {
		// Always prints to standard output, separately from HttpConnection's logging settings.
		System.out.println(msg);
	}

	/**
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// Self-check: parses a sample challenge and builds security parameters for password
		// "admin" at a fixed time. It then recomputes the digest from the returned nonce and time,
		// and the last line prints whether the two digests match.
		try {
			System.out.println("BASE64 decode: "
					+ base64Decode("Y30HmRB3ubwO51nzURohQLhwgNs="));

			String wwwAuthenticateHeader = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
			System.out.println( parseDigest(wwwAuthenticateHeader) );

			String time = "2013-10-28T21:46:01.090Z";
			String[] params = generateSecurityParams("admin", soapSecurityDateFormatter.parse(time).getTime());
			System.out.println("password: " + params[0]);
			System.out.println("nonce   : " + params[1]);
			System.out.println("created : " + params[2]);

			String passwordDigest = generateSOAPPasswordDigest("admin", params[1], params[2]);
			System.out.println("passwordDigest: " + passwordDigest);

			System.out.println(params[0].equals(passwordDigest)); // true - yes

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
