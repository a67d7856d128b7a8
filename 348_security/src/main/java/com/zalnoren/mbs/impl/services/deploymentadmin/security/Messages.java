/*
 * Holds message text and the resource bundle name used for internationalization through NLS. The
 * {0} and {1} placeholders are filled by NLS.fmt, as parsingFail does with the index and the
 * filter text.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * 
 * Internationalization
 */
public final class Messages extends NLS {
	/** The given name for the resource bundle */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.deploymentadmin.security.messages";//$NON-NLS-1$
	public static final String LOCALE = "";//$NON-NLS-1$
	
	public static final String ILLEGAL_CHAR = "'{0}' character is not allowed at this position ";
	public static final String ILLEGAL_KEY = "Key ({0}) is not allowed";
	public static final String INVALID_SIGNER_FORM = "only * can be a part of the signer alone. Other should be in the form 'a=b'";
	public static final String ERROR_AT_POSSITION = "Error at position {0} in '{1}'  ";
	public static final String EMPTY_DP_NAME = "Deployment package name must not be empty";
	public static final String ILLEGAL_CHAR_FOUND = "'-' is not allowed in the middle of the chain";
	/**
	 * Thrown by the permission constructor when either the name or the actions is null.
	 */
	public static final String PARAMETER_NULL = "Neither of the parameters can be null";
	/**
	 * Thrown when a parsed action is not in the subclass's allowed list.
	 */
	public static final String ILLEGAL_ACTION = "Illegal action";

	private Messages() {}
}
