package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents RTSP request message: method, URL, version, headers and an optional body.
 */
public class RTSPMessageRequest {

	private String method;
	private String url;
	private String version;
	/**
	 * Keys keep the case they arrived or were set in; lookups ignore case through foundHeaderKey.
	 */
	private Map headers;
	private String data;
	// host the request comes from or goes to
	private String host;

	/**
	 * @param headers copied, so later changes of this request do not change the given map
	 */
	public RTSPMessageRequest(String method, String url, String version, Map headers) {
		this.method = method;
		this.url = url;
		this.version = version;
		// A null map gives an empty one.
		this.headers = headers == null ? new HashMap() : new HashMap(headers);
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public Map getHeaders() {
		return headers;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Case-insensitive lookup, as header names are.
	 */
	public String getHeaderValue(String key) {
		String k = foundHeaderKey(key);
		return k == null ? null : (String) headers.get(k);
	}

	/**
	 * Sets a header, replacing one of the same name in any case.
	 */
	public void addHeader(String key, String value) {
		String k = foundHeaderKey(key);
		if (k != null) {
			// Removed first so a name that differs only in case is not sent twice; the new
			// spelling is kept.
			headers.remove(k);
		}
		headers.put(key, value);
	}

	public String getSequence() {
		return getHeaderValue("CSeq");
	}

	/**
	 * Returns the key spelled as stored, or null. This is a linear scan over all headers.
	 */
	private String foundHeaderKey(String key) {
		if (key == null) {
			return null;
		}
		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			if (key.equalsIgnoreCase(k)) {
				return k;
			}
		}
		return null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\r\nRTSPRequest: [").append(host).append("]").append("\r\n");
		sb.append(" method: ").append(method).append("\r\n");
		sb.append(" url: ").append(url).append("\r\n");
		sb.append(" version: ").append(version).append("\r\n");
		sb.append(" headers: ").append(headers).append("\r\n");
		if (data != null) {
			sb.append(" data length: ").append(data.length()).append("\r\n");
			sb.append(data);
		}
		return sb.toString();
	}

	/**
	 * Reads a request whose first byte was already read.
	 *
	 * @return the request, or null at the end of the stream or when the first line is not
	 *         "METHOD URL VERSION"
	 */
	public static RTSPMessageRequest read(InputStream in, int first) throws IOException {
		if (first == -1) {
			return null;
		}
		// The byte the caller already read is put back in front of the line.
		String line = ((char) first) + Utils.readLine(in);
		// Runs of spaces count as one separator: "OPTIONS *  RTSP/1.0" gives three parts.
		String[] parts = line.trim().split(" +");
		if (parts.length != 3 || !parts[2].startsWith("RTSP/")) {
			Logger.warning("Wrong RTSP request first line. Line: " + line);
			return null;
		}
		RTSPMessageRequest request = new RTSPMessageRequest(parts[0], parts[1], parts[2], null);
		int contentLength = 0;
		String header;
		// The headers end at the first empty line.
		while ((header = Utils.readLine(in)).length() != 0) {
			int index = header.indexOf(':');
			if (index == -1) {
				continue;
			}
			String key = header.substring(0, index).trim();
			String value = header.substring(index + 1).trim();
			// A repeated header replaces one of the exact same name; one differing in case is kept
			// alongside it.
			request.headers.put(key, value);
			if (key.equalsIgnoreCase("Content-Length")) {
				try {
					// An unparsable value is logged and leaves the length as it was (0 or an
					// earlier header's value).
					contentLength = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					Logger.warning("Wrong " + key + "=" + value);
				}
			}
		}
		if (contentLength > 0) {
			// ISO8859_1 maps each byte to one char, so the length in chars equals the length in
			// bytes.
			request.data = Utils.readContent(in, contentLength, "ISO8859_1");
		}
		return request;
	}

	public static void write(OutputStream out, RTSPMessageRequest request) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append(" ").append(request.getUrl()).append(" ").append(request.getVersion()).append("\r\n");
		Iterator iter = request.getHeaders().keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Headers go out in HashMap order, not the order they arrived in.
			sb.append(key).append(": ").append(request.getHeaders().get(key)).append("\r\n");
		}
		sb.append("\r\n");
		if (request.getData() != null) {
			sb.append(request.getData());
		}
		// ISO8859_1 writes a body read in that charset byte for byte. Chars above 255 become '?'.
		out.write(sb.toString().getBytes("ISO8859_1"));
		out.flush();
	}
}
