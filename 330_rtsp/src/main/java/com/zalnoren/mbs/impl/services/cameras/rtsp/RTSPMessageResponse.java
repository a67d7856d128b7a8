/*
 * Holds an RTSP response (version, status code, reason, headers, optional body) and reads it from
 * or writes it to a byte stream. read locates the leading "RTSP" with readFirstLine, splits the
 * status line with parseFirstLine, collects headers with readHeaders, then reads a body whose
 * length came from Content-Length. Parse failures yield a message flagged bad instead of an
 * exception. write emits the same layout back in ISO-8859-1. The scan buffer buf is static, so it
 * is shared by every call on every stream.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents RTSP response message.
 */
public class RTSPMessageResponse {

	/**
	 * Stored as ints so they compare directly with the values returned by InputStream.read().
	 */
	private static final int[] B_RTSP = new int[] { 'R', 'T', 'S', 'P' };

	/**
	 * Read from the system property cameras.rtsp.line.tolerance, default 4; it caps how many bytes
	 * readFirstLine0 scans before giving up, and it also sizes buf.
	 */
	private static int RTSP_BYTES_TOLLERANCE = Integer.parseInt(System.getProperty("cameras.rtsp.line.tolerance", "4"));

	/**
	 * Holds the bytes scanned while looking for "RTSP", used only for the hex dump in warnings.
	 */
	private static final byte[] buf = new byte[RTSP_BYTES_TOLLERANCE];

	// inet address which recived the client request
	private InetAddress inetAddress;
	private String version;
	private int code;
	private String reason;
	private Map headers;
	private String data;
	// cached authorization header information
	private String authorizationHeader;
	private String authorizationType;
	// true if the message could not be parsed
	private boolean badMessage;

	
	public RTSPMessageResponse() {
		version = "RTSP/1.0";
		headers = new HashMap();
		data = null;
		code = 200;
		reason = "OK";
		badMessage = false;
	}

	public void setBadMessage() {
		this.badMessage = true;
	}

	public boolean isBadMessage() {
		return badMessage;
	}
	
	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Iterator getHeaderKeys() {
		return headers.keySet().iterator();
	}

	/**
	 * Lookup ignores case: the key is first resolved to the stored spelling, so "cseq" finds a
	 * header stored as "CSeq". A null key or no match gives null.
	 */
	public String getHeaderValue(String key) {
		if (key == null) {
			return null;
		}
		key = foundHeaderKey(key);
		
		if (key == null) {
			return null;
		}

		return (String) headers.get(key);
	}

	/**
	 * put is case-sensitive, so adding "cseq" when "CSeq" is already present stores a second
	 * entry, and getHeaderValue then returns whichever of the two the map yields first.
	 */
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public Map getHeaders() {
		return headers;
	}

	public void setHeaders(Map headers) {
		this.headers = headers;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSequence() {
		return getHeaderValue("CSeq");
	}

	/**
	 * Sets authorization information cached with the message.
	 */
	public void setAuthorizationInfo(String authorizationHeader, String authorizationType) {
		this.authorizationHeader = authorizationHeader;
		this.authorizationType = authorizationType;
	}

	public String getAuthorizationHeader() {
		return authorizationHeader;
	}

	public String getAuthorizationType() {
		return authorizationType;
	}

	/**
	 * Linear scan over all keys that returns the first stored key equal to the argument ignoring
	 * case, spelled as stored.
	 */
	private String foundHeaderKey(String key) {
		key = key.toLowerCase();
		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			if (key.equalsIgnoreCase(k)) {
				return k;
			}
		}
		return null;
	}

	public RTSPMessageResponse copy() {
		RTSPMessageResponse copy = new RTSPMessageResponse();
		copy.setVersion(this.version);
		copy.setCode(this.code);
		copy.setReason(this.reason);
		// The copy gets its own header map, so adding a header to the copy leaves this message as it
		// is. The address, auth info and bad flag are not carried over.
		copy.setHeaders(new HashMap(this.headers));
		copy.setData(this.data);
		return copy;
	}

