/*
 * Parses HTTP/1.x requests and supplies servlet helpers, all as static methods whose only shared
 * state is the constant tables and pooled Buffer objects. Connection code calls readRequestLine
 * first, which fills in the command, the raw and decoded URI, the query bytes, the session id and
 * the version of a Request. It then calls readHeaders, which pulls name and folded value pairs
 * until the blank line. Both rely on readToken, skipBytes and readFoldedValue reading one byte at
 * a time, so each must leave the stream at the next unread element. Parameters are built later and
 * lazily by initParameters, which merges the query string with url-encoded POST bodies.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;

/**
 * Package-private holder of static helpers; the shown code never creates an instance and keeps no
 * per-request state here.
 */
class Utils {

	/**
	 * SPace code.
	 */
	private final static int SP = 32;

	/**
	 * HTab code.
	 */
	private final static int HT = 9;

	/**
	 * Carriage Return code.
	 */
	private final static int CR = 13;

	/**
	 * Line Fedd code.
	 */
	private final static int LF = 10;

	/**
	 * Space and/or horisontal tab code. It means that these two are
	 * acceptable at the same place.
	 */
	private final static int SPHT = 329;
	/**
	 * CR + LF codes at the same place.
	 */
	private final static int CRLF = 1310;

	/**
	 * CR + LF codes and ':' code.
	 * It means that these all three codes are acceptable to occur at the same place.
	 */
	private final static int HEADERS_END = 581310;

	/**
	 * Converts by truncating each UTF-16 char to its low 8 bits, which matches ISO-8859-1 for
	 * chars up to U+00FF; higher chars lose their upper byte. Example: "Hi" gives {72, 105}, and
	 * the array length always equals str.length().
	 */
	protected static byte[] asciiGetBytes(final String str) {
		final int size = str.length();
		final byte[] bytes = new byte[size];
		for(int i = 0; i < size; i++) {
			bytes[i] = (byte)str.charAt(i);
		}
		return bytes;
	}

	/**
	 * Appends the same truncated bytes at b.len and advances len. The loop first grows the buffer
	 * until it holds the string plus four spare bytes, so the copy loop itself needs no bounds
	 * check.
	 */
	protected static void asciiGetBytes(final String str, final Buffer b) {
		final int size = str.length();

		while (b.len + size + 4 > b.buff.length) {
			b.expand();
		}

		for(int i = 0; i < size; i++) {
			b.buff[b.len++] = (byte)str.charAt(i);
		}
	}

	/**
	 * Appends like asciiGetBytes but writes every line break as the break followed by a space, the
	 * folded form of a continuation line. A CR that is not last is written together with the char
	 * after it, whatever that char is, plus SP. A lone LF becomes LF SP, and a CR in last position
	 * is copied as is. Example: "a\r\nb" becomes a, CR, LF, SP, b. reserve counts the spare slots
	 * left for the inserted spaces and triggers expand when it is used up.
	 */
	protected static void asciiGetBytes0(final String str, final Buffer b) {
		final int size = str.length();
		int reserve = 0;
		// Unlike the two-argument version, this loop requires strictly positive slack beyond the
		// four extra bytes, so reserve is at least 1 when copying starts.
		while ((reserve = b.buff.length - (b.len+size+4)) <= 0) {
			b.expand();
		}
		for (int i = 0; i < size; i++) {
			final byte bi = (byte)str.charAt(i);
			if (bi == CR && i < size-1) {
				if (reserve < 1) {
					b.expand();
					reserve = b.buff.length - (b.len+size+4+i);
				}
				b.buff[b.len++] = CR;
				b.buff[b.len++] = (byte)str.charAt(++i);
				b.buff[b.len++] = SP;
				reserve--;
			} else if (bi == LF) {
				if (reserve < 1) {
					b.expand();
					reserve = b.buff.length - (b.len+size+4+i);
				}
				b.buff[b.len++] = LF;
				b.buff[b.len++] = SP;
				reserve--;
			} else {
				b.buff[b.len++] = bi;
			}
		}
	}

