package com.zalnoren.mbs.services.metatype;

import java.io.IOException;

/**
 * {@link MetaDataSerializationException} is thrown
 * if an error occurs during the serialization of the metadata information.
 * 
 */

public class MetaDataSerializationException extends IOException {
	
	private static final long serialVersionUID = 5573260553403177202L;

	public MetaDataSerializationException(String message) {
		this(message, null);
	}
	
	/**
	 * The cause must not be null, since its message is read first.
	 */
	public MetaDataSerializationException(Throwable cause) {
		this(cause.getMessage(), cause);
	}
	
	/**
	 * initCause is used so the cause is set even with only the message constructor of IOException.
	 */
	public MetaDataSerializationException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
	
}
