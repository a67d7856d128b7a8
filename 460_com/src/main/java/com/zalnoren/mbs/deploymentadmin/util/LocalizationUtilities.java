package com.zalnoren.mbs.deploymentadmin.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Localization utilities.
 */
public final class LocalizationUtilities {

	/** Default locale key */
	public static final String DEFAULT_LOCALE = "^default_locale^";

	/** UNICODE byte order mark byte */
	public static final String FF = "ffffffff";

	/** UNICODE byte order mark byte */
	public static final String FE = "fffffffe";

	/** UTF8 byte order mark byte */
	public static final String EF = "ffffffef";

	/** UTF8 byte order mark byte */
	public static final String BB = "ffffffbb";

	/** UTF8 byte order mark byte */
	public static final String BF = "ffffffbf";

	/**
	 * Private constructor to prevent instantiation
	 */
	private LocalizationUtilities() {
	}

	/**
	 * Checks whether the file byte is UTF-8.
	 * 
	 * @param array
	 *            the file byte array
	 * @return true if is UTF-8 file, false otherwise
	 */
	public static boolean isUTF8File(byte[] array) {
		if (array != null && array.length >= 3) {
			// Integer.toHexString sign-extends a negative byte, so 0xEF becomes int -17 and prints
			// "ffffffef". That is why the constants have leading f's, and a non-negative byte
			// never matches.
			return (EF.equals(Integer.toHexString(array[0])))
					&& (BB.equals(Integer.toHexString(array[1])))
					&& (BF.equals(Integer.toHexString(array[2])));
		}
		return false;
	}

	/**
	 * Checks whether the file byte array is UNICODE.
	 * 
	 * @param array
	 *            the file byte array
	 * @return true if is UNICODE file, false otherwise
	 */
	public static boolean isUnicodeFile(byte[] array) {
		if (array != null && array.length >= 2) {
			return (((FF.equals(Integer.toHexString(array[0]))) && (FE
					.equals(Integer.toHexString(array[1]))))
					|| ((FE.equals(Integer.toHexString(array[0]))) && (FF
							.equals(Integer.toHexString(array[1])))));
		} else {
			return false;
		}

	}

	/**
	 * Reads properties from byte array.
	 * 
	 * @param array
	 *            byte array from which the properties are read
	 * @return loaded properties
	 * @throws Exception
	 *             if something goes wrong during operation
	 */
	public static Properties readProperties(byte[] array) throws Exception {
		boolean utf8 = isUTF8File(array);
		boolean unicode = isUnicodeFile(array);
		BufferedReader reader = null;
		if (unicode) {
			// "Unicode" is the JDK alias of UTF-16, which reads the byte order mark to choose
			// endianness; both orders are accepted above.
			reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(array), "Unicode"));
		} else {
			// Without removing the UTF-8 byte order mark it would stay in front of the first key.
			if (utf8) {
				// remove the first 3 bytes that prevent us to read the file
				// correctly when UTF-8!
				array = getSubArray(array, 3);
			}
			try {
				reader = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(array), "UTF-8"));
			} catch (UnsupportedEncodingException ux) {
				// fall back to the platform default encoding
				reader = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(array)));
			}
		}
		String line = null;
		Properties props = new Properties();
		// Keys and values are kept verbatim, with no trimming, escapes or continuation lines. A
		// line without '=', or starting with it, is dropped, and a later duplicate key overwrites
		// an earlier one.
		while ((line = reader.readLine()) != null) {
			int index = line.indexOf('=');
			if (index > 0) {
				props.put(line.substring(0, index), line.substring(index + 1));
			}
		}
		return props;
	}

	/**
	 * Gets a sub-array built on the base of the original array and the bytes
	 * number that need to be skipped
	 * 
	 * @param array
	 *            the original array
	 * @return the new sub-array
	 */
	private static byte[] getSubArray(byte[] array, int toRemove) {

		// toRemove must not exceed the length. The only caller passes 3 after a check that
		// guarantees at least 3 bytes.
		int newArraySize = array.length - toRemove;
		byte[] newarray = new byte[newArraySize];
		System.arraycopy(array, toRemove, newarray, 0, newArraySize);
		return newarray;
	}

	/**
	 * Gets the localized properties for the specified localization prefix from
	 * the given stream of jar file
	 * 
	 * @param localizationPrefix
	 *            localization file prefix, such as
	 *            <code>(/)OSGI-INF/l10n/localization</code>. Non-zero length
	 *            string is expected.
	 * @param bundleStream
	 *            stream of jar file
	 * @return dictionary whose keys are the locales for which localization is
	 *         available and the values are the locale localized properties
	 * @throws Exception
	 *             if something goes wrong during operation
	 */
	public static Dictionary getLocalizedProperties(String localizationPrefix,
			InputStream bundleStream) throws Exception {
		// Null input gives null, not an empty dictionary.
		if (localizationPrefix == null || bundleStream == null) {
			return null;
		}
		Hashtable localized = new Hashtable(5, 2);
		//Save length of given string
		int prefixLen = localizationPrefix.length();
		//prepare buffer for input stream operations
		byte[] buffer = new byte[4 * 1024];

		ZipInputStream zipReader = new ZipInputStream(bundleStream);
		try {
			ZipEntry zipEntry;
			while ((zipEntry = zipReader.getNextEntry()) != null) {
				//Check whether the new entry starts with given prefix
				String entryName = zipEntry.getName();
				if (zipEntry.isDirectory()
						|| !entryName.startsWith(localizationPrefix)) {
					continue;
				}
				//Read properties using readProperties method
				ByteArrayOutputStream entryWriter = new ByteArrayOutputStream();
				int bytesRead;
				// Reads only up to the end of the current entry; getNextEntry then moves on.
				while ((bytesRead = zipReader.read(buffer)) != -1) {
					// collect the entry content in memory
					entryWriter.write(buffer, 0, bytesRead);
				}
				Properties localeProps = readProperties(entryWriter
						.toByteArray());
				// Entries with no key=value lines are left out of the result.
				if (localeProps == null || localeProps.size() == 0) {
					continue;
				}
				//Determine localization locale
				int dotIndex = entryName.indexOf('.');
				// Worked example: prefix "OSGI-INF/l10n/bundle" has length 20. For
				// "OSGI-INF/l10n/bundle_de.properties" the dot is at 23, so the locale is
				// substring(21, 23) = "de". For "OSGI-INF/l10n/bundle.properties" the dot is at 20
				// and the default locale applies. The character at prefixLen, here '_', is always
				// dropped.
				if (dotIndex < prefixLen) {
					/*
					 * Unexpected scenario when the index of '.' is lower that
					 * prefix length. However if such entry exist in the jar we
					 * will not include it in the localized properties
					 */
					continue;
				}
				String locale = DEFAULT_LOCALE;
				if (dotIndex > prefixLen) {
					//Default locale do not have locale in name
					locale = entryName.substring(prefixLen + 1, dotIndex);
				}
				localized.put(locale, localeProps);
			}
		} finally {
			// Exceptions while closing are swallowed so they cannot hide the result or an earlier
			// exception.
			try {
				bundleStream.close();
				zipReader.close();
			} catch (Exception e) {
				//do nothing here
			}
		}
		return localized;

	}
}
