package com.zalnoren.syncml.common;

/**
 * Signals that an error of some sort has occurred while
 * handling SyncML API operations.
 * 
 * <p> Following are the error codes which can be set to
 * this exception: <p>
 * <code>INVALID_SESSION_ID</code> - when the Session Id
 * is invalid.
 * <code>ALERT_FAILED</code> - when communication with server failed.
 * <code>SYNC_HEADER_STATUS</code> - when an invalid SyncHdr Status element is
 * received in client sync operation.
 * <code>FAILED_TO_LOAD_TRANSPORT</code> - the TransportFactory service,
 * used for establishing the communication with the SyncML server,
 * is not properly set.
 * <code>FAILED_IN_TRANSPORT</code> - an unexpected error occurred
 * when communicating with the SyncML server.
 * <code>FAILED_IN_RECEIVE</code> - an unexpected error occurred when handling the command.
 * <code>PROTOCOL_VIOLATION</code> - The response from the server has unexpected format.
 * <code>SESSION_ABORTED</code> - The sync session has aborted.
 * <code>INVALID_CMD_REF</code> - The received command reference is invalid.
 * <code>INVALID_MSG_REF</code> - The received message reference is invalid.
 * <code>INVALID_CMD</code> - Invalid command received.
 * <code>INVALID_REF</code> - Wrong reference.
 * <code>LARGE_OBJECT_TX_FAILED</code> - The large object transmission failed
 * (client).
 * <code>LARGE_OBJECT_RX_FAILED</code> - The large object receipt failed
 * (client).
 * <code>LARGE_OBJECT_BAD_THRESHOLD</code> - The large object threshold received
 * is not valid.
 * <code>DECODER_DTD_VIOLATION</code> - DTD or multiple elements
 * exception, occurs when trying to decode bad formed SyncML message
 * <code>ENCODER_DTD_VIOLATION</code> - DTD or multiple elements
 * exception, occurs when trying to encode bad formed SyncML message
 * <code>DECODER_EXCEPTION</code> - occurs when trying to decode SyncML
 * message
 * <code>ACL_PARSING_FAILED</code> - occurs when Properties sync error is thrown from
 * DeviceProperties sync
 * 
 * <code>FAILED_TO_ADD_NODE</code> - occurs when Add command fails in DeviceInfoToSync.
 * <code>FAILED_TO_COPY_NODE</code> - occurs when Copy command fails in DeviceInfoToSync.
 * <code>FAILED_TO_DELETE_NODE</code> - occurs when Delete command fails in DeviceInfoToSync.
 * <code>FAILED_TO_GET_NODE</code> - occurs when Get command fails in DeviceInfoToSync.
 * <code>FAILED_TO_REPLACE_NODE</code> - occurs when Replace command fails in DeviceInfoToSync.
 * <code>FAILED_TO_EXEC_NODE</code> - occurs when Exec command fails in DeviceInfoToSync.
 * <code>FAILED_TO_CREATE_NODE</code> - occurs when Create command fails in DeviceInfoToSync.
 * <code>FAILED_TO_SET_NODE_VALUE</code> - occurs when SetValue command fails in DeviceInfoToSync.
 * <code>FAILED_TO_GET_NODE_VALUE</code> - occurs when GetValue command fails in DeviceInfoToSync.
 * <code>FAILED_TO_GET_NODE_PROPERTY</code> - occurs when GetProperty command fails in DeviceInfoToSync.
 * <code>FAILED_TO_SET_NODE_PROPERTY</code> - occurs when SetProperty command fails in DeviceInfoToSync.
 * <code>COMMAND_NOT_ALLOWED_ACL</code> - Command not allowed because of ACL rules.
 * <code>COMMAND_NOT_ALLOWED_DF</code> -Command not allowed because of DevInf rules.
 * <code>FAILED_IN_SYNCSOURCE</code> - occurs when invoking syncstarted,
 * syncended or endofdata method from device info provider
 * <code>FAILED_TO_LOAD_SYNCSOURCE</code> - the SyncSourceFactory service,
 * used for getting SyncSource instances, is not properly set.
 * <code>ACCOUNT_NOT_FOUND_IN_TREE</code> - The account is 
 * not stored in the SyncML tree in a node, defined by the OMA SyncML specifications.
 * <code>UTF_CONVERSION_FAILED</code> - The conversion of the SyncML message to UTF representation failed.
 * <code>PROTOCOL_EXCEPTION</code> - The response from the server has unexpected format.
 * <code>AUTHENTICATION_FAILURE</code> - Message has unexpected status code.
 * 
 */
public class SyncMLException extends Exception {
	
	/** No active session with given session id is found. */
	public static final int INVALID_SESSION_ID = 0;
	
	/** The client alert failed to send to the server. */
	public static final int ALERT_FAILED = 1;
	
	/** Wrong SyncHdr Status element received. */
	public static final int SYNC_HEADER_STATUS = 2;
	
	/** The TransportFactory service was not loaded. */
	public static final int FAILED_TO_LOAD_TRANSPORT = 3;
	
	/** An unexpected error occurred while communication with the SyncML server. */
	public static final int FAILED_IN_TRANSPORT = 4;
	
	/** Occurs when an unexpected error occurred when handling the command. */
	public static final int FAILED_IN_RECEIVE = 5;
	
	/** The response from the server has unexpected format. */
	public static final int PROTOCOL_VIOLATION = 6;
	
