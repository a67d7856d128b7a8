/*
 * Validates wireless encryption keys and returns them in a normalized form: WEP keys become
 * lowercase hexadecimal, while WPA and WPA2 keys are checked for length and characters. checkKey
 * dispatches on the type constants to two private checkers that share the hex-digit test; a null
 * key causes a NullPointerException.
 */
package com.zalnoren.mbs.services.network.utils;

public final class WEPKeyUtils {

    public final static int WEP = 1;

    public final static int WPA = 2;

    public final static int WPA2 = 3;

    /**
     * Type checking method for wireless encryption keys.
     *
     * @param key
     * @param type
     * @return
     * @throws Exception
     */
    public static String checkKey(String key, int type) throws Exception {
	// WPA and WPA2 share one checker; any other type, including 0, is rejected.
	switch (type) {
	case WEP:
	    return checkWEPKey(key);
	case WPA:
	case WPA2:
	    return checkWPAKey(key);
	default:
	    throw new IllegalArgumentException("Unknown algorithm");
	}
    }

    /**
     * Checks a WEP encryption key.
     *
     * @param key
     * @return
     * @throws IllegalArgumentException
     */
    private static String checkWEPKey(String key) throws IllegalArgumentException {
	// An "s:" prefix marks a 5- or 13-character text key, converted to two hex digits per
	// character, so "s:abcde" becomes "6162636465", the same 10- or 26-digit form the hex branch
	// accepts.
	if (key.startsWith("s:")) {
	    key = key.substring(2, key.length());
	    if (key.length() != 5 && key.length() != 13) {
		throw new IllegalArgumentException("Incorrect key length");
	    }
	    StringBuffer newKey = new StringBuffer(key.length() * 2);
	    for (int i = 0; i < key.length(); i++) {
		int ch = key.charAt(i);
		if (ch < 32 || ch > 255) {
		    throw new IllegalArgumentException("Illegal character in key: " + (char) ch);
		}
		String hex = Integer.toHexString(ch);
		if (hex.length() == 1) {
		    newKey.append('0');
		}
		newKey.append(hex);
	    }
	    key = newKey.toString();
	} else {
	    if (key.length() != 10 && key.length() != 26) {
		throw new IllegalArgumentException("Incorrect key length");
	    }
	    for (int i = 0; i < key.length(); i++) {
		if (!isHEX(key.charAt(i))) {
		    throw new IllegalArgumentException("Illegal character in key: " + key.charAt(i));
		}
	    }
	    // Hex keys are lowercased so that both branches return the same case.
	    key = key.toLowerCase();
	}
	return key;
    }

    /**
     * Checks if a character is HEX.
     *
     * @param c
     * @return
     */
    private static boolean isHEX(char c) {
        c = Character.toUpperCase(c);
	return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    /**
     * Checks a WPA encryption key.
     *
     * @param key
     * @return
     * @throws IllegalArgumentException
     */
    private static String checkWPAKey(String key) throws IllegalArgumentException {
	// Exactly 64 characters must all be hex and are lowercased; 8 to 63 characters form a
	// passphrase of printable ASCII returned unchanged; any other length fails.
	if (key.length() == 64) {
	    for (int i = 0; i < key.length(); i++) {
		if (!isHEX(key.charAt(i))) {
		    throw new IllegalArgumentException("Illegal character in key: " + key.charAt(i));
		}
	    }
	    key = key.toLowerCase();
	} else if (key.length() < 8 || key.length() > 63) {
	    throw new IllegalArgumentException("Incorrect key length");
	} else {
	    for (int i = 0; i < key.length(); i++) {
		char c = key.charAt(i);
		if (c < 32 || c > 126) {
		    throw new IllegalArgumentException("Illegal character in key: " + c);
		}
	    }
	}
	return key;
    }

    /**
     * Hides the constructor.
     */
    private WEPKeyUtils() {
	//nothing
    }
}