	/**
	 * Debug text; when a body is present its length is printed first, then the body itself.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\r\nRTSPResponse: [").append(inetAddress).append("]").append("\r\n");
		sb.append(" version: ").append(version).append("\r\n");
		sb.append(" code: ").append(code).append("\r\n");
		sb.append(" reason: ").append(reason).append("\r\n");
		sb.append(" auth: ").append(authorizationType).append("\r\n");
		sb.append(" headers: ").append(headers).append("\r\n");
		if (data != null) {
			sb.append(" data length: ").append(data.length()).append("\r\n");
			sb.append(data);
		}
		return sb.toString();
	}

	/**
	 * Scans byte by byte for "RTSP", skipping junk before it, up to RTSP_BYTES_TOLLERANCE bytes. A
	 * first value other than -1 means the caller already consumed the 'R', so matching starts at
	 * index 1. Example with tolerance 10 and input "xxRTSP/1.0 200 OK": the two x bytes keep index
	 * at 0, then R, T, S and P raise it to 4 at count 6. Since 6 > 4 a warning is logged, and the
	 * method returns "RTSP" plus the rest of the line.
	 */
	public static String readFirstLine0(InputStream in, int first) throws IOException {
		int index = first == -1 ? 0 : 1;
		int count = 0;
		int byteRead = 0;
		boolean found = false;
		while ((byteRead = in.read()) != -1) {
			buf[index] = (byte) byteRead;
			count++;
			if (byteRead == B_RTSP[index]) {
				index++;
				if (index >= B_RTSP.length) {
					found = true;
					break;
				}
			} else {
				// A mismatch restarts the match from the beginning of "RTSP".
				index = 0;
			}
			if (count >= RTSP_BYTES_TOLLERANCE) {
				Logger.warning("Not found RTSP line in " + count + " bytes. Give up. Buffer: \r\n" + Utils.toHex(buf, count));
				Thread.dumpStack();
				break;
			}
		}

		if (!found) {
			return null;
		}

		if (count > B_RTSP.length) {
			// RTSP line found only after skipping other bytes
			Logger.warning("Found RTSP line in " + count + " bytes. Buffer: \r\n" + Utils.toHex(buf, count));
		}
		// now read whole first line (including characters RTSP)
		return "RTSP" + Utils.readLine(in);
	}

	
	/**
	 * Strict variant: the first byte that does not continue "RTSP" stops the scan with null, so
	 * the response must start exactly at the current position (or right after the supplied first
	 * byte). Example: the input "RTSP/1.0 200 OK" with first == -1 matches all four letters and
	 * returns "RTSP" plus what Utils.readLine returns for the rest.
	 */
	public static String readFirstLine(InputStream in, int first) throws IOException {
		int index = first == -1 ? 0 : 1;
		int count = 0;
		int byteRead = 0;
		boolean found = false;
		while ((byteRead = in.read()) != -1) {
			buf[index] = (byte) byteRead;
			count++;
			if (byteRead == B_RTSP[index]) {
				index++;
				if (index >= B_RTSP.length) {
					found = true;
					break;
				}
			} else {
				break;
			}
			if (count >= 4) {
				Logger.warning("Not found RTSP line in " + count + " bytes. Give up. Buffer: \r\n" + Utils.toHex(buf, count));
				Thread.dumpStack();
				break;
			}
		}

		if (!found) {
			return null;
		}

		// now read whole first line (including characters RTSP)
		return "RTSP" + Utils.readLine(in);
	}
	
	
	/**
	 * Parse first line.
	 * 
	 * @param line
	 */
	public static String[] parseFirstLine(String line) {
		// Splits at the first two spaces, and the third part keeps any further spaces. "RTSP/1.0
		// 404 Not Found" gives [RTSP/1.0, 404, Not Found], "RTSP/1.0 200" gives [RTSP/1.0, null,
		// null], and "RTSP/1.0 200 " leaves the reason null because the second space is the last
		// character.
		String[] result = new String[] { null, null, null };
		int s = 0;
		int e = line.indexOf(" ");
		if (e != -1) {
			result[0] = line.substring(s, e);
			s = e + 1;
			e = line.indexOf(" ", s);
			if (e != -1) {
				result[1] = line.substring(s, e);
				if (e < line.length() - 1) {
					e++;
					result[2] = line.substring(e);
				}
			}
		}
		return result;
	}

