package com.zalnoren.syncml.common.protocol;

import com.zalnoren.syncml.common.SyncMLException;

/**
 * <code>ProtocolException</code> represents an exception thrown when a protocol
 *  specific
 * error occures.
 * <p>
 * <code>ProtocolException</code> may have an instances as an underlying cause
 * for a generic <code>SyncMLException</code> instance. The
 * <code>getCause</code> method may return the cause of this exception.
 *
 * @see SyncMLException
 */
public class ProtocolException extends SyncMLException {

	/**
	 * Constructs a <code>ProtocolException</code> with the specified detail
	 * message. The error code for this <code>ProtocolException</code> is set
	 * to <code>36</code>.
	 *
	 * @param detailedMessage   the detail message.
	 */
	public ProtocolException(String detailedMessage) {
		// Every constructor passes the same error code, 36, so callers can tell protocol errors
		// apart from other SyncMLException codes.
		super(36, detailedMessage);
	}

	/**
	 * Constructs a <code>ProtocolException</code> with the specified detail
	 * message and a set of additional messages. The error code for this
	 * <code>ProtocolException</code> is set to <code>36</code>.
	 *
	 * @param baseMessage   the base detail message.
	 * @param messages      a set of additional messages forming together this
	 *                      exception detail message.
	 */
	public ProtocolException(String baseMessage, Object[] messages) {
		// The message parts are joined with no separator, so any spaces must already be in the
		// parts.
		super(36, concat(baseMessage, messages));
	}

	/**
	 * Concatenates a specified detail message and a set of additional detail
	 * messages into one string.
	 *
	 * @param baseMessage   the base detail message.
	 * @param messages      a set of additional messages forming together this
	 *                      exception detail message.
	 * @return              a concatenated string of the specified detail
	 *                      messages.
	 */
	private static String concat(String baseMessage, Object[] messages) {
		// A null messages array throws NullPointerException here, because its length is read; null
		// elements are appended as the text "null".
		StringBuffer buf = new StringBuffer(baseMessage);
		for (int i = 0; i < messages.length; i++) {
			buf.append(messages[i]);
		}
		return buf.toString();
	}

	/**
	 * Constructs a <code>ProtocolException</code> with the specified
	 * <code>Throwable</code> as its cause. The detailed message is taken from
	 * the given exception. The error code for this
	 * <code>ProtocolException</code> is set to <code>36</code>.
	 *
	 * @param cause     the cause of this exception.
	 */
	public ProtocolException(Throwable cause) {
		// The cause must not be null, since its message is read before the superclass constructor
		// runs.
		super(36, cause.getMessage(), cause);
	}

	/**
	 * Constructs a <code>ProtocolException</code> with the specified detail
	 * message and <code>Throwable</code> as its cause. The error code for this
	 * <code>ProtocolException</code> is set to <code>36</code>.
	 *
	 * @param detailedMessage   the detail message.
	 * @param cause             the cause of this exception.
	 */
	public ProtocolException(String detailedMessage, Throwable cause) {
		// Unlike the Throwable-only constructor, this one keeps the given message instead of
		// copying the cause's message.
		super(36, detailedMessage, cause);
	}
}
