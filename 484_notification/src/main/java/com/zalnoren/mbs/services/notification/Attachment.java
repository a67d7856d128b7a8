package com.zalnoren.mbs.services.notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Notification attachment. The attachment can be a generated piece of data or data available by
 * URL.
 * 
 */
public final class Attachment {

	private final String name;
	private final String contentType;
	private final byte[] data;
	private final URL url;
	private int size;

	/**
	 * Creates new attachment associated with resource available by URL.
	 * 
	 * @param url the URL of the data to attach.
	 */
	public Attachment(final URL url) {
		if (null == url) {
			throw new IllegalArgumentException("url");
		}
		this.url = url;
		// The name comes from the URL path without its query, via the filename helper.
		this.name = filename(url.getPath());
		this.contentType = null;
		this.data = null;
	}

	/**
	 * Creates new attachment associated with binary data.
	 * 
	 * @param name the name of the attachment to be used in the mail messages.
	 * @param data the binary data to attach.
	 * @param contentType the content type of the data or <code>null</code> to autodetect.
	 */
	public Attachment(final String name, final byte[] data, final String contentType) {
		if (null == name) {
			throw new IllegalArgumentException("name");
		} else if (null == data) {
			throw new IllegalArgumentException("data");
		}
		this.name = name;
		this.contentType = contentType;
		this.size = data.length;
		this.data = data;
		this.url = null;
	}

	/**
	 * Creates new attachment associated with input stream.
	 * 
	 * @param name the name of the attachment to be used in the mail messages.
	 * @param data the input stream with attachment data.
	 * @param contentType the content type of the data or <code>null</code> to autodetect.
	 * @throws IOException if an I/O error occurs.
	 */
	public Attachment(final String name, final InputStream data, final String contentType) throws IOException {
		this(name, read(data), contentType);
	}

	/**
	 * Gets the name of the attachment according to the mail. The name can be used independently of
	 * the attachment data source. E.g. for record it in the logs.
	 * 
	 * @return the name of the attachment
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the length of the attachment. For URL attached data the length is requested from the
	 * URL connection.
	 * 
	 * @return the length of the attachment or <code>-1</code> if the length cannot be determined.
	 */
	public int getLength() {
		// For URL attachments the size field stays 0 and is never used; each call opens a new
		// connection instead.
		int ret = size;
		if (null != url) {
			try {
				ret = url.openConnection().getContentLength();
			} catch (IOException e) {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Gets the content type of the attachment. If no content type was given, it is requested from
	 * the URL connection.
	 * 
	 * @return the content type of the attachment or <code>null</code> if the content type cannot be
	 *         determined.
	 */
	public String getContentType() {
		String ret = contentType;
		if (null == ret && null != url) {
			try {
				ret = url.openConnection().getContentType();
			} catch (IOException e) {
				// content type stays unknown
			}
		}
		return ret;
	}

	/**
	 * Opens new input stream for attachment data.
	 * 
	 * @return the stream with the attachment data.
	 * @throws IOException when something is wrong opening the stream.
	 */
	public InputStream openStream() throws IOException {
		// Exactly one of data and url is non-null, as both constructors ensure, so this never
		// dereferences null.
		return null != data ? new ByteArrayInputStream(data) : url.openStream();
	}

	@Override
	public String toString() {
		// Building the string opens up to two URL connections for URL attachments.
		return "Attachment [contentType=" + getContentType() + ", name=" + name + ", url=" + url + ", length="
					+ getLength() + "]";
	}

	/**
	 * Copies the whole stream into memory in 1024-byte chunks until end of stream; the stream is
	 * read but never closed here, so the caller still owns it.
	 */
	private static byte[] read(final InputStream input) throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n = 0; -1 != (n = input.read(buffer));) {
			os.write(buffer, 0, n);
		}
		return os.toByteArray();
	}

	private static String filename(final String path) {
		final int len = path.length();
		if (0 == len) {
			return path;
		}
		// A trailing slash is left out so a directory path keeps its last segment, e.g. "/a/b/"
		// gives "b".
		final int lastIdx = '/' == path.charAt(len - 1) ? len - 1 : len;
		final int idx = path.lastIndexOf('/', lastIdx - 1);
		// The name is what follows the last slash, e.g. "/x" gives "x"; no slash gives the path.
		return path.substring(idx + 1, lastIdx);
	}

}