	/** Server aborted session. */
	public static final int SESSION_ABORTED = 7;
	
	/** The received command reference is invalid. */
	public static final int INVALID_CMD_REF = 8;
	
	/** The received message reference is invalid. */
	public static final int INVALID_MSG_REF = 9;
	
	/** Invalid command received. */
	public static final int INVALID_CMD = 10;
	
	/** Wrong reference. */
	public static final int INVALID_REF = 11;
	
	/** The large object transmission failed (client). */
	public static final int LARGE_OBJECT_TX_FAILED = 12;
	
	/** The large object receipt failed (client). */
	public static final int LARGE_OBJECT_RX_FAILED = 13;
	
	/** The large object threshold received is not valid. */
	public static final int LARGE_OBJECT_BAD_THRESHOLD = 14;
	
	/**
	 * DTD or multiple elements exception, occurs when trying to decode bad
	 * formed SyncML message
	 */
	public static final int DECODER_DTD_VIOLATION = 15;
	
	/**
	 * DTD or multiple elements exception, occurs when trying to encode bad
	 * formed SyncML message
	 */
	public static final int ENCODER_DTD_VIOLATION = 16;
	
	/** Decoder exception - error has occurred when decoding SyncML message. */
	public static final int DECODER_EXCEPTION = 17;
	
	/**
	 * occurs when Properties sync error is thrown from DeviceProperties sync
	 */
	public static final int ACL_PARSING_FAILED = 18;
	
	/** occurs when Add command fails in DeviceInfoToSync */
	public static final int FAILED_TO_ADD_NODE = 19;
	
	/** occurs when Copy command fails in DeviceInfoToSync */
	public static final int FAILED_TO_COPY_NODE = 20;
	
	/** occurs when Delete command fails in DeviceInfoToSync */
	public static final int FAILED_TO_DELETE_NODE = 21;
	
	/** occurs when Get command fails in DeviceInfoToSync */
	public static final int FAILED_TO_GET_NODE = 22;
	
	/** occurs when Replace command fails in DeviceInfoToSync */
	public static final int FAILED_TO_REPLACE_NODE = 23;
	
	/** occurs when Exec command fails in DeviceInfoToSync */
	public static final int FAILED_TO_EXEC_NODE = 24;
	
	/** occurs when Create command fails in DeviceInfoToSync */
	public static final int FAILED_TO_CREATE_NODE = 25;
	
	/** occurs when SetValue command fails in DeviceInfoToSync */
	public static final int FAILED_TO_SET_NODE_VALUE = 26;
	
	/** occurs when GetValue command fails in DeviceInfoToSync */
	public static final int FAILED_TO_GET_NODE_VALUE = 27;
	
	/** occurs when GetProperty command fails in DeviceInfoToSync */
	public static final int FAILED_TO_GET_NODE_PROPERTY = 28;
	
	/** occurs when SetProperty command fails in DeviceInfoToSync */
	public static final int FAILED_TO_SET_NODE_PROPERTY = 29;

	/** The given SyncML command is not allowed because of ACL rules. */
	public static final int COMMAND_NOT_ALLOWED_ACL = 30;

	/** The given SyncML command is not allowed because of DF rules. */
	public static final int COMMAND_NOT_ALLOWED_DF = 31;
	
	/** occurs when invoking syncstarted, syncended or endofdata method from device info provider  */
	public static final int FAILED_IN_SYNCSOURCE = 32;
	
	/** occurs when the SyncSourceFactory service was not loaded. */
	public static final int FAILED_TO_LOAD_SYNCSOURCE = 33;

	/** occurs when the SyncML account is not found in the SyncML tree */
	public static final int ACCOUNT_NOT_FOUND_IN_TREE = 34;
	
	/** occurs when a string cannot be converted in a given encoding */
	public static final int UTF_CONVERSION_FAILED = 35;
	
	/** Protocol exception - the response from the server has unexpected format. */
	public static final int PROTOCOL_EXCEPTION = 36;
	
	/** Exception occurred when trying to authenticate to the server. */
	public static final int AUTHENTICATION_FAILURE = 37;

	/**
	 * An error code from the constants above. Each constant has its own value, so a handler
	 * comparing codes can tell them apart.
	 */
	private final int error;

	/**
	 * The cause of this exception.
	 */
	private final Throwable cause;
	
	/**
	 * Initializes an exception with the error code
	 * SyncMLException.ALERT_FAILED
	 */
	public SyncMLException() {
		// The no-argument form reports ALERT_FAILED with an empty message.
		this(ALERT_FAILED, "", null);
	}
	
	/**
	 * Initializes an exception with the given error code
	 * and message.
	 */
	public SyncMLException(int error, String message) {
		this(error, message, null);
	}
	
	/**
	 * Initializes an exception with the given error code,
	 * message and cause.
	 */
	public  SyncMLException(int error, Object message, Throwable cause) {
		// A message object is turned into text with toString, and a null message stays null rather
		// than becoming the string "null".
		super(message != null ? message.toString() : null);
		this.error = error;
		// The cause is kept in this class's own field, and getCause below returns it.
		this.cause = cause;
	}
	
	/**
	 * Returns the error code for this exception.
	 */
	public int getError() {
		return error;
	}
	
	/**
     * Returns the cause for this exception.
     */
	public Throwable getCause() {
		// Returns the cause passed to the constructor, which may be null.
		return cause;
	}
}
