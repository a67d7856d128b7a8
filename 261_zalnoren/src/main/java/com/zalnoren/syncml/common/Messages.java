/*
 * Holds fixed English texts as public static final String constants: upper-case protocol status
 * phrases, argument-check messages, and a few patterns with indexed placeholders. The class
 * extends NLS and names a bundle and an empty locale. Its private constructor prevents instances,
 * so callers read the texts only through the static fields. Every field is initialised from a
 * string literal, which makes it a compile-time constant. The Java compiler inlines such constants
 * into each class that uses them, so a changed literal only reaches those classes once they are
 * recompiled.
 */
package com.zalnoren.syncml.common;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Contains all the field externalized String values.
 */
public final class Messages extends NLS {
  
  /** Bundle name. */
  public static final String BUNDLE_NAME = "com.zalnoren.syncml.common.messages";
  
  /** 
   * Locale. Default: "". 
  */
  public static final String LOCALE = "";

// The rest String messages will be documented only if needed.
  
  public static final String FORBIDDEN = "FORBIDDEN";
  /**
   * Most status phrases are upper-case words separated by spaces, but some keep underscores
   * instead. Code that compares a phrase must therefore use the exact literal rather than rebuild
   * it from the field name.
   */
  public static final String REFRESH_REQUIRED = "REFRESH REQUIRED";
  public static final String REQUESTED_ENTITY_LARGE = "REQUESTED ENTITY TOO LARGE";
  /**
   * Unlike the upper-case status phrases, this entry is a sentence-style message ending in an
   * exclamation mark.
   */
  public static final String MESSAGE_DIGEST_ERROR = "Message Digest Error!";
  public static final String COMMAND_FAILED = "COMMAND FAILED";
  public static final String URI_TOO_LONG = "URI TOO LONG";
  /**
   * Entries ending in "cannot be null" spell out the parameter name inside the text. If a method
   * parameter is renamed, the message keeps the old name until this literal is edited too.
   */
  public static final String PARAM_NAME_NULL = "paramName cannot be null";
  public static final String NOT_MODIFIED = "NOT MODIFIED"; 
  public static final String PARTIAL_ITEM_NOT_ACCEPTED = "PARTIAL ITEM NOT ACCEPTED"; 
  /**
   * The text uses an underscore, not a space, so it matches the field name exactly, unlike phrases
   * such as REFRESH REQUIRED.
   */
  public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
  public static final String ANCHOR_NULL = "anchor cannot be null";
  /**
   * The wording covers both null and empty input, unlike entries such as PARAM_NAME_NULL, which
   * mention only null.
   */
  public static final String SYNC_TYPES_NULL = "syncTypes cannot be null or empty";
  public static final String TX_PREF_NULL = "txPref cannot be null";
  /**
   * The trailing space is part of the value, so text appended directly after it stays separated by
   * one blank.
   */
  public static final String CRED_TO_STRING_FROM = "from ";
  public static final String OPT_FEATURE_NOT_SUPPORTED = "OPTIONAL FEATURE NOT SUPPORTED";
  public static final String REQUEST_SIZE_BIG = "REQUESTED SIZE TOO BIG";
  public static final String BAD_CGI_SCRIPT = "BAD CGI SCRIPT";
  /**
   * A 16-bit unsigned integer spans 0 to 65535, so values such as -1 or 65536 fall outside what
   * this text allows.
   */
  public static final String VER_NO_ILLEGAL = "VerNo MUST be a 16 bit unsigned integer";
  public static final String DELETE_WITHOUT_ARCHIVE = "DELETE WITHOUT ARCHIVE";
  public static final String MSG_ID_NULL = "msgID cannot be null or empty";
  public static final String MISSING_CREDENTIALS = "MISSING CREDENTIALS";
  /**
   * Two indexed placeholders: {0} for the array position and {1} for the offending kind. With 3
   * and Status, the pattern reads "commands[3] cannot be a Status".
   */
  public static final String COMMAND_I_INVALID = "commands[{0}] cannot be a {1}";
  public static final String COMMAND_I_NULL = "commands[{0}] cannot be null";
  public static final String NODE_NAME_NULL = "NodeName cannot be null";
  public static final String PROP_NAME_NULL = "propName cannot be null";
  public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
  public static final String SESSION_ID_NULL = "sessionID cannot be null";
  public static final String ACCESS_TYPE_INVALID = "accessType MUST be an unordered list of the valid OMA DM commands";
  public static final String PROCESSING_ERROR = "PROCESSING ERROR";
  public static final String AUTH_FORMAT_NULL = "The authentication format cannot be null";
  public static final String FORMAT_INVALID = "Format MUST be one of the valid data formats";
  public static final String HEADER_NULL = "header cannot be null";
  public static final String ATOMIC_FAILED = "ATOMIC FAILED";
  public static final String BODY_NULL = "body cannot be null";
  public static final String PARTIAL_CONTENT = "PARTIAL CONTENT";
  public static final String DEVICE_FULL = "DEVICE FULL";
  public static final String RX_PREF_NULL = "rxPref cannot be null";
  /**
   * This lower-case message has no placeholder, so the rejected value does not appear in the text.
   */
  public static final String ILLEGAL_OCCURRENCE_TYPE = "illegal occurrence type";
  public static final String SERVICE_UNAVAILABLE = "SERVICE UNAVAILABLE";
  public static final String ILLEGAL_MAXGUID_SIZE = "illegal maxGUIDSize value";
  public static final String META_NULL = "Meta cannot be null";
  public static final String COMMAND_NOT_ALLOWED = "COMMAND NOT ALLOWED";
  public static final String COMMANDS_NULL = "commands cannot be null";
  public static final String CONFLICT_RESOLVED_WINING = "CONFLICT RESOLVED WITH CLIENT COMMAND WINNING";
  public static final String VER_CT_NULL = "verCT cannot be null";
  public static final String OK = "OK";
  public static final String ATOMIC_RESPONSE_TOO_LARGE = "ATOMIC_RESPONSE_TOO_LARGE_TO_FIT";
  public static final String DEV_INF_NULL = "devInf cannot be null";
  /**
   * The stated range of 2 to 65536 reaches one past the 16-bit maximum of 65535 quoted for VerNo.
   * The two limits are therefore not interchangeable.
   */
  public static final String N_RANGE_ERROR = "N MUST be a positive integer value between 2 and 65536";
  public static final String NOT_EXECUTED = "NOT_EXECUTED";
  public static final String RESET_CONTENT = "RESET CONTENT";
  public static final String USER_PASSWORD_NULL = "The authentication username and password cannot be null";
  public static final String AUTHENTICATION_ACCEPTED = "AUTHENTICATION ACCEPTED";
  public static final String PROTO_VERSION_NOT_SUPPORTED = "PROTOCOL VERSION NOT SUPPORTED";
  public static final String MULTIPLE_CHOICES = "MULTIPLE CHOICES";
  /**
   * This text ends with an exclamation mark, as does ID_GENERATOR_NULL further down.
   */
  public static final String MSG_ID_GENARATOR_NULL = "msgIDGenerator cannot be null!";
  public static final String IN_PROGRESS = "IN PROGRESS";
  public static final String MAP_ITEMS_NULL = "mapItems cannot be null";
  public static final String CT_TYPE_SUPPORTED_NULL = "ctTypeSupported cannot be null";
  public static final String VER_PROTO_NULL = "verProto cannot be null";
  public static final String SOURCES_NULL = "sources cannot be null";
  public static final String NOT_FOUND = "NOT FOUND";
  public static final String SOURCE_NULL = "source cannot be null";
  public static final String OBJECT_SIZE_MISMATCH = "OBJECT_SIZE_MISMATCH";
  /**
   * Like several other status entries, this one keeps underscores between its words.
   */
  public static final String CHUNKED_ITEM_ACCEPTED = "CHUNKED_ITEM_ACCEPTED";
  public static final String NODES_NULL = "nodes cannot be null or empty";
  public static final String SOURCE_REF_NULL = "sourceRef cannot be null";
  public static final String ALREADY_EXISTS = "ALREADY EXISTS";
  public static final String UPDATE_CONFLICT = "UPDATE CONFLICT";
  public static final String LOC_URI_NULL = "locURI cannot be null";
  public static final String COMMAND_NOT_IMPLEMENTED = "COMMAND NOT IMPLEMENTED";
  public static final String XVAL_NULL = "xVal cannot be null";
  public static final String CASE_SENSE_TYPE_ILLEGAL = "illegal CaseSense type";
  public static final String CT_PROP_PARAMS_NULL = "ctPropParams cannot be null";
  public static final String TARGET_NULL = "target cannot be null";
  public static final String DEV_ID_NULL = "devID cannot be null";
  public static final String XNAM_NULL = "XNam cannot be null";
  public static final String NO_CONTENT = "NO CONTENT";
  public static final String DDF_FORMAT_INVALID = "DFFormat MUST be one of the valid data formats";
  public static final String DECODE_BASE64_ERROR = "Unable to decode BASE64 authentication string!";
  public static final String FREE_ID_NEGATIVE = "freeID cannot be < 0)";
  public static final String SOFT_DELETE_CONFLICT = "SOFT DELETE CONFLICT";
  public static final String CONFLICT_RESOLVED_MERGE = "CONFLICT RESOLVED WITH MERGE";
  public static final String CONFLICT_RESOLVED_SERVER_DATA = "CONFLICT RESOLVED WITH SERVER DATA";
  public static final String CMD_ID_NULL = "cmdID cannot be null or empty";
  public static final String ITEM_ADDED = "ITEM ADDED";
  /**
   * The trailing space pairs with CRED_TO_STRING_FROM, so joined pieces keep a blank between
   * words.
   */
  public static final String CRED_TO_STRING_BEGIN = "with ";
  public static final String NONAUTHORITATIVE_RESPONSE = "NONAUTHORITATIVE RESPONSE";
  public static final String ACCEPTED_FOR_PROCESSING = "ACCEPTED FOR PROCESSING";
  public static final String MOVED_PERMANENTLY = "MOVED PERMANENTLY";
  public static final String USE_PROXY = "USE PROXY";
  public static final String CMD_NULL = "cmd cannot be null";
  public static final String MGMT_TREE_NULL = "mgmtTree cannot be null";
  public static final String BAD_REQUEST = "BAD REQUEST";
  /**
   * A sentence-style message in mixed case, not an upper-case status phrase.
   */
  public static final String SESSION_ABORTED = "Session aborted!";
  public static final String INVALID_CREDENTIALS = "INVALID CREDENTIALS";
  public static final String CT_TYPE_NULL = "ctType cannot be null";
  public static final String RETRY_LATER = "RETRY LATER";
  public static final String MOVE_FAILED = "MOVE FAILED";
  public static final String ITEM_NOT_DELETED = "ITEM NOT DELETED";
  public static final String DATASTORE_FAILURE = "DATASTORE FAILURE";
  public static final String ITEM_NULL = "Item cannot be null";
  public static final String UNKNOWN_AUTH_TYPE = "Unknown Authentication type!";
  public static final String REQUEST_TIMEOUT = "REQUEST TIMEOUT";
  public static final String ITEM_NOT_EMPTY = "ITEM NOT EMPTY";
  public static final String OPERATION_CANCELLED = "OPERATION_CANCELLED";
  /**
   * The text allows exactly two values for type: MIME or DDFName.
   */
  public static final String TYPE_MYME_DDF = "type MUST be MIME or DDFName";
  public static final String CMD_REF_NULL = "cmdRef cannot be null";
  public static final String CONFLICT_RESOLVED_DUPLICATE = "CONFLICT RESOLVED WITH DUPLICATE";
  /**
   * {0} is the single slot, so filled with "bad input" the pattern reads "Authentication.main():
   * bad input".
   */
  public static final String AUTH_MAIN = "Authentication.main(): {0}";
  public static final String ATOMIC_ROLLBACK_OK = "ATOMIC_ROLLBACK_OK";
  public static final String BAD_GATEWAY = "BAD GATEWAY";
  public static final String MIME_NULL = "MIME cannot be null or empty";
  public static final String INCOMPLETE_COMMAND = "INCOMPLETE COMMAND";
  public static final String UNSUPPORTED_MEDIA_TYPE = "UNSUPPORTED MEDIA TYPE";
  public static final String VER_DTD_NULL = "VerDTD cannot be null or empty";
  public static final String GATEWAY_TIMEOUT = "GATEWAY TIMEOUT";
  /**
   * {0} is the slot for the rejected filter type. Filled with 7, the text reads "illegal
   * FilterType: 7".
   */
  public static final String ILLEGAL_FILTER_TYPE = "illegal FilterType: {0}";
  public static final String ERROR_GETTING_DATA = "Error getting data: {0}";
  /**
   * This has the same single-slot layout as ILLEGAL_FILTER_TYPE and ERROR_GETTING_DATA. Each puts
   * its one value after a colon and a space.
   */
  public static final String UNKNOWN_SYNC_TYPE = "unknown syncType: {0}";
  public static final String DATA_NULL = "data cannot be null";
  public static final String GONE = "GONE";
  public static final String DDF_NAME_NULL = "DDFName cannot be null";
  public static final String RECIPIENT_EXCEPTION_RESOLVED = "RECIPIENT EXCEPTION RESERVED1";
  /**
   * freeID and freeMem share one wording and differ only in the field name in the text.
   */
  public static final String FREE_MEM_NEGATIVE = "freeMem cannot be < 0)";
  public static final String DEV_TYPE_NULL = "devTyp cannot be null";
  public static final String ID_GENERATOR_NULL = "idGenerator cannot be null!";
  public static final String SYNC_CAP_NULL = "syncCap cannot be null";
  public static final String SYNCHRONIZATION_FAILED = "SYNCHRONIZATION FAILED";
  public static final String PAYMENT_REQUIRED = "PAYMENT REQUIRED";
  public static final String AUTHENTICATION_NULL = "authentication cannot be null";
  public static final String VALUE_NULL = "value cannot be null or empty";
  public static final String SIZE_REQUIRED = "SIZE REQUIRED";
  /**
   * This value is a plain name rather than a sentence or status phrase.
   */
  public static final String SAMPLE_SERVER = "SampleServer"; 
  public static final String TYPE_NULL = "Type cannot be null"; 
  public static final String FOUND = "FOUND"; 
  public static final String UNKNOWN_SEARCH_GRAMMAR = "UNKNOWN SEARCH GRAMMAR"; 
  public static final String SERVER_FAILURE = "SERVER FAILURE"; 
  /**
   * The rollback and cancellation entries keep underscores between words, unlike most neighbouring
   * status phrases.
   */
  public static final String ATOMIC_ROLLBACK_FAILED = "ATOMIC_ROLLBACK_FAILED"; 
  public static final String OPPERATION_CANCELLED_OK = "OPERATION_CANCELLED_OK"; 
  public static final String VERSION_NOT_SUPPORTED = "VERSION NOT SUPPORTED"; 
  public static final String SEE_ANOTHER_URI = "SEE ANOTHER URI"; 
  /**
   * The authentication entries AUTH_FORMAT_NULL, USER_PASSWORD_NULL and this one start with "The"
   * rather than a bare parameter name.
   */
  public static final String AUTH_TYPE_NULL = "The authentication type cannot be null";
  
  /**
   * A private constructor to prevent the instantiation of this class. 
   */
  private Messages() {
  }


}
