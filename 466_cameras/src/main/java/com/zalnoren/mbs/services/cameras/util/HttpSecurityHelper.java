/*
 * Builds HTTP Authorization header values: Basic from the Base64 of "username:password", and
 * Digest from a server's WWW-Authenticate challenge. The Digest path pulls realm, nonce, qop,
 * opaque, cnonce and nc out of the challenge (parseDigest, getDigestToken), fills in a client
 * nonce and count when needed, and computes HA1, HA2 and the response hash through md5 and toHEX.
 * One MessageDigest and one Random are shared as static state. md5 needs initMD5 to have run,
 * which generateDigestAuthorization does lazily; the flags initedMD5 and errorMD5 record whether
 * setup happened and whether it failed.
 */
package com.zalnoren.mbs.services.cameras.util;

import com.zalnoren.util.encode.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Helper functions for authorization.
 */
public final class HttpSecurityHelper {
	/**
	 * Shared by every call to generateNonce; it is seeded once, when the class loads.
	 */
	private static Random rnd = new Random();

	/**
	 * One digest object shared by all callers, which is why md5 and initMD5 are synchronized; it
	 * stays null until initMD5 runs.
	 */
	private static MessageDigest md5 = null;

	/**
	 * Set once initMD5 has run, whether or not it succeeded, so generateDigestAuthorization never
	 * tries it a second time.
	 */
	private static boolean initedMD5 = false;

	/**
	 * When true, generateDigestAuthorization returns null instead of building a header.
	 */
	private static boolean errorMD5 = false;
	
	private HttpSecurityHelper() {
	}

	/**
	 * Generate MD5 instance.
	 */
	public static synchronized void initMD5() {
	  // Both flags are set before the throw, so the first caller gets a RuntimeException and every
	  // later Digest request just returns null.
	  try {
	    md5 = MessageDigest.getInstance("MD5");
	    initedMD5 = true;
	    errorMD5 = false;
	  } catch(NoSuchAlgorithmException e) {
	    print("WARRNING: Missing MD5 digest instance!");
	    initedMD5 = true;
	    errorMD5 = true;
	    throw new RuntimeException("NoSuchAlgorithmException MD5: " + e.getMessage());
	  }
	 }
	
	/**
     * Base64 encode
     * 
     * @param bytes byte data
     * @return String encoded text
     */
    public static String base64Encode(byte[] bytes) {
        // Turns the encoded bytes into a String using the platform default charset.
        return new String(Base64.encode(bytes, -1));
    }
    
    /**
     * Base64 encode
     * 
     * @param data String
     * @return String encoded text
     */
    public static String base64Encode(String data) {
        // Uses the platform default charset, so a non-ASCII username or password encodes
        // differently on different systems.
        return base64Encode(data.getBytes());
    }
    
    /**
     * Base64 decode.
     * 
     * @param data base64 encoded String
     * @return byte[]
     */
    public static byte[] base64Decode(String data) {
    	try {
    		// Any failure while decoding is rethrown as IllegalArgumentException, with the bad
    		// input in the message.
    		return Base64.decode(data.getBytes());
    	} catch (Exception e) {
    		throw new IllegalArgumentException("Data is not valid Base64 format: " + data);
    	}
    }
	
	/**
	 * @param original MD5 input
	 * @return MD5 result
	 */
	public static synchronized String md5(String original) {
	  // digest() resets the shared object after it is read, so the next call starts fresh; the
	  // 16-byte result becomes 32 lowercase hex characters.
	  md5.update(original.getBytes());
	  byte[] digest = md5.digest();
	  return toHEX(digest);
	}
	
	/**
	 * Create Basic Authorzation header for specified user and password. 
	 * @param username
	 * @param password
	 * @return Basic xxxxx.
	 */
	public static String generateBasicAuthorization(String username, String password) {
		// For example, username "admin" and password "secret" give "Basic " followed by the Base64
		// of "admin:secret".
		return "Basic " + base64Encode(username + ":" + password);
	}

