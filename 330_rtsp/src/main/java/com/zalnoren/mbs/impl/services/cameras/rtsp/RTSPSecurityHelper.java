/*
 * Builds RTSP client credentials for Basic and Digest authorization headers. Basic is the Base64
 * of user:password. Digest parses the server's WWW-Authenticate challenge into a map, then hashes
 * user, realm, password, method and URI with one shared MD5 digest into a hex response string. The
 * digest is created lazily by the first Digest call, which also records whether MD5 is available;
 * MD5() itself assumes that has already happened.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import com.zalnoren.util.encode.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RTSPSecurityHelper {
	private static Random rnd = new Random();
	/**
	 * Shared by all callers and used only inside synchronized methods, so the reset, update and
	 * digest steps of one hash never interleave with another.
	 */
	private static MessageDigest md5 = null;
	/**
	 * initedMD5 records that a lookup was attempted and errorMD5 that it failed; both are set
	 * together, so a failed lookup is not retried.
	 */
	private static boolean initedMD5 = false;
	private static boolean errorMD5 = false;
	
	public static synchronized void initMD5(){
		try {
			md5 = MessageDigest.getInstance("MD5");
			initedMD5 = true;
			errorMD5 = false;
		} catch (NoSuchAlgorithmException e) {
			print("WARRNING: Missing MD5 digest instance!");
			initedMD5 = true;
			errorMD5 = true;
		}
	}
	
	public static String base64Encode(byte[] bytes){
		return new String(Base64.encode(bytes, -1));
	}
	
	public static String base64Encode(String data){
		// The string is turned into bytes with the platform default charset.
		return base64Encode(data.getBytes());
	}
	
	public static byte[] base64Decode(String data) throws Exception{
		return Base64.decode(data.getBytes());
	}
	
	/**
	 * Requires a prior initMD5() call, since md5 stays null until then. The shared digest is
	 * reset, updated and read under the class lock.
	 */
	public static synchronized String MD5(String original){
		md5.reset();
		md5.update(original.getBytes());
		byte[] digest = md5.digest();
		return toHEX(digest);
	}
	
	public static String generateBasicAuthorization(String username, String password){
		// Example: user admin and password secret give the word Basic followed by the Base64 of
		// admin:secret.
		return "Basic " + base64Encode(username + ":" + password);
	}
	
	/**
	 * @return Digest Authorization header string or null - if no MD5 digest is available
	 */
	public static String generateDigestAuthorization(String username, String password, String wwwAuthenticateHeader, 
			String httpMethod, String uri){
		if (!initedMD5){
			initMD5();
		}
		// Null tells the caller that Digest cannot be answered on this JVM.
		if (errorMD5){
			return null;
		}
		Map map = parseDigest(wwwAuthenticateHeader);
		return generateDigestAuthorization(username, password, map, httpMethod, uri);
	}
	
	/**
	 * Builds the Digest Authorization header from already parsed challenge values.
	 */
	public static String generateDigestAuthorization(String username, String password, Map map, String httpMethod, String uri){
		
		String realm = (String) map.get("realm");
		String nonce = (String) map.get("nonce");
		String qop = (String) map.get("qop");
		String opaque = (String) map.get("opaque");
		String cnonce = (String) map.get("cnonce");
		String nc = (String) map.get("nc");
		// A qop list that mentions auth anywhere, such as "auth,auth-int", is answered as plain
		// auth. It gets a fresh client nonce and a count of 00000001 unless the map already holds
		// them. Any other qop is dropped, and the form without qop is used.
		if (qop != null){
			if (qop.indexOf("auth") != -1){
				qop = "auth";
				if (cnonce == null){
					cnonce = toHEX(generateNonce(16));
				}
				if (nc == null){
					nc = "00000001";
				}
			}else{
				qop = null;
			}
		}
		String response = null;
		// HA1 hashes the credentials with the realm and HA2 hashes the method and request URI. The
		// response then binds both to the nonce, plus nc, cnonce and qop when qop is in use.
		String HA1 = MD5(username + ":" + realm + ":" + password);
		String HA2 = MD5(httpMethod + ":" + uri);
		if (qop != null){
			response = MD5(HA1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + HA2);
		}else{
			response = MD5(HA1 + ":" + nonce + ":" + HA2);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Digest ");
		sb.append("username=\"").append(username).append("\"");
		sb.append(", realm=\"").append(realm).append("\"");
		sb.append(", nonce=\"").append(nonce).append("\"");
		sb.append(", uri=\"").append(uri).append("\"");
		sb.append(", response=\"").append(response).append("\"");
		if (qop != null){
			// qop and nc are written without quotes; the other values are quoted.
			sb.append(", qop=").append(qop).append("");
		}
		if (nc != null){
			sb.append(", nc=").append(nc).append("");
		}
		if (cnonce != null){
			sb.append(", cnonce=\"").append(cnonce).append("\"");
		}
		if (opaque != null){
			sb.append(", opaque=\"").append(opaque).append("\"");
		}
		
		return sb.toString();
	}
	
	public static Map parseDigest(String wwwAuthenticateHeader){
		
		// Skip the leading "Digest " scheme name
		String digest = wwwAuthenticateHeader.substring(7, wwwAuthenticateHeader.length()).trim();
		
		Map data = new HashMap();
		String value = null;
		
		// Each known parameter is looked up by name, and absent ones are left out of the map, so
		// callers get null for them.
		value = getDigestToken("realm", digest);
		if (value != null){
			data.put("realm", value);
		}
		
		value = getDigestToken("nonce", digest);
		if (value != null){
			data.put("nonce", value);
		}
		
		value = getDigestToken("qop", digest);
		if (value != null){
			data.put("qop", value);
		}
		
		value = getDigestToken("opaque", digest);
		if (value != null){
			data.put("opaque", value);
		}
		
		value = getDigestToken("cnonce", digest);
		if (value != null){
			data.put("cnonce", value);
		}
		
		value = getDigestToken("nc", digest);
		if (value != null){
			data.put("nc", value);
		}

		return data;
	}
	
	private static String getDigestToken(String token, String digest){
		// Finds the first occurrence of name=. A quoted value runs to the next quote, and an
		// unquoted one to the next comma or the end. So realm="Cam", qop=auth gives Cam for realm
		// and auth for qop.
		int index = digest.indexOf(token + "=");
		if (index < 0){
			return null;
		}
		int startIndex = index + token.length() + 1;
		char endChar = ',';
		if (digest.charAt(startIndex) == '\"'){
			startIndex++;
			endChar = '\"';
		}
		int endIndex = digest.indexOf(endChar, startIndex);
		if (endIndex < 0){
			endIndex = digest.length();
		}
		return digest.substring(startIndex, endIndex);
	}
	
	private static byte[] generateNonce(int numberOfBytes){
		// Filled from the shared Random; 16 bytes become a 32-character cnonce.
		byte[] bytes = new byte[numberOfBytes];
		rnd.nextBytes(bytes);
		return bytes;
	}

	private static String toHEX(byte[] b){
		StringBuilder sb = new StringBuilder();
		String s;
		for (int i=0; i < b.length; i++){
			// Masking with 0xFF turns negative bytes into 0..255, and single digits get a leading
			// zero. So -1 becomes ff and 10 becomes 0a, and an MD5 digest yields 32 characters.
			s = Integer.toHexString(b[i] & 0xFF);
			if (s.length() == 1){
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	
	private static void print(String msg){
		System.out.println(msg);
	}

}
