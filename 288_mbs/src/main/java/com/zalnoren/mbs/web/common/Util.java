package com.zalnoren.mbs.web.common;

import com.zalnoren.util.pool.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Util class.
 */
public final class Util {
	
	/**
	 * Buffer pool.
	 */
	private static final ObjectPool BUFFER_POOL = new ObjectPool(new BAC(), 2, 2);

	/**
	 * ByteArrayOutputStream pool.
	 */
	private static final ObjectPool BAOS_POOL = new ObjectPool(new BAOSC(), 2, 2);

	/**
	 * Hidden.
	 */
	private Util() {
		// Hidden constructor.
	}
	
	/**
	 * Loads text as UTF-8.
	 * @param is stream to read.
	 * @return text from stream.
	 * @throws IOException in case of error.
	 */
	public static String loadText(final InputStream is) throws IOException {
		// Decodes the whole stream as UTF-8; the stream is closed by load.
		return new String(load(is), "UTF-8");
	}
	
	/**
	 * Loads from specified url.
	 * @param url url to load from.
	 * @return the data loaded.
	 * @throws IOException in case of error.
	 */
	public static byte[] load(final URL url) throws IOException {
		return load(url.openStream());
	}
	
	/**
	 * Loads specified stream.
	 * @param is stream to load from.
	 * @return the data loaded.
	 * @throws IOException in case of error.
	 */
	public static byte[] load(final InputStream is) throws IOException {
		byte[] ret = null;
		// Pools hold up to two buffers and two streams shared by all callers.
		final byte[] data = (byte[]) BUFFER_POOL.getObject();
		final ByteArrayOutputStream bs = (ByteArrayOutputStream) BAOS_POOL.getObject();
		
		try {
			int len;
			// Stops on 0 as well as -1, so a read returning 0 ends loading early.
			while ((len = is.read(data)) > 0) {
				bs.write(data, 0, len);
			}
	
			ret = bs.toByteArray();
		} finally {
			// The caller's stream is always closed, even when reading fails.
			close(is);
			
			// Clear the pooled stream before returning it
			bs.reset();
			bs.close();
			
			BAOS_POOL.releaseObject(bs);
			BUFFER_POOL.releaseObject(data);
		}

		return ret;
	}
	
	/**
	 * Closes specified stream.
	 * @param is stream to close.
	 * @return <code>true</code> if closed successfully.
	 */
	public static boolean close(final InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
			// Null counts as closed; any close failure is swallowed and reported as false.
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}
	
	/**
	 * Replaces the searchString with replaceString in source string.
	 * 
	 * @param source The string to check for a substring.
	 * @param searchString The string to search for.
	 * @param replaceString The string to replace searchString
	 * @return the resulting string.
	 */
	public static String replace(final String source, final String searchString, final String replaceString) {
		final int maxlength = source.length();
		int start = 0;
		final int findlength = searchString.length();
		int lastIndex = 0;

		// initial search to prevent empty operations.
		int i = source.indexOf(searchString);
		// No match returns the same source instance.
		if (i < 0) {
			return source;
		}

		lastIndex = i + findlength;

		StringBuffer result = new StringBuffer(source.length());

		synchronized (result) {
			// Example: replace("a.b.c", ".", "-"): parts "a", "b" are appended with "-", then the
			// tail "c" gives "a-b-c".
			while (lastIndex <= maxlength) {
				result.append(source.substring(start, i));
				result.append(replaceString);

				i = source.indexOf(searchString, lastIndex);
				start = lastIndex;
				lastIndex = i + findlength;
				if (i < 0) {
					// The tail after the last match is copied once no further match is found.
					result.append(source.substring(start, maxlength));
					break;
				}
			}
			
			return result.toString();
		}
	}
	
}