    /**
     * Generate Digest Authorization header.
     * @param username
     * @param password
     * @param wwwAuthenticateHeader WWW-Authenticate header
     * @param httpMethod HTTP method
     * @param uri HTTP uri
     * @return new Authorization Header value.
     */
	public static String generateDigestAuthorization(
			String username, String password, 
			String wwwAuthenticateHeader,
			String httpMethod, String uri){
		// Lazy setup: the first Digest request creates the MD5 instance.
		if (!initedMD5) {
			initMD5();
		}
        if (errorMD5) {
            return null;
        }
        // The map holds only the parameters that appear in the challenge, so any lookup below may
        // be null.
        Map map = parseDigest(wwwAuthenticateHeader);
		String realm = (String)map.get("realm");
        String nonce = (String)map.get("nonce");
        String qop = (String)map.get("qop");
        String opaque = (String)map.get("opaque");
        String cnonce = (String)map.get("cnonce");
        String ncvalue = (String)map.get("nc");
        
        // A qop such as "auth,auth-int" contains "auth" and is reduced to just "auth"; a qop
        // without "auth" is dropped, and the shorter response form below is used.
        if (qop != null) {
            if (qop.indexOf("auth") != -1) {
                qop = "auth";
                if (cnonce == null) {
                    // 16 random bytes become a 32-character hex client nonce.
                    cnonce = toHEX(generateNonce(16));
                }
                
                if (ncvalue == null) {
                    // The first request that uses this nonce is counted as 1, written as eight hex
                    // digits.
                    ncvalue = "00000001";
                }
            } else {
                qop = null;
            }
        }
        
        String response = null;
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(httpMethod + ":" + uri);
        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without it,
        // MD5(HA1:nonce:HA2).
        if (qop != null){
                response = md5(ha1 + ":" + nonce + ":" + ncvalue +
                    ":" + cnonce + ":" + qop + ":" + ha2);
        } else {
           response = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        
        // qop and nc are written without quotes and every other value inside quotes; optional
        // parameters are appended only when they have a value.
        StringBuffer sb = new StringBuffer (100);
        sb.append("Digest ");
        sb.append("username=\"").append(username).append("\"");
        sb.append(", realm=\"").append(realm).append("\"");
        sb.append(", nonce=\"").append(nonce).append("\"");
        sb.append(", uri=\"").append(uri).append("\"");
        sb.append(", response=\"").append(response).append("\"");
        if (qop != null){
            sb.append(", qop=").append(qop).append("");
        }
        if (ncvalue != null){
            sb.append(", nc=").append(ncvalue).append("");
        }
        if (cnonce != null){
            sb.append(", cnonce=\"").append(cnonce).append("\"");
        }
        sb.append(", algorithm=\"MD5\"");
        if (opaque != null){
            sb.append(", opaque=\"").append(opaque).append("\"");
        }
        return sb.toString();
	}

	/**
	 * @param wwwAuthenticateHeader WWW-Authenticate header.
	 * @return Map with values from Digest authorizetion pairs.
	 */
	private static Map parseDigest(String wwwAuthenticateHeader) {
    	// Skips the first seven characters, the length of "Digest ", which
    	// generateAuthorizationHeader checks for before this is reached.
    	String digest = wwwAuthenticateHeader.substring(7, wwwAuthenticateHeader.length()).trim();
        Map data = new HashMap();
        String value = null;
        { 
        	// Each known parameter is looked up on its own, and only the ones found are stored.
        	value = getDigestToken("realm", digest);
	    	if (value != null) {       
    	    	data.put("realm", value);        
    		}
        }
        {
        	value = getDigestToken("nonce", digest);
	    	if (value != null) {       
    	    	data.put("nonce", value);        
    		}
        }
        {
        	value = getDigestToken("qop", digest);
	    	if (value != null) {       
    	    	data.put("qop", value);        
    		}
        }
        {
        	value = getDigestToken("opaque", digest);
	    	if (value != null) {       
    	    	data.put("opaque", value);        
    		}
        }
        {
        	value = getDigestToken("cnonce", digest);
	    	if (value != null) {       
    	    	data.put("cnonce", value);        
    		}
        }
        {
        	value = getDigestToken("nc", digest);
	    	if (value != null) {       
    	    	data.put("nc", value);        
    		}
        }
		return data;
	}

	/**
	 * @param token
	 * @param digest Digest Authorization header value
	 * @return found token.
	 */
	private static String getDigestToken(String token, String digest) {
	    String value = null;
        String prefix = token+"=";          
        // Finds the first place where "name=" appears in the header text.
        int idx = digest.indexOf( prefix );
        if( idx <0 ) {
            return null;    
        }
        // The value starts right after '='. A quoted value runs to the next quote; otherwise it
        // runs to the next comma or the end. For example, in realm="Cam 1", nonce=ab12 the realm
        // is Cam 1 and the nonce is ab12.
        int beginIndex = idx + token.length() + 1;
        char delimiter = ',';
        if( digest.charAt( beginIndex ) == '"') {
            beginIndex ++;
            delimiter = '"';
        }
        int endIndex = digest.indexOf(delimiter, beginIndex);
        if( endIndex < 0 ) {
            endIndex = digest.length();
        }
        value = digest.substring( beginIndex, endIndex );
		return value;
	}

	/**
	 * Generate Nonce.
	 * @param numberOfBytes
	 * @return byte[] Nonce value.
	 */
    private static byte[] generateNonce(int numberOfBytes) {
        byte[] bytes = new byte[numberOfBytes];
        // Filled from the shared rnd.
        rnd.nextBytes(bytes);
        return bytes;
    }
    
    /**
     * Generate HEX representation of byte array.
     * @param b input data.
     * @return String HEX value.
     */
    private static String toHEX(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) { 
            // "& 0xFF" maps a signed byte to 0–255, so -1 becomes "ff"; single digits get a
            // leading zero, so 10 becomes "0a".
            String s = Integer.toHexString(b[i] & 0xFF); 
            if(s.length() == 1) { 
                s = "0" + s; 
            } 
            sb.append(s); 
        }
        return sb.toString();
    }
    
    private static void print(String msg) {
        System.out.println(msg);
    }
    
}
