package com.zalnoren.tr069.transport;

import java.net.URLConnection;
import java.util.Map;

/**
 * The class processes connection before it is get by the Transport creation framework
 * 
 */
public interface TransportCustomizer {
	
	/**
	 * Applies custom operations over the input URL Connection  
	 * @param con The connection for processing.
	 * @param attributes Attributes of the transport 
	 */
	void processConnection( URLConnection con, Map attributes);
}
