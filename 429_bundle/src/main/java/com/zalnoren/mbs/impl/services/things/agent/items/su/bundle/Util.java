/*
 * Static helpers shared by the validation, download and installation code: string and URL checks,
 * checksum algorithm probing with a cache per algorithm name, escaped names for module directories
 * and dependency keys, file digests, and hex decoding. The class cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {

	private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

	/**
	 * Records for each algorithm name whether a MessageDigest could be created, so each name is
	 * probed only once.
	 */
	private static final Map<String, Boolean> CHECKSUM_ALGORITHMS = new HashMap<>();

	private Util() {
		throw new AssertionError("This class must not be instantiated.");
	}

	public static boolean isNonEmptyString(String string) {
		return string != null && !string.trim().isEmpty();
	}

	/**
	 * Returns null for null, blank or malformed input; malformed input is also logged at error
	 * level.
	 */
	public static URL getValidURL(String url) {
		if (!isNonEmptyString(url)) {
			return null;
		}

		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			LOGGER.error("Invalid string for URL {}", url, e);
			return null;
		}
	}

	/**
	 * Only checks that the checksum is non-blank and that the algorithm is available; the value is
	 * not compared with any file. After the first probe, the answer for an algorithm comes from
	 * the cache.
	 */
	public static boolean isChecksumValid(String algorithm, String checksum) {
		if (!Util.isNonEmptyString(checksum)) {
			return false;
		}

		Boolean isSupported = CHECKSUM_ALGORITHMS.get(algorithm);
		if (isSupported != null) {
			return isSupported;
		}

		try {
			// check if algorithm is supported
			getMessageDigestInstance(algorithm);

			CHECKSUM_ALGORITHMS.put(algorithm, Boolean.TRUE);
			return true;
		} catch (SoftwareUpdatableException e) {
			LOGGER.debug("Checksum algorithm {} not supported!", algorithm, e);

			CHECKSUM_ALGORITHMS.put(algorithm, Boolean.FALSE);
			return false;
		}
	}

	/**
	 * Example: name "a/b" with version "1.0" gives "a%2Fb_1.0"; both slash kinds are escaped so
	 * the result stays a single path element.
	 */
	public static String getModuleDirectoryName(SoftwareModuleId module) {
		String name = module.getName() + "_" + module.getVersion();
		return name.replace("/", "%2F").replace("\\", "%5C");
	}

	/**
	 * A null or empty group becomes "Unknown", so name "x" with version "2" gives "Unknown.x:2";
	 * only forward slashes are escaped here.
	 */
	public static String generateDependencyDescriptionKey(DependencyDescription dependencyDescription) {
		String group = dependencyDescription.getGroup();
		if (group == null || group.isEmpty()) {
			group = "Unknown";
		}

		String key = group + "." + dependencyDescription.getName() + ":" + dependencyDescription.getVersion();
		return key.replace("/", "%2F");
	}

	public static byte[] getFileChecksum(File file, String algorithm) throws IOException {
		MessageDigest messageDigest = getMessageDigestInstance(algorithm);

		byte byteArray[] = new byte[1024];
		int bytesCount;

		try (InputStream fis = new FileInputStream(file)) {
			// Reads 1 KB at a time until read returns -1; zero-length reads are skipped rather
			// than fed to the digest.
			do {
				bytesCount = fis.read(byteArray);
				if (bytesCount > 0) {
					messageDigest.update(byteArray, 0, bytesCount);
				}
			} while (bytesCount != -1);
		}
		return messageDigest.digest();
	}

	private static MessageDigest getMessageDigestInstance(String algorithm) throws SoftwareUpdatableException {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// The name "SHA256" is retried as the standard name "SHA-256". If that also fails, the
			// original exception is wrapped and thrown.
			if ("SHA256".equals(algorithm)) {
				try {
					return MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException ex) {
					LOGGER.error("Checksum algorithm SHA-256 not supported!", ex);
				}
			}

			throw new SoftwareUpdatableException(e);
		}
	}

	/**
	 * Decodes two characters per byte, high nibble first: "0aFF" gives 0x0A and 0xFF. With an odd
	 * length the last character is ignored, since the length is halved downward. A non-hex
	 * character throws IllegalArgumentException.
	 */
	public static byte[] fromHexString(String string) {
	    char[] hex = string.toCharArray();
	    byte[] result = new byte[hex.length / 2];
	    for (int i = 0, j = 0; i < result.length; i++) {
	        int x1 = getHexDigit(hex[j++], string);
	        int x2 = getHexDigit(hex[j++], string);
	        result[i] = (byte) ((x1 << 4) | x2);
	    }
	    return result;
	}

	private static int getHexDigit(char c, String string) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else {
			throw new IllegalArgumentException("Invalid hex character "+c+" in "+string);
		}
	}

}
