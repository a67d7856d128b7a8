/*
 * Holds the message texts used by the simple login code as string constants on an NLS subclass,
 * with the bundle name and locale fields next to them. Texts with numbered placeholders such as
 * {0} are filled in by NLS.fmt, as the logout path in XAuthorization does.
 */
package com.zalnoren.mbs.impl.services.util.simplelogin;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

    private Messages() {
        // Prevents this class from being instantiated.
    }

    /**
     * The bundle name points into the useradmin extension package, not into this simplelogin
     * package.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.useradmin.extension.messages";
    public static final String LOCALE = "";

    public static final String LOGIN_SUCCESSFUL = "[User Admin SimpleLogin] Successful login for user: {0}";
    /**
     * Texts without the bracketed prefix and without placeholders can be used as they are, with no
     * formatting step.
     */
    public static final String NULL_CREDENTIAL = "credential can't be null";
    /**
     * {0} is the handle and {1} the authorization being set.
     */
    public static final String SET_AUTHORIZATION = "[User Admin SimpleLogin] Setting authorization: Handle: {0} Auth: {1}";
    public static final String ERROR_READING_STORAGE = "Error reading persistent storage";
    public static final String FAIL_LOGIN_USER = "[User Admin SimpleLogin] Fail to login the user: {0} Reason: {1}";
    public static final String NULL_USER = "user can't be null";
    public static final String ERROR_LOADING_HASH_ALGORITHM = "[User Admin SimpleLogin] Unsupported hash algorithm {0}";
    public static final String USED_HASH_ALGORITHM = "[User Admin SimpleLogin] Using hash algorithm {0}";
    public static final String LOGOUT_USER = "[User Admin SimpleLogin] Logout for user: {0}";
    public static final String ERROR_LOADING_SECURE_RANDOM = "[User Admin SimpleLogin] No strong random generating algorithm is available";
    public static final String BAD_AUTHOOBJECT = "bad authoObject";
    public static final String NULL_ALGORITHM = "algorithm can't be null";
    public static final String ERROR_LOADING_PARAMETERIZED_SECURE_RANDOM = "[User Admin SimpleLogin] Unsupported random generating algorithm {0}";
    public static final String LOGOUT_ERROR = "[User Admin SimpleLogin] Logout Error";
    /**
     * Takes two arguments: {0} is the requested encoding and {1} is the default encoding used in
     * its place.
     */
    public static final String WARN_CHAR_ENC = "[User Admin SimpleLogin] Character encoding not available: {0} Will use the default encoding {1}";
    public static final String WRONG_USERNAME_PASSWORD = "Wrong username or password!";
    public static final String RETURN_AUTHORIZATION = "[User Admin SimpleLogin] Returning authorization: Handle: {0}";
    public static final String NULL_PASSWORD = "password can't be null";
    public static final String USED_SECURE_RANDOM = "[User Admin SimpleLogin] Using random generating algorithm {0}";
    /**
     * Three placeholders, filled in order: user name, algorithm, credential.
     */
    public static final String LOGIN_NAME_ALGO_CRED = "[User Admin SimpleLogin] Login: Name: {0} Algo:{1} Cred: {2}";
    public static final String ERROR_GENERATEING_SECRET_KEY = "[User Admin SimpleLogin] Specification is inappropriate for the secret-key factory";

}