	/**
	 * Reads a request-line
	 * @param instr <code>InputStream</code>
	 * @param request <code>Request</code>
	 * @throws HttpException if there is a parsing error<br>
	 * @throws IOException if there is an IO error during socket reading
	 */
	protected static void readRequestLine(final InputStream instr,
													final Request request) throws HttpException, IOException {
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] Read new request line {0}", request.conn), null);
		}

		// read the command
		request.command = readToken(instr, null, CRLF, SPHT);
		// The command read skips any leading CR LF pairs or bare LFs, so blank lines before a
		// request are ignored, and it stops at the first space or tab. Null means the stream ended
		// before any byte, and then nothing else in the request is filled in.
		if (request.command == null) {
			return;	// no request to process!
		}
		// The start tick is taken only once a command was read, so an idle end of stream is never
		// timed.
		if (HttpActivator.toTimeWatch) {
			request.start = Time.getTick();
		}

		// read the request uri
		final Buffer requestURIBytes = readToken(instr, null, SPHT, SPHT);
		// readToken returns null when the stream ends right after the command, e.g. a line holding
		// only "GET"; that case is answered with status 400.
		if (requestURIBytes == null) {
			throw new HttpException(NLS.fmt("No URI read in request. Command read: {0}",
																request.command.getString()),
															400);
		}
		// requestURIFull holds the undecoded URI text, converted with HttpConstants.charEncoding;
		// it is replaced by the reduced form when an absolute URI is cut down below.
		request.requestURIFull = new String(requestURIBytes.buff,
															0,
															requestURIBytes.len,
															HttpConstants.charEncoding);
		if (requestURIBytes.len > 0 && requestURIBytes.buff[0] != '/') {
			try {
				// it is absolute uri
				final URL url = new URL(request.requestURIFull);
				final StringBuilder sb = new StringBuilder(url.getPath());
				final String query = url.getQuery();
				if (query != null) {
					sb.append('?').append(query);
				}
				final String ref = url.getRef();
				if (ref != null) {
					sb.append('#').append(ref);
				}
				request.requestURIFull = sb.toString();
				requestURIBytes.buff = request.requestURIFull.getBytes(HttpConstants.charEncoding);
				requestURIBytes.len = requestURIBytes.buff.length;
			} catch (Exception e) {
				// ignore
			}
		}

		// parse the query and the uri
		for (int i = 0; i < requestURIBytes.len; i++) {
			// Only the first '?' splits the URI. Example: /a%20b?x=1 gives requestURIRaw "/a%20b",
			// requestURI "/a b" (percent-decoded, '+' kept), and queryBytes and query "x=1". The
			// copy starts after the '?' because i is pre-incremented inside the arraycopy call,
			// and requestURIBytes.len is then cut back to the index of the '?'.
			if (requestURIBytes.buff[i] == '?') {
				request.requestURIRaw = new String(requestURIBytes.buff,
																	0, i,
																	HttpConstants.charEncoding);
				request.requestURI = decodeHex(requestURIBytes, 0, i, false, null);
				request.queryBytes = Buffer.getBuffer(requestURIBytes.len - i);
				System.arraycopy(requestURIBytes.buff, ++i,
										request.queryBytes.buff, 0,
										requestURIBytes.len - i);
				request.queryBytes.len = requestURIBytes.len - i;
				requestURIBytes.len = i - 1;
				request.query = request.queryBytes.getString(HttpConstants.charEncoding);
				break;
			}
		}
		// A null requestURI here means no '?' was found, so the whole URI serves as both the raw
		// and the decoded path.
		if (request.requestURI == null) {
			request.requestURIRaw = request.requestURIFull;
			request.requestURI = decodeHex(requestURIBytes, false, null);
		}

		// Fix request uri to remove superfluous slashes - RFC 2396
		request.requestURI = fixURL(request.requestURI);
		request.requestURIRaw = fixURL(request.requestURIRaw);

		// Find sessionid (if any)
		int k = request.requestURI.indexOf(HttpConstants.JSESSIONID_L);
		// Everything after the HttpConstants.JSESSIONID_L marker becomes requestedSessionId and is
		// cut from the decoded URI; requestURIRaw keeps it.
		if (k > -1) {
			request.requestedSessionId = request.requestURI.substring(k + HttpConstants.JSESSIONID_L.length());
			request.requestURI = request.requestURI.substring(0, k);
		}
		// After the strip, a decoded URI that does not start with '/' must be an http or https
		// absolute URI; parseAbsoluteURI derives absolutePath from it or throws 400.
		if (request.requestURI.indexOf('/') != 0) {
			parseAbsoluteURI(request, request.requestURI);
		} else {
			request.absolutePath = request.requestURI;
		}

		// read the Request-Version
		request.httpVersion = readToken(instr, null, SPHT, CRLF);
		// A missing version token (end of stream right after the URI) leaves version unchanged and
		// is logged as HTTP/1.0. HTTP/1.1 sets version to 1. Any text other than HTTP/1.0,
		// compared ignoring case, is rejected with 400.
		if (request.httpVersion != null) {
			if (compareByteArr(request.httpVersion, HttpConstants.HTTP1_1, true)) {
				request.version = 1;
			}
			if ((request.version != 1) &&
				!compareByteArr(request.httpVersion, HttpConstants.HTTP1_0, true)
			) {
				throw new HttpException(
					NLS.fmt("Unsupported HTTP Protocol Version: {0}", request.httpVersion.getString()),
					400
				);
			}
		}
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt(
				"[HTTP] Request line - command={0}, uri={1}, query={2}, version={3}, connection={4}",
				new Object[] {
					request.command.getString(),
					request.requestURI,
					request.query,
					request.httpVersion == null ? "HTTP/1.0" : request.httpVersion.getString(),
					request.conn
				}
			), null);
		}
	}

	/**
	 * Strips exactly one pair of enclosing double quotes, so inner quotes stay. Example:
	 * "\"utf-8\"" becomes utf-8. A string quoted on one side only is returned unchanged.
	 */
	protected static String removeQuotes(final String token) {
		if (token == null) {
			return null;
		}
		if (token.startsWith("\"") && token.endsWith("\"")) {
			//cut quotes
			return token.substring(1, token.length()-1);
		}
		return token;
	}

	/**
	 * Parallel tables: the index of a char in SPECIALS selects its HTML character reference in
	 * CODE, so both must keep the same length and order.
	 */
	private static char[] SPECIALS         = {'<',  '>',  '&',     '"',      '\'',   '\\'};
	private static String[] CODE           = {"&lt;", "&gt;", "&amp;", "&quot;", "&#39;", "&#92;"};

	/**
	 * Linear search that returns the table index used by escape, or -1 for chars that pass through
	 * unchanged.
	 */
	private static int findSpecialMatch(char c) {
		for( int i=0; i<SPECIALS.length; i++) {
			if( c == SPECIALS[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans for the earliest special char first, so an input without any is returned as the same
	 * String with no copy. Otherwise the clean prefix and the first replacement are written. Each
	 * later clean run is then appended in one block when the next special is met, with off marking
	 * the start of the pending run. Example: a<b&c becomes a&lt;b&amp;c.
	 */
	protected static String escape(String uri) {
		if (uri == null) {
			return null;
		}

		int index = -1;
		final int length = uri.length();

		int i;
		for (i = 0; i < length && 0 > (index = findSpecialMatch(uri.charAt(i))); i++) {
		}
		if (index == -1) {
			return uri;
		}

		final char[] chars = uri.toCharArray();
		StringBuffer sb = new StringBuffer(length * 2);
		sb.append(chars, 0, i);
		sb.append(CODE[index]);
		int off = i+1;
		for (i = off; i < length; i++) {
			if( 0 <= (index =  findSpecialMatch(chars[i]))) {
				sb.append(chars, off, i-off);
				off=i+1;
				sb.append(CODE[index]);
			}
		}
		// Appends the clean tail after the last special; off equals length when the string ended
		// with a special.
		if (off < length) {
			sb.append(chars, off, length - off);
		}
		return sb.toString();
	}

	/**
	 * Fix URL according to RFC 2396
	 */
	private static String fixURL(String absoluteURI) {
		int startPos = absoluteURI.startsWith("http://") ? 7 :
							absoluteURI.startsWith("https://") ? 8 : 0;
		int slashIndex = absoluteURI.indexOf('/', startPos);
		if (slashIndex != -1) {
			int endCheck = absoluteURI.indexOf('?', slashIndex);
			if (endCheck == -1) {
				endCheck = absoluteURI.length();
			}
			final StringBuffer b = new StringBuffer(absoluteURI.length());
			char currentChar;
			for (int i = slashIndex; i < endCheck; i++) {
				currentChar = absoluteURI.charAt(i);
				if (currentChar != '/') {
					b.append(currentChar);
				} else {
					b.append(currentChar);
					// The inner loop consumes the rest of a slash run and appends the first
					// non-slash char it meets. The (i + 1) != endCheck guard stops it at the last
					// path char, so charAt never reads into the query; /a// thus ends as /a/.
					while (currentChar  == '/' &&
						  i < endCheck &&
						  (i + 1) != endCheck
					) {
						currentChar = absoluteURI.charAt(++i);
						if (currentChar != '/') {
							b.append(currentChar);
						}
					}
				}
			}
			if (endCheck < absoluteURI.length()) {
				b.append(absoluteURI.substring(endCheck));
			}

			absoluteURI = absoluteURI.substring(0, startPos) + b.toString();
		}
		return absoluteURI;
	}

	private static void parseAbsoluteURI(final Request r, final String absoluteURI)
		throws HttpException
	{
		final int startPos;
		if (absoluteURI.startsWith("http://")) {
			startPos = 7;
		} else if (absoluteURI.startsWith("https://")) {
			startPos = 8;
		} else {
			startPos = -1;
		}
		if (startPos == -1) {
			throw new HttpException(
				"Request URI must be either absolute uri or absolute path. Absolute " +
					"path in URI must start with '/'![RFC 2396]", 400
			);
		}

		if ((r.server != null) &&
			(
				((startPos == 7) && (r.server.isSecure == true)) ||
				((startPos == 8) && (r.server.isSecure == false))
			)
		) {
				throw new HttpException(
					"Mismatched scheme in absolute URI and server port! Secure/Insecure scheme received at insecure/secure port!",
					400
				);
		}
		int index = absoluteURI.indexOf('/', startPos);
		if (index == -1) {
			index = absoluteURI.indexOf('?', startPos);
		}
		if (index == -1) {
			r.absolutePath = "/";
		} else if (index == (absoluteURI.length() - 1)) {
			r.absolutePath = "/";
		} else {
			r.absolutePath = absoluteURI.substring(index);
		}
	}

	/**
	 * Maps ASCII '0'-'9', 'A'-'F' and 'a'-'f' to 0-15 by subtracting each range's offset, e.g. 'B'
	 * (0x42) - 0x37 = 11 and 'b' (0x62) - 0x57 = 11. Any other byte throws IOException.
	 */
	private static int asciiToInt(final byte hex) throws IOException {
		if (hex > 0x2f && hex < 0x3a) {
			return hex - 0x30;	// return it normally
		} else if (hex > 0x40 && hex < 0x47) {
			return hex - 0x37;
		} else if (hex > 0x60 && hex < 0x67) {
			return hex - 0x57;
		}
		throw new IOException(NLS.fmt("Improper hex char: {0}", Integer.toString(hex)));
	}

	/**
	 * Accumulates len hex digits, most significant first, shifting four bits per digit: "1a" gives
	 * (1 << 4) | 10 = 26. With more than eight digits the leading ones are shifted out of the int,
	 * and a non-hex byte throws through asciiToInt.
	 */
	public static int hexToInt(final byte[] num,final  int len) throws IOException {
		int res = 0;
		for (int i = 0; i < len; i++) {
			res = ((res << 4) | asciiToInt(num[i]));
		}
		return res;
	}

	/**
	 * Decodes an input encoded as specified with HTML FORMs
	 * @param src a <code>Buffer</code> containing encoded data
	 * @param decodePlus
	 * @return <code>String</code>
	 * @throws IOException if there is a parsing error<br>
	 */
	protected static final String decodeHex(final Buffer src,
											final boolean decodePlus,
											String charset) throws IOException {
		// Decodes the whole filled part of src, from index 0 to src.len.
		return decodeHex(src, 0, src.len, decodePlus, charset);
	}

	/**
	 * Decodes an input encoded as specified with HTML FORMs
	 * @param src a <code>Buffer</code> containing encoded data
	 * @param decodePlus
	 * @return <code>String</code>
	 * @throws IOException if there is a parsing error<br>
	 */
	protected static final String decodeHex(final Buffer src,
											final int off,
											final int len,
											final boolean decodePlus,
											String charset) throws IOException {
		// check charset
		if (charset == null) {
			// A null charset falls back to HttpConstants.charEncoding, which is then used to turn
			// the decoded bytes into a String.
			charset = HttpConstants.charEncoding;
		}

		// bytesToDecode is allocated only at the first '+' (when decodePlus is set) or '%' escape,
		// and the untouched prefix is copied into it. Input with neither is converted straight
		// from src. The output never exceeds len bytes, since each escape shrinks three bytes to
		// one.
		byte[] bytesToDecode = null;
		int bytesToDecodeOff = 0;
		for (int i = off; i < off+len; i++) {
			if (decodePlus && (src.buff[i] == '+')) {
				if (bytesToDecode == null) { // need to decode
					bytesToDecode = new byte[len];
					System.arraycopy(src.buff, off, bytesToDecode, 0, i-off);
					bytesToDecodeOff = i-off;
				}
				bytesToDecode[bytesToDecodeOff] = ' ';
				bytesToDecodeOff++;
			} else if (
				(src.buff[i] == '%') &&
				(i < off+len - 2)
			) {
				if (bytesToDecode == null) { // need to decode
					bytesToDecode = new byte[len];
					System.arraycopy(src.buff, off, bytesToDecode, 0, i-off);
					bytesToDecodeOff = i-off;
				}
				// The range check above guarantees two more bytes inside off..off+len, so a '%'
				// among the last two bytes is kept as a plain byte. Example: a%20b decodes to the
				// bytes a, 0x20, b, giving "a b", while %zz throws IOException from asciiToInt.
				final byte hex1 = src.buff[++i];
				final byte hex2 = src.buff[++i];
				bytesToDecode[bytesToDecodeOff] = (byte)((asciiToInt(hex1) * 16) + asciiToInt(hex2));
				bytesToDecodeOff++;
			} else if (bytesToDecode != null) {
				bytesToDecode[bytesToDecodeOff] = src.buff[i];
				bytesToDecodeOff++;
			}
		}
		return (bytesToDecode == null) ?
				new String(src.buff, off, len, charset) : new String(bytesToDecode, 0, bytesToDecodeOff, charset);
	}

	/**
	 * Reads the header fields in the current request.
	 * @param instr <code>InputStream</code>, object containing the data with delimmeters.
	 * 										Supports multiline headers - concatenating them.
	 * @param request will put data from the stream in this.
	 * @throws HttpException if there is a parsing error
	 * @throws IOException if there is an IO error during socket reading
	 */
	protected static void readHeaders(final BuffInputStream instr,
										final Request request) throws HttpException, IOException {

		// Two pooled small buffers are reused for every header: readToken fills headerName up to
		// ':' or the line end, readFoldedValue fills headerValue, and both lens are reset after
		// addHeader. The loop ends at end of stream or at an empty name. The blank line ending the
		// header block produces that empty name, because its CRLF is consumed as the delimiter
		// with nothing read before it.
		Buffer headerName = Buffer.getSmallBuffer();
		Buffer headerValue = Buffer.getSmallBuffer();
		StringBuffer str = null;
		if (HttpActivator.LOG_DEBUG) {
			str = new StringBuffer();
		}
		try {
			while ((headerName = readToken(instr, headerName, SPHT, HEADERS_END)) != null &&
				headerName.len > 0
			) {
				// read the value
				headerValue = readFoldedValue(instr, headerValue);
				if (HttpActivator.LOG_DEBUG) {
					str.append("  ").append(headerName.getString())
						.append(": ")
						.append(headerValue != null ? headerValue.getString() : "")
						.append("|\r\n");
				}
				request.headers.addHeader(headerName, headerValue);
				headerName.len = 0;
				if (headerValue != null) {
					headerValue.len = 0;
				}
			}
		} finally {
			// The finally block returns both buffers to the pool even when parsing throws; the
			// null checks cover readToken returning null at end of stream.
			if (headerName != null) {
				headerName.freeBuffer();
			}
			if (headerValue != null) {
				headerValue.freeBuffer();
			}
		}
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(
				NLS.fmt(
					"[HTTP] Request Headers - uri={0}, connection={1}, header=\"{2}\"",
					request.requestURI,
					request.conn,
					str
				),
				null);
		}
	}

	/**
	 * Finds the first occurrence of paramName anywhere in the header, then the next '=', and takes
	 * the text up to the following ';' or the end, trimmed and unquoted. Example: text/html;
	 * charset="utf-8" with charset gives utf-8. Returns null when the name or the '=' is absent,
	 * or when the '=' is among the last two chars.
	 */
	protected static String getParamValue(final String header, final String paramName) {
		int i = header.indexOf(paramName);
		String value = null;
		if (i > -1) {
			i = header.indexOf('=', i);
			if (i > -1 && i < header.length() - 2) {
				final int j = header.indexOf(';', i + 1);
				value = (j > -1) ? header.substring(i + 1, j) :
						header.substring(i + 1);
				value = value.trim();
			}
		}
		return removeQuotes(value);
	}

	/**
	 * Looks for name only after the first ';', so the media type before it is never matched. When
	 * the name is found, the text between the next '=' and the following ';' or the end is
	 * replaced: text/html; charset=a becomes text/html; charset=b. When it is not found, including
	 * in a header without ';', the parameter is appended.
	 */
	protected static String setParamValue(final String header,
						final String name,
						final String value) {
		final int semicolonIndex = header.indexOf(';');
		final int nameIndex = (semicolonIndex > -1) ? header.indexOf(name, semicolonIndex) : -1;
		if (nameIndex == -1) {
			return appendParamValue(header, name, value);
		}
		final int equalsIndex = header.indexOf('=', nameIndex + name.length());
		final int valueStartIndex = equalsIndex + 1;
		int valueEndIndex = header.indexOf(';', valueStartIndex);
		if (valueEndIndex == -1) {
			valueEndIndex = header.length();
		}
		final StringBuffer sb = new StringBuffer(header);
		sb.replace(valueStartIndex, valueEndIndex, value);
		return sb.toString();
	}

	/**
	 * Always appends in the form "; name=value", without quoting value.
	 */
	private static String appendParamValue(final String header,
											final String name,
											final String value) {
		final StringBuffer sb = new StringBuffer(header);
		sb.append("; ");
		sb.append(name).append("=");
		sb.append(value);
		return sb.toString();
	}

	/**
	 * Lengths must match exactly before any byte is compared; case folding applies only when
	 * ignoreCase is set, as readRequestLine does for the version.
	 */
	protected static boolean compareByteArr(final Buffer arr1,
											final byte[] arr2,
											final boolean ignoreCase) {
		if (arr1.len != arr2.length) {
			return false;
		}
		for (int i = 0; i < arr1.len; i++) {
			if (ignoreCase) {
				// for case insensitiveness
				if (!equalsIgnoreCase(arr1.buff[i], arr2[i])) {
					return false;
				}
			} else if (arr1.buff[i] != arr2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Relies on upper and lower case ASCII letters differing by 0x20, e.g. 'h' (0x68) minus 0x20
	 * is 'H'.
	 */
	private static boolean equalsIgnoreCase(final byte a, final byte b) {
		return a == b ||								//same
						a > 'Z' && a-0x20 == b ||		//a - small
						a <= 'Z' && a+0x20 == b;		//b - small
	}

	/**
	* Finds AliasPropertiesImpl which corresponds to supplied uri.
	* First looking among application aliases (those which are registered with
	* current factory) and after that in system aliases (registered with the
	* default one factory).
	*/
	protected static AliasPropertiesImpl findMatch(final String requestURI,
						final Request request,
						HttpServiceFactory factory) {
		// Lookup order: the exact URI in the factory's aliases, then in
		// HttpServiceFactory.system_aliases unless this is the default factory, then a walk up the
		// path. A null factory means the one held by the request's sman.
		if (requestURI == null) {
			return null;
		}
		if (factory == null) {
			factory = request.sman.factory;
		}
		if (factory.aliases == null) {
			return null;
		}
		AliasPropertiesImpl aliasProps = (AliasPropertiesImpl)factory.aliases.get(requestURI);
		if (aliasProps != null) {
			return aliasProps;
		}
		//no match with application aliases
		if (!factory.def_factory) {
			//current factory is not the default - check for matches in system aliases
			aliasProps = (AliasPropertiesImpl)HttpServiceFactory.system_aliases.get(requestURI);
			if (aliasProps != null) {
				return aliasProps;
			}
		}

		String extensionAlias = getExtensionAlias(requestURI);
		String tmp, aliasToSearch = requestURI;
		int lastSlashIndex;
		do {
			lastSlashIndex = aliasToSearch.lastIndexOf("/");
			if (lastSlashIndex == -1) {
				return null;	// no slashes
			}
			// Each prefix is cut from requestURI at the last slash of the previous prefix, so the
			// walk drops one segment per pass. An empty prefix becomes "/", which also ends the
			// loop after its lookups.
			aliasToSearch = requestURI.substring(0, lastSlashIndex);
			if (aliasToSearch.length() == 0) {
				aliasToSearch = "/";
			}

			if (extensionAlias != null) {
				tmp = (aliasToSearch.length() > 1) ? aliasToSearch + extensionAlias : extensionAlias;

				aliasProps = (AliasPropertiesImpl)factory.aliases.get(tmp);
				if (aliasProps != null) {
					return aliasProps;
				}
				if (!factory.def_factory) {
					aliasProps = (AliasPropertiesImpl)HttpServiceFactory.system_aliases.get(tmp);
					if (aliasProps != null) {
						return aliasProps;
					}
				}
			}

			aliasProps = (AliasPropertiesImpl)factory.aliases.get(aliasToSearch);
			if (aliasProps == null && !factory.def_factory) {
				aliasProps = (AliasPropertiesImpl)HttpServiceFactory.system_aliases.get(aliasToSearch);
			}
		} while (aliasProps == null && !aliasToSearch.equals("/"));

		return aliasProps;
	}

	private static String getExtensionAlias(final String uri) {
		final int lastIndexOf = uri.lastIndexOf("/");
		if (lastIndexOf == -1) {
			return null;
		}
		final int extensionStart = uri.indexOf(".", lastIndexOf);
		if (extensionStart == -1) {
			return null;
		}
		final String extension = uri.substring(extensionStart);
		if (extension.length() == 0) {
			return null;
		}
		return "/*" + extension;
	}

	/**
	 * Resolves the "/../" incidents in the request uri.
	 * @param requestURI resolves the "/../" incidents in this string.
	 * @return String the resolved request URI<br>
	 */
	static String resolve(final String requestURI) {
		// Only URIs containing "../" are rebuilt. Segments are split on '/', which drops empty
		// ones, and each ".." erases the previous kept segment; a ".." with nothing before it is
		// ignored. Example: /a/b/../c gives /a/c, and /../x gives /x. The result loses any
		// trailing slash, keeps "." segments, and is "/" when the whole path is erased.
		if (requestURI.indexOf("../") != -1) {
			final StringTokenizer st = new StringTokenizer(requestURI, "/");
			final String[] pathEntries = new String[st.countTokens()];

			// Throw the pathEntries into an array, trimming and resolving .. albeit poorly
			int i = 0;
			while (st.hasMoreTokens()) {
				final String pathEntry = st.nextToken();
				if (pathEntry.equals("..")) {
					// Remove the previous spec.
					if (i > 0) {
						// Nulling the popped slot matters: the array is sized for all tokens and
						// the rebuild loop skips nulls, so a later entry written at a lower index
						// never leaves a stale one above it.
						pathEntries[--i] = null;
					}
				} else {
					pathEntries[i++] = pathEntry;
				}
			}

			// Recreate a real URL
			final StringBuffer sb = new StringBuffer();
			boolean isEmpty = true;
			for (i = 0; i < pathEntries.length; i++) {
				if (pathEntries[i] != null) {
					sb.append("/");
					sb.append(pathEntries[i]);
					isEmpty = false;
				}
			}
			if (isEmpty) {
				return "/";
			}
			return sb.toString();
		} else {
			return requestURI;
		}
	}

	/**
	 * Splits name=value pairs on '&' and decodes both parts with '+' as space. A value runs from
	 * its '=' to the next '&', so a=1=2 gives the value 1=2, and pieces without '=' are skipped.
	 * Repeated names keep all values in order: a=1&b=2&a=3 gives a -> [1, 3] and b -> [2]. Returns
	 * a Hashtable of String[], or null for null input.
	 */
	private static Hashtable parseQueryString(final Buffer b, String charset) {
		if (b == null) {
			return null;
		}

		// The debug block only renders the raw data for the log, and an unsupported charset there
		// falls back to the platform default. In the parse below the same problem is an
		// IOException and so becomes the IllegalArgumentException at the end.
		if (HttpActivator.LOG_DEBUG) {
			String tmp = null;
			try {
				// check if the charset is OK
				tmp = ((charset != null) ?
							new String(b.buff, 0, b.len, charset) :
							new String(b.buff, 0, b.len, HttpConstants.charEncoding));
			} catch (final UnsupportedEncodingException uee) {
				// failed with all
				tmp = new String(b.buff, 0, b.len);
			}
			if (HttpActivator.LOG_DEBUG) {
				HttpActivator.log.debug(
					NLS.fmt(
						"[HTTP] Using charset {0} (default is ISO8859_1) for decoding posted or query data: {1}",
						charset,
						tmp
					),
					null
				);
			}
		}

		String[] valArray = null;
		final Hashtable ht = new Hashtable(5);
		int startPosForPair = 0;
		String paramName = null;
		String paramValue = null;
		try {
			if (charset == null) {
				charset = HttpConstants.charEncoding;
			}
			for (int i = 0; i < b.len; i++) {
				paramName = null;

				// An '&' seen here follows a piece without '=' (e.g. flag&a=1); that piece is
				// dropped by moving the pair start past the '&'.
				if (b.buff[i] == '&') {
					paramValue = null;
					paramName = null;
					startPosForPair = i+1;
				}
				if (b.buff[i] == '=') {
					paramName = decodeHex(b, startPosForPair, i-startPosForPair, true, charset);
					paramValue = null;
					i++;
					int j;
					for (j = i; j < b.len; j++) {
						if (b.buff[j] == '&') {
							paramValue = decodeHex(b, i, j-i, true, charset);
							i = startPosForPair = j + 1;
							break;
						}
					}
					if (j == b.len) {
						paramValue = decodeHex(b, i, b.len-i, true, charset);
						i = b.len;
					}

					if (paramName == null || paramValue == null) {
						throw new IllegalArgumentException("Query parameter name or value is null!");
					}
					if (ht.containsKey(paramName)) {
						final String[] oldVals = (String[])ht.get(paramName);
						valArray = new String[oldVals.length + 1];
						for (int k = 0; k < oldVals.length; k++) {
							valArray[k] = oldVals[k];
						}
						valArray[oldVals.length] = paramValue;
					} else {
						valArray = new String[1];
						valArray[0] = paramValue;
					}
					ht.put(paramName, valArray);
				}
			}
			return ht;
		} catch (final IOException e) {
			throw new IllegalArgumentException("Error in parsing hex ecoding!");
		}
	}

	/**
	 * Runs once per request: paramsInited is set before parsing, so a failure is not retried. The
	 * charset comes from the request encoding or from the com.zalnoren.request.parameter.charset
	 * attribute. Query values come first and url-encoded POST values are merged in after them. Any
	 * exception is logged, and whatever table was built so far, possibly null, is stored.
	 */
	protected static void initParameters(final HttpServletRequestImpl servletReq) {
		if (servletReq.paramsInited) {
			return;
		}
		servletReq.paramsInited = true;
		Hashtable parameters = null;
		try {
			final Request request = servletReq.request;
			String charset = servletReq.getCharacterEncoding();
			if (charset == null) {
				charset = (String)servletReq.getAttribute("com.zalnoren.request.parameter.charset");
			}
			parameters = parseQueryString(request.queryBytes, charset);
			parameters = aggregateParameters(parameters, initPostData(servletReq));

		} catch (final Exception e) {
			HttpActivator.log.error("[HTTP] Error while initing parameters!", e);
		}
		servletReq.setParameters(parameters);
	}

	/**
	 * Merges second into first in place and returns first. For a shared key the values of first
	 * come before those of second, e.g. a -> [1] and a -> [2] give [1, 2]. When either side is
	 * null the other is returned unchanged, possibly also null.
	 */
	protected static Hashtable aggregateParameters(final Hashtable first, final Hashtable second) {
		final Hashtable parameters;
		if (first == null) {
			parameters = second;
		} else if (second == null) {
			parameters = first;
		} else {
			final Enumeration e = second.keys();
			while (e.hasMoreElements()) {
				String[] queryValues;
				final String key = (String)e.nextElement();
				if ((queryValues = (String[])first.get(key)) != null) {
					final String[] formDataValues = (String[])second.get(key);
					final String[] appendedValues = new String[formDataValues.length + queryValues.length];
					int i;
					for (i = 0; i < queryValues.length; i++) {
						appendedValues[i] = queryValues[i];
					}
					for (i = 0; i < formDataValues.length; i++) {
						appendedValues[queryValues.length + i] = formDataValues[i];
					}
					first.put(key, appendedValues);
				} else {
					first.put(key, second.get(key));
				}
			}
			parameters = first;
		}
		return parameters;
	}

	/**
	 * Drops the parameters after ';' and trims, so application/x-www-form-urlencoded;
	 * charset=UTF-8 gives the bare media type.
	 */
	private static String getMediaType(final String contentType) {
		final int i = contentType.indexOf(';');
		return (i == -1) ? contentType : contentType.substring(0, i).trim();
	}

	/**
	 * Body parameters are read only for commands whose first byte is 'P' and whose content type is
	 * application/x-www-form-urlencoded, compared ignoring case and parameters. An IOException is
	 * logged and gives null, so initParameters keeps only the query parameters.
	 */
	private static Hashtable initPostData(final HttpServletRequestImpl servletReq) {
		final Request request = servletReq.request;
		Hashtable formData = null;
		if (request.command.buff[0] == 'P') { // is post
			final String contentType = (String)request.headers.get("content-type");
			if ((contentType != null && getMediaType(contentType).equalsIgnoreCase("application/x-www-form-urlencoded"))) {
				try {
					formData = parsePostData(servletReq);
					final ServletInputStream is = servletReq.getInputStream();
					while (is.available() > 0) {
						// read the remainder of the stream - it is needed for the keep-alive!
						is.read();
					}
				} catch (final IOException e) {
					HttpActivator.log.error("[HTTP] Error in initing post data!", e);
				}
			}
		}
		return formData;
	}

	/**
	 * If the application has already taken the input stream or the reader, the body is not read
	 * here: an empty table is returned and an error is logged.
	 */
	private static Hashtable parsePostData(final HttpServletRequestImpl servletReq)
		throws IOException {

		if (servletReq.streamGot || servletReq.readerGot) {
			HttpActivator.log.error(
				"[HTTP] Could not parse post data, as intput stream has already been got!", null
			);
			return new Hashtable(1, 1.0f);
		}

		final ServletInputStream is = servletReq.getInputStream();
		int read = 0;
		final Buffer b = Buffer.getBigBuffer();
		try {
			// Reads into the pooled big buffer until read returns 0 or -1, growing the buffer
			// whenever it is full so the next read always has room. The buffer goes back to the
			// pool in finally, after parseQueryString has turned its bytes into Strings.
			while (0 < (read = is.read(b.buff, b.len, b.buff.length - b.len))) {
				b.len += read;
				if ((b.len == b.buff.length) && (0 <= read)) {
					b.expand();
				}
			}
			String charset = servletReq.getCharacterEncoding();
			if (charset == null) {
				charset = (String)servletReq.getAttribute("com.zalnoren.request.parameter.charset");
			}
			return parseQueryString(b, charset);
		} finally {
			b.freeBuffer();
		}
	}

	/**
	 * Returns the available locales and country codes
	 *
	 * @return the available locales and country codes
	 */
	protected static Vector getLocales(final Request request) {
		// Parses Accept-Language by hand: each comma-separated entry yields a Locale from the
		// language and an optional -country, plus a q value after ';'. Example: fr-CA;q=0.8, en
		// gives [fr_CA, en]. The returned list keeps header order. The q-ordered languages vector
		// only decides whether any non-* entry existed; if none did, or the header is absent, the
		// result is just English. Any exception also falls back to English.
		try {
			final String acceptLang =
				(request == null) ? null : (String)request.headers.get("accept-language");
			Vector def = new Vector();
			def.addElement(Locale.ENGLISH);
			if (acceptLang != null) {
				final Vector qvalues = new Vector();
				final Vector languages = new Vector();
				final Vector localeList = new Vector();
				Double qValue = null;
				char c = ' ';
				// extract locales and their respective qValues from header
				final char[] encodedArray = acceptLang.toCharArray();
				for (int i = 0; i < encodedArray.length; i++) {
					String language = "";
					String qValueElement = "";
					String qValueLabel = "";
					String country = "";

					// Spaces are dropped anywhere in a field. c keeps the delimiter that stopped
					// the loop, which decides whether country or q parsing follows, and the outer
					// loop's i++ then steps over the ','.
					for (; i < encodedArray.length; i++) {
						if ((c = encodedArray[i]) == ',' || c == '-' || c == ';') {
							break; // "," or "-" or ";"
						}
						if (c != SP) {
							language += c; // append character
						}
					}
					if (c == '-') {
						i++;
						for (; i < encodedArray.length; i++) {
							if ((c = encodedArray[i]) == ',' || c == ';') {
								break; // "," or ";"
							}
							if (c != SP) {
								country += c; // append character
							}
						}
					}
					if (c == ';') {
						i++;
						for (; i < encodedArray.length; i++) {
							if ((c = encodedArray[i]) == ',') {
								break; // ","
							}
							if (c != SP) {
								if (c == 'q' || c == '=') {
									qValueLabel += c; // append character
								} else {
									qValueElement += c; // append character
								}
							}
						}
						// An entry with ';' but no valid q keeps the qValue of the previous entry,
						// while an entry without ';' always gets 1.0.
						if (qValueLabel.equalsIgnoreCase("q=")) {
							// parse the qValue if it is valid - otherwise keep the previous one
							try {
								qValue = new Double(qValueElement);
							} catch (final NumberFormatException nfe){}
						}
					} else {
						qValue = new Double(1.0);
					}

					localeList.addElement(new Locale(language,country));
					// wildcard languages are not ordered by qValue
					if (!language.equals("*")) {
						// country still refers to the initial "" literal when nothing was
						// appended, so the identity test works as an emptiness check here.
						language = (country != "") ? (language + '-' + country) : language;
						languages.insertElementAt(language,insert(qValue,qvalues));
					}
				}

				Vector locales = (languages.size() != 0) ? localeList : def;

				return locales;
			}
			return def;
		} catch (final Exception e) {
			HttpActivator.log.error("[HTTP] Error while parsing locale header!", e);
			Vector def = new Vector(2);
			def.addElement(Locale.ENGLISH);
			return def;
		}
	}

	/**
	 *  Insert the qValue into the correct place in the vector and return the index
	 *  at which it was inserted
	 */
	private static int insert(final Double d, final Vector v) {
		// Scanning from the end, d is inserted right after the last element it does not exceed,
		// and that index is returned for the matching languages entry. Example: [1.0, 0.5] with
		// 0.8 gives [1.0, 0.8, 0.5] and returns 1. When no element is at least d, d is appended at
		// the end.
		Double next = null;
		for(int i=v.size()-1; i>=0; i--) {
			next = (Double)v.elementAt(i); // get next qValue
			if (d <= next) {
				v.insertElementAt(d, i+1); // insert
				return i+1;
			}
		}
		v.addElement(d);
		return v.size()-1; // if insert did not occur add to end on list
	}

	/**
	 *   Reads from instr until one of the delimiters specified
	 * @param instr <code>InputStream</code>
	 * @param ignoreBytes
	 * @param upToBytes
	 * @return <code>Buffer</code>
	 * @throws HttpException if there is a parsing error<br>
	 * @throws IOException if there is an IO error during socket reading
	 */
	private static Buffer readToken(final InputStream instr,
									final Buffer bb,
									final int ignoreBytes,
									final int upToBytes)  throws HttpException, IOException {
		// Three modes are chosen by the int codes: upToBytes SPHT ends the token at a space or
		// tab, CRLF at a line end, and HEADERS_END at a line end or ':'. The codes lie outside
		// 0-255, so they never equal a byte read. Leading bytes are first skipped as ignoreBytes
		// says. The terminating delimiter is consumed but not stored, end of stream also ends the
		// token, and a CR not followed by LF gives status 400.
		Buffer b = bb;
		int byteRead = skipBytes(instr, ignoreBytes);
		// End of stream right after the skipping returns null before any buffer is touched.
		if (byteRead == -1) {
			return null;
		}
		while (byteRead != -1) {
			if (upToBytes != SPHT) {
				// delimiters are CR/LF and, for header names, ':'
				if (upToBytes == CRLF || upToBytes == HEADERS_END) {
					if (byteRead == CR) {
						if (instr.read() != LF) {
							throw new HttpException("Some CRLF bytes are missing!", 400);
						}
						break;
					} else if (byteRead == LF) {
						break;
					}
				}
				if (byteRead == ':' && upToBytes == HEADERS_END) {
					break;
				}
				if (upToBytes == HEADERS_END && byteRead == ':') {
					// never reached: ':' has already ended the token
				} else {
					if (b == null) {
						b = Buffer.getSmallBuffer();
					}
					b.buff[b.len++] = (byte)byteRead;
					// Expanding as soon as the buffer is full keeps one free slot for the next
					// byte, since the write above does no bounds check.
					if (b.len == b.buff.length) {
						b.expand();
					}
				}
			} else {
				// * means SPACE or HORISONTAL TABULATION
				if (byteRead == SP || byteRead == HT) {
					break;
				} else {
					if (b == null) {
						b = Buffer.getSmallBuffer();
					}
					b.buff[b.len++] = (byte)byteRead;
					if (b.len == b.buff.length) {
						b.expand();
					}
				}
			}
			byteRead = instr.read();
		}
		// With bb null and the delimiter met at once, no buffer was allocated and null is returned
		// too. With a caller buffer, as readHeaders passes, an empty token comes back with len 0.
		if (b == null) {
			return null;
		}
		return b;
	}

	/**
	 * Reads a header field value in case the field contains multi-line headers.
	 * Replaces any LF or LF + whitespace isntances with a single whitespace
	 *
	 * @param instr The input stream being used.
	 * @return Buffer containing the header field value
	 * @throws HttpException
	 * @throws IOException
	 */
	private static Buffer readFoldedValue(final BuffInputStream instr,
										final Buffer bb) throws IOException
	{
		// Reads a header value after the ':' up to its line end, consuming the CRLF. A following
		// line that starts with space or tab is a continuation, and its leading whitespace becomes
		// one SP: "a," CRLF SP "b" CRLF gives "a, b". Otherwise the byte after the line end is
		// pushed back with unread, so the next readToken starts exactly at the next header name or
		// the blank line. bb must be non-null, and end of stream before a line end throws
		// IOException.
		int byteRead = skipBytes(instr, SPHT);
		Buffer b = bb;

		for (;;) {
			if (CR == byteRead) {
				// this is CR LF, discard CR
				byteRead = instr.read();
				if (byteRead != LF) {
					throw new HttpException("No LF after CR!", 400);
				}
			}
			if (LF == byteRead) {
				// read one byte ahead
				byteRead = instr.read();
				if (byteRead == SP || byteRead == HT) {
					// skip remaining space and/or horisontal tab bytes
					byteRead = skipBytes(instr, SPHT);
					if (-1 != byteRead) {
						// add whitespace
						if (b.len == b.buff.length) {
							b.expand();
						}
						b.buff[b.len++] = SP;
					}
				} else {
					// unread the last one byte
					instr.unread(byteRead);
					// end of headers reached
					return b != null ? b : null;
				}
			}
			// in-line expanding without checking for
			// MAX_HEADER_VALUE_SIZE
			if (-1 == byteRead) {
				throw new IOException(
					"EOF reached before having read an ending CRLF"
				);
			}
			// Expansion comes before each write, so the store never runs past the array.
			if (b.len == b.buff.length) {
				b.expand();
			}
			b.buff[b.len++] = (byte)byteRead;
			// get next byte
			byteRead = instr.read();
		}
	}

	/**
	 * Skips CR/LF bytes or spaces and tabs.
	 * @param instr <code>InputStream</code>
	 * @return afer the last skipped byte
	 * @throws IOException if there is an IO error during socket reading
	 * @throws HttpException
	 */
	private static int skipBytes(final InputStream instr, final int bytesToSkip)
		throws IOException, HttpException
	{
		// Returns the first byte not skipped, or -1 at end of stream. CRLF mode skips any number
		// of CR LF pairs and then bare LFs, and a CR followed by anything but LF gives status 400.
		// SPHT mode skips spaces and tabs. Any other code skips nothing and just reads one byte.
		int byteRead;
		if (bytesToSkip == CRLF) {
			while ((byteRead = instr.read()) == CR) {
				byteRead = instr.read();
				if (byteRead != LF) {
					throw new HttpException(
						"No LF after CR!", 400
					);
				}
			}
			while (byteRead == LF) {
				byteRead = instr.read();
			}
		} else if (bytesToSkip == SPHT) {
			// skip spaces and tabs
			for (byteRead = instr.read();
				byteRead == SP || byteRead == HT;
				byteRead = instr.read()
			);
		} else {
			// skip nothing
			byteRead = instr.read();
		}
		return byteRead;
	}

	/**
	 * Lowercase hex digits indexed by nibble value, used by intelligentHex.
	 */
	static final byte[] DIGITS = {
			(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',
			(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',
			(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f' };

	/**
	 * Writes the hex digits of it right-aligned, so the last digit lands at buf[31], and returns
	 * the index of the first digit; buf needs at least 32 bytes. Example: 255 writes f at 31 and
	 * 30 and returns 30, and 0 writes a single 0 and returns 31. The unsigned shift makes negative
	 * values end too: -1 gives eight f digits and returns 24.
	 */
	public static int intelligentHex(final int it, final byte[] buf) {
		int charPos = 32, mask = 0xF;
		int it1 = it;
		do {
			buf[--charPos] = DIGITS[it1 & mask];
			it1 >>>= 4;
		} while (it1 != 0);
		return charPos;
	}

	/**
	 * Message prefixes, compared case-sensitively with startsWith in checkSocketException.
	 */
	static final String[] IGNORE_MSGS = {"Broken pipe", "Connection aborted", "Connection reset", "Socket closed", "Software caused connection abort"};

	/**
	 * Returns false when the message starts with one of IGNORE_MSGS, and true otherwise, including
	 * for a null message.
	 */
	static boolean checkSocketException(final SocketException se) {
		String msg = se.getMessage();
		if (msg == null) {
			return true;
		}
		for (int i = 0; i < IGNORE_MSGS.length; i++) {
			if (msg.startsWith(IGNORE_MSGS[i])) {
				return false;
			}
		}
		return true;
	}


	/** Checks if parent is a parent of file
	* @param parent parent file to be checked
	* @param file file to be checked
	* @return true if parent is a parent of file
	* @throws IOException if there is a problem getting the canonical path from the file
	*/
	static boolean isChildOf(File parent, File file) throws IOException {
		// Both files are made canonical first, which resolves . and .. segments and, where the
		// platform supports it, symbolic links, so base/../other is not taken to be under base.
		// The ancestors of file are then walked upward, and file equal to parent gives false.
		// Canonicalization errors are logged by getCanonical and rethrown.
		parent = Utils.getCanonical(parent);
		file = Utils.getCanonical(file);
		File fileParent = file.getParentFile();
		while (fileParent != null) {
			if (parent.equals(fileParent)) {
				return true;
			}
			fileParent = fileParent.getParentFile();
		}
		return false;
	}

	/**
	 * Logs only the file name with the error, then rethrows the same exception so callers still
	 * see the failure.
	 */
	static File getCanonical(File f) throws IOException {
		try {
			return f.getCanonicalFile();
		} catch (final IOException e) {
			HttpActivator.log.error("Cannot get Canonical Path from file: " + f.getName(), e);
			throw e;
		}
	}
}
