/*
 * Wraps an HTTP response whose status and headers are already parsed and whose body is still on
 * the open input stream. A body is read either as text, decoded as chunked or line by line
 * according to the Transfer-Encoding header, or as raw bytes sized by Content-Length. For
 * multipart responses the request and stream are kept open so that nextPart can read the following
 * part's headers and return a new instance for it.
 */
package com.zalnoren.mbs.services.cameras.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * HttpResponse content parser for stream based HTTP connections.
 */
public class HttpStreamResponse {
	
	private final int responseCode;

	private final InputStream inputStream;

	/**
	 * Header lookups use lower-case keys, so the map is expected to hold its names in lower case.
	 */
	private final Map headers;

	private String authorizationHeader;
	
	private String authorizationType;

	private final long executionTime;

	private final HttpStreamRequest request;

	private static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
	
	/**
	 * Set only by the byte reader; once it is set, both readContent methods return null.
	 */
	private boolean contentRead;

	public HttpStreamResponse(HttpStreamRequest request, int responseCode,
			InputStream inputStream, Map headers, long executionTime) {
		this.request = request;
		this.responseCode = responseCode;
		this.inputStream = inputStream;
		this.headers = headers;
		this.executionTime = executionTime;
	}

	public int getCode() {
		return responseCode;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Reads the body of the response and converts it to a String using the
	 * provided encoding.
	 * 
	 * @param encoding the character encoding, or <code>null</code> for the platform default
	 * @return A String representing the body of the Response.
	 */
	public String readContent(String encoding) throws IOException {
		if (contentRead) {
			return null;
		}
		// prepare the reader.
		BufferedReader in = null;
		try {
			if (encoding == null) {
				in = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				in = new BufferedReader(new InputStreamReader(inputStream, encoding));
			}
			
			// get the transfer-encoding type.
			String transferEncoding = getHeaderValue(TRANSFER_ENCODING_HEADER);
					
			// start reading the content
			String content = "";
			long t1 = System.currentTimeMillis();
			// Only the exact value "chunked" selects chunk decoding; anything else, including a
			// missing header, reads lines until end of stream.
			if ("chunked".equals(transferEncoding)) {
				content = readChunkedContent(in);
			} else {
				content = readPlainContent(in);
			}
			long t2 = System.currentTimeMillis();
			if (HttpStreamRequest.isPrintOn()) {
				HttpStreamRequest.print("Read response time: " + (t2 - t1) + " mils\r\n" + content);
			}
			return content;
		} finally {
			// Multipart streams stay open so that later parts can still be read with nextPart;
			// other responses release the request once the body is read, even when reading fails.
			if (!isMultipartResponse()) {
				close();
			}
		}
	}
	
	public String getHeaderValue(String key) {
		if (headers == null) {
			return null;
		}
		// The key is lower-cased, so "Transfer-Encoding" finds an entry stored as
		// "transfer-encoding".
		return (String) headers.get(key.toLowerCase());
	}
	
	public Map getHeaders() {
		return headers;
	}

	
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

	public long getExecutionTime() {
		return executionTime;
	}

	public void close() {
		if (request != null) {
			request.close();
		}
	}

	public String getContentType() {
		return (String)headers.get("content-type");
	}
	
	public int getContentLength() {
		String contentLength = (String) headers.get("content-length");
		if (contentLength == null) {
			// -1 marks an absent length, which the byte reader treats like zero, as no body.
			return -1;
		}
		return Integer.parseInt(contentLength);
	}

	public boolean isMultipartResponse() {
		String contentType = getContentType();
		if (contentType == null) {
			return false;
		}
		return contentType.startsWith("multipart");
	}
	
	public HttpStreamResponse nextPart() throws Exception {
		long t1 = System.currentTimeMillis();
		
		// Discards one line, up to LF or CRLF, that comes before the next part's headers.
		HttpUtil.readLine(inputStream);
		Map partHeaders = request.readHeaders();
		
		long t2 = System.currentTimeMillis();
		// create next part...
		HttpStreamResponse next = new HttpStreamResponse(request, responseCode,
				inputStream, partHeaders,
				(t2 - t1));

		return next;
	}

	
	public byte[] readContent() throws IOException {
		if (contentRead) {
			return null;
		}
		int length = getContentLength();
		// A missing Content-Length (-1) or zero returns null without touching the stream.
		if (length <= 0) {
			return null;
		}
		long t1 = System.currentTimeMillis();
		int total = 0;
		int buffersize = 2048;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, buffersize));
		byte[] buffer = new byte[buffersize];
		while (total < length) {
			// The last read is trimmed so that no bytes past this body are consumed: for length
			// 5000 the reads ask for 2048, 2048 and then 904.
			if (total + buffersize > length) {
				buffersize = length - total;
			}
			int read = inputStream.read(buffer, 0, buffersize);
			// A stream that ends before length bytes arrive throws instead of returning a short
			// body.
			if (read < 0) {
				throw new EOFException("Unexpected end of content after " + total + " of " + length + " bytes");
			}
			bout.write(buffer, 0, read);
			total += read;
		}
		// read the end-of-line crlf after each image.
		HttpUtil.readLine(inputStream);
		
