/*
 * String fragments for building WS-Addressing SOAP headers: the wsa namespace declaration and the
 * Action element's opening and closing tags.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

public interface WSAddressing {

	static final String NAMESPACE = "xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"";

	static final String SOAP_HEADER_ACTION_START = "<wsa:Action>";
	static final String SOAP_HEADER_ACTION_END = "</wsa:Action>";
	
}
