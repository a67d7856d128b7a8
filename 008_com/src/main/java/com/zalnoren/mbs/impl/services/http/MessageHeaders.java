/*
 * Stores HTTP message headers in a Hashtable from header name to string value. The add methods
 * join a repeated header's values with commas, and the put methods replace the value. While ignore
 * mode is on, both kinds of call do nothing, except the Buffer variant of addHeader. getHeader
 * lowercases the name it looks up, and release resets the instance for reuse.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.TimeZone;

public class MessageHeaders extends Hashtable {

  /**
   * Formatted current date, static and so shared by every instance, reformatted at most about once
   * a second.
   */
  private static String currentDateStr;
  private static long lastTime;
  private boolean ignoreMode = false;
  static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  public MessageHeaders() {
    // Initial capacity 10 with load factor 2, so a rehash happens only after 20 entries.
    super(10, 2);
  }

  public void addHeader(String headerName, String headerValue, boolean toLower) {
    if (ignoreMode) return;

    if (toLower) {
      headerName = headerName.toLowerCase();
    }
    String headerValuePrev = (String)get(headerName);
    // For example, adding "gzip" and then "br" under "accept-encoding" stores "gzip,br".
    if(headerValuePrev != null) {
      headerValue = headerValuePrev + "," + headerValue;
    }
    put(headerName, headerValue);
  }

  public void setIgnoreMode(boolean mode) {
    ignoreMode = mode;
  }

  public void addIntHeader(String headerName, int value, boolean toLower) {
    addHeader(headerName, String.valueOf(value), toLower);
  }

  /**
   * Lowercases the name bytes in place, which changes the caller's Buffer, and it ignores
   * ignoreMode. A null value is stored as an empty string.
   */
  public void addHeader(Buffer headerName, Buffer headerValue) throws UnsupportedEncodingException {
    toLowerCase(headerName);
    String headerNameStr = headerName.getString(HttpConstants.charEncoding);
    String headerValueStr = (headerValue == null)? "" : headerValue.getString(HttpConstants.charEncoding);

    String headerValuePrev = (String)get(headerNameStr);
    if(headerValuePrev != null) {
      headerValuePrev += ("," + headerValueStr);
      put(headerNameStr, headerValuePrev);
    } else {
      put(headerNameStr, headerValueStr);
    }
  }

  public void addDateHeader(String headerName, long value, boolean toLower) {
    addHeader(headerName, DateFormat.format(value, null, GMT), toLower);
  }

  public void putHeader(String headerName, String headerValue, boolean toLower) {
    if (ignoreMode) return;

    if (toLower) {
      put(headerName.toLowerCase(), headerValue);
    } else {
      put(headerName, headerValue);
    }
  }

  public void putDateHeader(String headerName, long value, boolean toLower) {
    putHeader(headerName, DateFormat.format(value, null, GMT), toLower);
  }

  public void putDateHeader(String headerName, boolean toLower) {
    if(currentDateStr == null) {
      lastTime = System.currentTimeMillis();
      currentDateStr = DateFormat.format(lastTime, null, GMT);
    }
    long now = System.currentTimeMillis();
    // The cached string is reformatted only when more than 1000 ms have passed since the last
    // format.
    if((now - lastTime) > 1000) {
      currentDateStr = DateFormat.format(now, null, GMT);
      lastTime = now;
    }
    putHeader(headerName, currentDateStr, toLower);
  }

  public void putIntHeader(String headerName, int value, boolean toLower) {
    putHeader(headerName, String.valueOf(value), toLower);
  }

  /**
   * Only ASCII A to Z are changed; other bytes stay as they are.
   */
  private static void toLowerCase(Buffer src) {
    for(int i=0; i < src.len; i++) {
    	if((src.buff[i] >= 'A') && (src.buff[i] <= 'Z'))
        src.buff[i] = (byte)(src.buff[i] + ('a' - 'A'));
    }
  }

  public String getHeader(String headerName) {
    return (String)get(headerName.toLowerCase());
  }

  public int getIntHeader(String headerName) {
    String intValue = getHeader(headerName);

    // Returns -1 when the header is absent; a non-numeric value throws NumberFormatException.
    return intValue != null ? Integer.parseInt(intValue): -1;
  }

  /**
   * Looks up the exact name without lowercasing, for callers that already pass the stored form.
   */
  public int getIntHeaderInternal(String headerName) {
    String intValue = (String)get(headerName);

    return (intValue != null) ? Integer.parseInt(intValue) : -1;
  }

  public long getDateHeader(String headerName) throws IllegalArgumentException {
    String strDate = getHeader(headerName);

    if (strDate != null) {
        return DateFormat.parse(strDate);
    }
    return -1;
  }

	/**
	 * Clearing ignoreMode lets a reused instance accept headers again.
	 */
	public void release() {
		ignoreMode = false;
		clear();
	}
}
