/*
 * Converts between servlet Cookie objects and HTTP header text. getCookieHeaderValue builds a
 * Set-Cookie style value from a Cookie, and readCookies parses a Cookie request header into a
 * Vector of Cookie objects. On output, maybeQuote and isToken quote a value only for version 1
 * cookies whose value holds a character outside the token set. On input, a leading $Version=1
 * makes $Path and $Domain tokens attach to the cookie before them; otherwise each name=value pair
 * becomes a version 0 cookie.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

class CookieUtils {

	/**
	 * Separator characters; any of them in a version 1 value or comment forces quoting.
	 */
	private static final String TSPECIALS = "()<>@,;:\\\"/[]?={} \t";

	public static String getCookieHeaderValue(Cookie cookie, boolean secureConnection) {
		StringBuffer buffer = new StringBuffer();
		int version = cookie.getVersion();
		// Any version other than 1 is written as version 0, which has no Comment or Version
		// attribute and no quoting.
		if(version != 1) {
			version = 0;
		}
		String name =  cookie.getName(); 
		if(name == null) {
			name = "";
		}
		String value = cookie.getValue();
		if(value == null) {
			value = "";
		}
		buffer.append(name);
		buffer.append("=");
		// The name is never quoted; only the value may be. Example: version 1 with value "a b"
		// gives name="a b", while version 0 writes it as is.
		maybeQuote(version, buffer, value);
		// add the other cookie attributes:
		if(version == 1) {
			if(cookie.getComment() != null) {
				buffer.append("; Comment=");
				maybeQuote(version, buffer, cookie.getComment());				
			}
			buffer.append("; Version=1");
		}
		if(cookie.getDomain() != null) {
			buffer.append("; Domain=");
			buffer.append(cookie.getDomain());			
		}
		// A non-negative max age writes both Expires and Max-Age; 1000L keeps the product in long
		// arithmetic. Example: max age 3600 gives an Expires one hour from now, and 0 gives an
		// Expires of the current time. A negative max age writes neither.
		if(cookie.getMaxAge() >= 0) {
			buffer.append("; Expires=");
			buffer.append(DateFormat.format(System.currentTimeMillis() + cookie.getMaxAge() * 1000L, null, MessageHeaders.GMT));
			buffer.append("; Max-Age=");
			buffer.append(cookie.getMaxAge());
		}
		if(cookie.getPath() != null) {
			buffer.append("; Path=");
			buffer.append(cookie.getPath());			
		}
		if (secureConnection) {
			// This changes the caller's Cookie object, so its secure flag stays set after this
			// call.
			cookie.setSecure(true);
		}
		if(cookie.getSecure()) {
			buffer.append("; Secure");
		}
		
		// HttpOnly is added only when the activator flag is on and the cookie is a SessionCookie.
		if (HttpActivator.SESSION_COOKIES_HTTPONLY && cookie instanceof SessionCookie) {
			buffer.append("; HttpOnly");
		}
		
		return buffer.toString();
	}
	
	public static Vector readCookies(String cookieHeader) {
		Vector cookies = new Vector();
		Cookie cookie = null;
	
		// A null header makes trim throw NullPointerException.
		cookieHeader = cookieHeader.trim();
	
		if(cookieHeader.startsWith("$Version=")) {
			//version 1 params
			if (cookieHeader.startsWith("1", 9)) {
				// Offset 9 is just past "$Version=", so "$Version=1" is 10 characters and
				// "$Version=\"1\"" is 12; any other version gives an empty result.
				cookieHeader = cookieHeader.substring(10);
			} else if (cookieHeader.startsWith("\"1\"", 9)) {
				cookieHeader = cookieHeader.substring(12);
			} else {
				return cookies;
			}

			StringTokenizer strToken = new StringTokenizer(cookieHeader, ";,");
		
			while(strToken.hasMoreElements()) {
				String next = strToken.nextToken().trim();
				
				if(!next.startsWith("$")) {
					// A new cookie name flushes the one before it, so $ attributes always apply to
					// the most recent cookie.
					if(cookie != null) {
						cookies.addElement(cookie);
					}
					// A token without '=' is dropped, as in version 0, since a cookie name cannot be
					// empty; $Path or $Domain after it are ignored.
					int index = next.indexOf('=');
					if (index < 0) {
						cookie = null;
						continue;
					}
					String value = Utils.removeQuotes(next.substring(index + 1));
					// With the workaround flag on, an empty value becomes a null value.
					if (HttpConstants.workaround_schindler && value.length() == 0) {
						value = null;
					}
				
					cookie = new Cookie(next.substring(0, index), value);
					cookie.setVersion(1);
					continue;
				}
		
				// $ tokens before the first cookie, or after a token without '=', are ignored.
				if(cookie != null) {
					if(next.startsWith("$Path")) {
						cookie.setPath(Utils.removeQuotes(next.substring(next.indexOf('=') + 1)));
					}
					if(next.startsWith("$Domain")) {
						cookie.setDomain(Utils.removeQuotes(next.substring(next.indexOf('=') + 1)));
					}
				}
			}
		
			// The loop only adds a cookie when the next one starts, so the last one is added here.
			if(cookie != null) {
				cookies.addElement(cookie);
			}
		} else {
			//version 0 params
			StringTokenizer strToken = new StringTokenizer(cookieHeader, ";,");
		
			while(strToken.hasMoreElements()) {
				String next = strToken.nextToken().trim();
				int index = next.indexOf('=');
				// Tokens without '=' are skipped in version 0.
				if(index > -1) {
					String value = Utils.removeQuotes(next.substring(index + 1));
					if (HttpConstants.workaround_schindler && value.length() == 0) {
						value = null;
					}
					
					cookie = new Cookie(next.substring(0, index), value);
					cookie.setVersion(0);
					cookies.addElement(cookie);
				}
			}
		}
		return cookies;
	}

	private static void maybeQuote(int version, StringBuffer buffer, String value) {
		if(version == 0 || isToken(value)) {
			buffer.append(value);
		} else {
			buffer.append('"');
			buffer.append(value);
			buffer.append('"');
		}		
	}

	private static boolean isToken(String token) {
		int length = token.length();
		for(int j = 0; j < length; j++) {
			char c = token.charAt(j);
			
			// Control characters, characters at or above 0x7f and separators all fail; an empty
			// string counts as a token and is written unquoted.
			if(c < 0x20 || c >= 0x7f || TSPECIALS.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}
}
