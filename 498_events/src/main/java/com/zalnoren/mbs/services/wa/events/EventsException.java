package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.websockets.Code;

/**
 * <p>Exception used to wrap application thrown exceptions.</p>
 */
public final class EventsException extends RuntimeException {

	/**
	 * Carried with the exception so the handler can close or answer the client with this code, as
	 * connected() and receiveMessage() do.
	 */
	private final Code code;
	/**
	 * May be null; only the constructors that take a user key set it, the others pass a null
	 * String.
	 */
	private final String userKey;
	
	/**
	 * <p>Constructs an exception with the specified code and reason and with no causing exception.</p>
	 * @param code the exception code
	 * @param reason the exception reason
	 */
	public EventsException(Code code, String reason) {
		// The cast to String picks the four-argument constructor; without it null would match both
		// the String and Throwable overloads.
		this(code, reason, (String) null, null);
	}
	
	/**
	 * <p>Constructs an exception with the specified code, reason and user key and with no causing exception.</p>
	 * @param code the exception code
	 * @param reason the exception reason
	 * @param userKey the user key 
	 */
	public EventsException(Code code, String reason, String userKey) {
		this(code, reason, userKey, null);
	}
	
	/**
	 * <p>Constructs an exception with the specified code, reason and causing exception.</p>
	 * @param code the exception code
	 * @param reason the exception reason
	 * @param cause the exception cause
	 */
	public EventsException(Code code, String reason, Throwable cause) {
		// Same cast, so the call resolves to the four-argument constructor instead of an ambiguous
		// one.
		this(code, reason, (String) null, cause);
	}	
	
	/**
	 * <p>Constructs an exception with the specified code, reason, user key and causing exception.</p>
	 * @param code the exception code
	 * @param reason the exception reason
	 * @param userKey the user key 
	 * @param cause the exception cause
	 */
	public EventsException(Code code, String reason, String userKey, Throwable cause) {
		// The reason becomes getMessage(), which callers reuse as the close reason text.
		super(reason, cause);
		this.code = code;
		this.userKey = userKey;
	}
	
	/**
	 * @return the exception code
	 */
	public Code getCode() {
		return code;
	}
	
	/**
	 * @return the user key
	 */
	public String getUserKey() {
		return this.userKey;
	}
}
