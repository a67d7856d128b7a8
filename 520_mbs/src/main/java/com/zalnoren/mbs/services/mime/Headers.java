package com.zalnoren.mbs.services.mime;

import java.util.Enumeration;

/**
 * The headers of a MIME message or part: named values, where the structured headers
 * (Content-Type, Content-Disposition) also carry "; name=value" parameters.
 */
public interface Headers {

	/** The value of the header with its parameters, or null when it is not set. */
	String getHeader(String name);

	/** Sets the header (with its parameters), replacing any header of that name; a null value removes it. */
	void setHeader(String name, String value);

	/** Removes the header of that name. */
	void removeHeader(String name);

	/** The names of the headers set. */
	Enumeration getHeaderKeys();

	/** The value of a parameter of a header, without its quotes; null when not set. */
	String getParameterValue(String header, String parameter);

	/** Adds a parameter to a header; one of the same name is replaced. */
	void addParameter(String header, String parameter, String value);

	/** Sets a parameter of a header, replacing its old value. */
	void setParameter(String header, String parameter, String value);

	/** The header's date (RFC 822 form) in milliseconds since the epoch; 0 when missing or unreadable. */
	long getDateHeader(String name);

	/** Sets the header to the date given in milliseconds since the epoch, in RFC 822 form. */
	void setDateHeader(String name, long date);
}
