/*
 * Holds the fixed English texts that DmtUtils and SimpleMetaNode put into exceptions and into the
 * metanode's toString output. Callers read the constants directly as fields; texts with {0} or {1}
 * placeholders are filled through NLS.fmt, as checkNodeUri does with the rejected segment name.
 */
package com.zalnoren.util.dmt;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
	public static final String BUNDLE_NAME = "com.zalnoren.util.dmt.messages"; //$NON-NLS-1$

	public static final String LOCALE = "";
	public static final String VALID_NAMES = "Valid names =";
	/**
	 * checkNodeUri passes the failing segment as {0}, so a segment "/a", rejected for its leading
	 * slash, yields "The string '/a' is not a valid URI segment name!".
	 */
	public static final String SEGMENT_NAME_INVALID = "The string '{0}' is not a valid URI segment name!";
	public static final String URI_NULL = "URI parameter is 'null'!";
	public static final String SHOULD_CHILD_OF = "{0} should be used only inside children of {1}";
	public static final String NULL_DATA = "Null data";
	public static final String VALID_VALUES = "Valid Values = ";
	public static final String DEFAULT_VALUE_INVAL_FORMAT = "Default value is not of the same format!";
	public static final String SCOPE_ONE_CHILD = "Line {0}: the scope element must have one child element!";
	public static final String ILLEGAL_NODE_NAME = "Illegal node name: '{0}'!";
	public static final String SHOULD_PRECEDE = "{0} definition should precede the {1} definition!";
	public static final String UNSUPPORTED_REASON = "The property or the operation is not supported by this plug-in";
	public static final String OCCURANCE_ONE_CHILD = "Line {0}: the occurrence element must have one child element!";
	public static final String URI_EMPTY = "Node URI is empty!";
	public static final String DFTYPE_INTERIOR_ONE_CHILD = "Line {0}: the DFType element for interior nodes must have one child element! ";
	public static final String ILLEGAL_MIME_TYPE = "Line {0}: illegal {1} type '{2}'! ";
	public static final String OCCURANCE_UNKNOWN_TYPE = "Line {0}: unknown occurrence type '{1}'!";
	/**
	 * checkNodeUri raises this when any segment after the first is "."; "./a/." splits into ".",
	 * "a", "." and fails on the third.
	 */
	public static final String SEGMENT_NAME_ROOT_ALLOWED = "Only the first segment name can be '.'!";
	public static final String SCOPE_UNKNOWN_TYPE = "Line {0}: unknown {1} type '{2}'! ";
	/**
	 * getData throws a NullPointerException with this text for a null value with any format other
	 * than FORMAT_NULL.
	 */
	public static final String NULL_VALUE_NOT_NULL_FORMAT = "Detected null value, but format is not NULL";
	public static final String ILLEGAL_NODE_PATH = "Illegal node path: '{0}'!";
	public static final String UNDEFINED_NODE_FORMAT = "Line {0}: node format not defined! ";
	public static final String DD_FORMAT_UNSUPPORTED = "Line {0}: {1} '{2}' not supported!";
	public static final String ACCESS_TYPE_ILLEGAL = "Line {0}: illegal {1} '{2}'!";
	public static final String ILLEGAL_SCOPE_VALUE = "Illegal scope value!";
	/**
	 * setValidValues throws with this text if any element's format differs from the metanode's
	 * format, and it checks before assigning either field.
	 */
	public static final String VALID_VALUES_INVAL_FORMAT = "The default value contains element with wrong format!";
	
	/**
	 * toString appends the default value right after this text, with no separator in between.
	 */
	public static final String DEFAULT_VALUE = "Defaults to";
	
	public static final String INTERIOR_NODES_NO_VALUES = "Interior nodes can not have values!";

	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * fields.
	 */
	private Messages() {
	}
}