		long t2 = System.currentTimeMillis();
		if (HttpStreamRequest.isPrintOn()) {
			HttpStreamRequest.print("Read content time: " + (t2 -t1) + " mils Content length: " + total);
		}
		contentRead = true;
		return bout.toByteArray();
	}

	
	public String toString() {
		return "code: " + responseCode + "; authroization: "
				+ authorizationType + "; time: " + executionTime;
	}

	/**
	 * Simply read the content on a line-by-line basis.
	 */
	private String readPlainContent(BufferedReader in) throws IOException {
		if (HttpStreamRequest.isPrintOn()) {
			HttpStreamRequest.print("Reading plain content...");
		}
		String line = null;
		StringBuilder sb = new StringBuilder();
		while ((line = in.readLine()) != null) {
			// Line breaks are normalized to CRLF, and one is appended after the last line as well:
			// "a\nb" becomes "a\r\nb\r\n".
			sb.append(line).append("\r\n");
		}
		if (HttpStreamRequest.isPrintOn()) {
			HttpStreamRequest.print("done.");
		}
		return sb.toString();
	}

	
	/**
	 * Reads the content from a Chunked source.
	 */
	private String readChunkedContent(BufferedReader in) throws IOException {
		
		if (HttpStreamRequest.isPrintOn()) {
			HttpStreamRequest.print("Reading chunked content...");
		}
		String chunk = null;
		StringBuilder sb = new StringBuilder();
		while ((chunk = readNextChunk(in)) != null) {
			sb.append(chunk);
		}
		if (HttpStreamRequest.isPrintOn()) {
			HttpStreamRequest.print("done.");
		}
		return sb.toString();
	}

	
	private String readNextChunk(BufferedReader in) throws IOException {
		// first we need to read the next chunk size (it is in hexadecimal
		// format as string).
		String chunkHEXSize = in.readLine();
		// End of stream before a size line ends the body as if the last chunk had been read.
		if (chunkHEXSize == null) {
			return null;
		}

		// parse the size
		int chunkSize = 0;
		try {
			// The size line is hex, so "1A" gives 26; a line holding anything but a hex number,
			// such as trailing extensions, is rejected.
			chunkSize = Integer.parseInt(chunkHEXSize, 16);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid chunk HEX size: |" + chunkHEXSize + '|');
		}

		if (chunkSize < 0) {
			throw new IllegalArgumentException("Invalid chunk HEX size: |" + chunkHEXSize + '|');
		}

		// check for last chunk marker.
		if (chunkSize == 0) {
			return null; /* last chunk */
		}

		// read the chunk one-on-one. no line chopping is allowed.
		StringBuilder sb = new StringBuilder();
		// The buffer holds at most 2048 chars, so larger chunks are read in several passes until
		// chunkSize chars are collected.
		char[] data = new char[Math.min(chunkSize, 2048)];
		int read = 0;
		while (read < chunkSize) {
			int count = in.read(data, 0, Math.min(data.length, chunkSize - read));
			if (count < 0) {
				throw new EOFException("Unexpected end of chunked content");
			}
			sb.append(data, 0, count);
			read += count;
		}
		// read line separator to ensure the chunk does not have "extra" content.
		in.readLine();

		return sb.toString();
	}

}
