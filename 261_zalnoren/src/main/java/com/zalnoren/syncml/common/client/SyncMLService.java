package com.zalnoren.syncml.common.client;

import com.zalnoren.syncml.common.SyncMLDecoder;
import com.zalnoren.syncml.common.SyncMLEncoder;
import com.zalnoren.syncml.common.SyncMLException;
import com.zalnoren.syncml.common.elements.SyncML;

import java.util.Dictionary;

/**
 * The SyncML client service.
 */
public interface SyncMLService {
	
	/**
	 * This is the name of the property that introduces the type of the SyncML encoder used
	 * by this SyncML service.
	 */
	public final static String ENCODER_TYPE_PROPERTY = "%Encoder.Type%";

	/**
	 * This is the name of the property that introduces the type of the SyncML decoder used
	 * by this SyncML service.
	 */
	public final static String DECODER_TYPE_PROPERTY = "%Decoder.Type%";

	/**
	 * This constant introduces the name of the property that is used for sending to
	 * a Transport object the Transport type.
	 */
	public final static String TRANSPORT_TYPE_PROPERTY = "%Transport.Type%";
	/**
	 * Sets the session's transport.
	 * @param transport the session's transport.
	 * @param transportAttributes the attributes of the transport.
	 */
	public  void setTransport(String transport, Dictionary transportAttributes);

	/**
	 * Gets the session's transport.
	 */
	public Transport getTransport();
	
	/**
	 * Sets the SyncML message decoder. 
	 * @param defaultDecoderType SyncML message decoder.
	 */
	public void setDecoder(String defaultDecoderType);
	
	/**
	 * Gets the SyncML message decoder. 
	 */
	public SyncMLDecoder getDecoder();

	/**
	 * Sets the SyncML message encoder. 
	 * @param defaultEncoderType SyncML message encoder.
	 */
	public void setEncoder(String defaultEncoderType);
	
	/**
	 * Gets the SyncML message encoder. 
	 */
	public SyncMLEncoder getEncoder();

	/**
	 * Creates a SyncML response to the given SyncML message <code> syncML </code> 
	 * encoded to the trasport. Sends this response via the trasport. Then reads a SyncML 
	 * response from the transport. Decodes it and returns the resulting SyncML object. The client 
	 * MUST assure that the transport will be not disposed in the middle of this operation.
	 * @param message the SyncML message to send
	 */
	public SyncML sendMessage(SyncML message) throws SyncMLException;
	
	/**
	 * Closes this SyncMLService.
	 */
	public void dispose();
}
