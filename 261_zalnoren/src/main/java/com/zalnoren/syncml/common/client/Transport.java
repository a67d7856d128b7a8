package com.zalnoren.syncml.common.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

/**
 * This interface provides operations for sending and receiving
 * data. Implementations of this interface are registered with submission
 * of TransportFactory service.
 *
 */
public interface Transport {

	/**
	 * Closes connection with server.
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	public void close() throws IOException;

	/**
	 * Reads a message from the server. When no more data remains to be read
	 * <code>null</code>  is returned.
	 * 
	 * @return input stream associated with transport
	 * 
	 * @throws IOException if any I/O errors occurs
	 */
	public InputStream readMessage() throws IOException;
	
	/**
	 * Returns the additional descriptive attributes received with the
	 * synchronization message. For example in case of HTTPS session the
	 * HTTP Headers are just that.
	 * @return Dictionary that represents the received attributes
	 * */
	public Dictionary getReceivedAttributes();

	/**
	 * Sets transport attributes. Relevant only for TCP based transports such as
	 * HTTP or HTTPS. Attributes applied depends on the transport type.
	 * Example:
	 * 	if number of requests exceeds value set with the Max-Forwards attribute the
	 * 	the server may refuse to forward the request, and send an appropriate response
	 * 	instead.
	 * 	The User-Agent attribute may contain information about the SyncML client
	 * 	
	 * @param transportAttributes to be used 
	 */
	public void setAttributes(Dictionary transportAttributes);
	
	/**
	 * This method returns an object that can be used to write data to the 
	 * transport. Subsequent writes to the object will end up send to the server
	 * at the beginning of the next <code>readMessage</code> operation. Note that
	 * the returned Object cannot be used across different transports.
	 * 
	 * @return associated output stream
	 * 
	 * @throws IOException if any I/O errors occurs
	 */
	public OutputStream sendMessage() throws IOException;
}