	/**
	 * Reads a response message. Returns a bad message if it cannot be parsed.
	 */
	public static RTSPMessageResponse read(InputStream in, int first) throws IOException {
		// first is passed through unchanged; it tells readFirstLine whether the 'R' has already
		// been consumed.
		String line = readFirstLine(in, first);
		if (line == null || line.length() == 0) {
			// failed to detect response message
			return createBadMessage();
		}

		String[] fline = parseFirstLine(line);
		String version = fline[0];
		String statusCode = fline[1];
		String reason = fline[2];

		// All three parts are required, so a status line with no reason text is rejected.
		if (version == null || statusCode == null || reason == null) {
			Logger.warning("Wrong RTSP message first line. Line: " + line);
			return createBadMessage();
		}

		Map headers = readHeaders(in);

		// readHeaders stores a parsed Content-Length under "_ct"; with no such entry the body is
		// empty, and a negative value rejects the message.
		int contentLength = 0;
		Integer ct = (Integer) headers.get("_ct");
		if (ct != null) {
			contentLength = ct.intValue();
			if (contentLength < 0) {
				Logger.warning("Wrong content-length: " + contentLength);
				return createBadMessage();
			}
		}
		String data = null;
		if (contentLength > 0) {
			// ISO-8859-1 maps each byte to exactly one char, so contentLength bytes become a
			// string of the same length.
			data = Utils.readContent(in, contentLength, "ISO8859_1");
		}

		// The status code is parsed only after the body has been consumed, so a malformed code
		// still leaves the stream positioned after this message.
		int statusCodeValue = 0;
		try {
			statusCodeValue = Integer.parseInt(statusCode);
		} catch (Exception e) {
			Logger.warning("Wrong RTSP message status code. Line: " + line + ". Reason: " + e.getMessage());
			return createBadMessage();
		}

		RTSPMessageResponse response = new RTSPMessageResponse();
		response.setVersion(version);
		response.setCode(statusCodeValue);
		response.setReason(reason);

		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// "_ct" is not copied, which keeps it out of getHeaders and therefore out of anything
			// written by write.
			if ("_ct".equals(key)) {
				// this header is only for internal use
				// let's skip it
				continue;
			}
			String value = (String) headers.get(key);
			response.addHeader(key, value);
		}

		if (data != null) {
			response.setData(data);
		}

		return response;
	}

	/**
	 * Reads header lines until a blank line or end of stream. Lines without a colon are ignored,
	 * and the split is at the first colon, so values may themselves contain colons. A repeated
	 * name keeps the last value. "Content-Length: 12" stores "12" plus _ct = 12; an unparseable
	 * length is logged, no _ct is stored, and the body is treated as empty.
	 */
	private static Map readHeaders(InputStream in) throws IOException {
		Map headers = new HashMap();
		String line = null;
		while ((line = Utils.readLine(in)) != null && line.length() != 0) {
			int index = line.indexOf(":");
			if (index != -1) {
				String headerKey = line.substring(0, index).trim();
				String headerValue = line.substring(index + 1, line.length()).trim();
				headers.put(headerKey, headerValue);
				if (headerKey.equalsIgnoreCase("Content-Length")) {
					try {
						int contentLength = Integer.parseInt(headerValue);
						headers.put("_ct", new Integer(contentLength));
					} catch (Exception e) {
						Logger.error("Wrong " + headerKey + "=" + headerValue + ". Reason: " + e.getMessage());
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Emits the status line, one "key: value" line per header in map iteration order, a blank
	 * line, then the body. No Content-Length is added here, so the headers must already carry one
	 * that matches data.
	 */
	public static void write(OutputStream out, RTSPMessageResponse response) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(response.getVersion()).append(" ").append(response.getCode()).append(" ").append(response.getReason()).append("\r\n");
		Map headers = response.getHeaders();
		if (headers != null) {
			Iterator iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) headers.get(key);
				sb.append(key).append(": ").append(value).append("\r\n");
			}
		}
		sb.append("\r\n");
		String data = response.getData();
		if (data != null) {
			sb.append(data);
		}
		// Characters above 255 cannot be represented in ISO-8859-1, so the body and headers must
		// stay within that range to be sent as given.
		out.write(sb.toString().getBytes("ISO8859_1"));
		out.flush();
	}


	/**
	 * Apart from the flag, a bad message keeps the constructor defaults of 200 OK, so callers must
	 * check isBadMessage rather than the code.
	 */
	public static RTSPMessageResponse createBadMessage() {
		RTSPMessageResponse message = new RTSPMessageResponse();
		message.setBadMessage();
		return message;
	}
	
}
