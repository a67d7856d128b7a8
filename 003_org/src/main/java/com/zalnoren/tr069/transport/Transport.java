package com.zalnoren.tr069.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Used to manage communication transport */

public interface Transport {

	/**
	 * Closes the transport
	 * @throws IOException
	 */
	public void close() throws IOException ;

	/**
	 * Creates input stream for the transport
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream openInputStream() throws Exception;

	/**
	 * Opens output stream for the transport
	 * @param lengthKnown 
	 * @return OutputStream
	 * @throws Exception
	 */
	public OutputStream openOutputStream( boolean lengthKnown) throws Exception;
	
	/**
	 * Provides received set of attributes 
	 * @return map containing the attributes
	 */
	public Map getReceivedAttributes();
	
	/**
	 * Provides the used charSet
	 * @return the charSet identifier
	 */
	public String getCharSet();
	
	/**
	 * Adds parameters to the transport in form of map containing attributes. This parameters 
	 * are from the URI of the Connection. The realization can use them in any aspect 
	 */
	public void setAttributes( Map attributes);
}
