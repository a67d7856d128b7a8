/*
 * Holds the header names, parameter names, scheme codes, algorithm names and qop values shared by
 * the Basic and Digest parsing and building code in this package. The parameter names are lower
 * case because Utils.parse lowercases every key before it is looked up.
 */
package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

/**
 * All WWW-Authenticate supported constants are defined here.
 */
public final class Constants {
    /**
     * Prefixed to every debug message that WWWAuthenticateDigest logs.
     */
    public static final String CAT = "FOUNDATION.UTIL.WWW-AUTH";

    public static final int ANONYMOUS = 0;
    public static final int BASIC_AUTH = 1;
    public static final int DIGEST_AUTH = 2;

    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    public static final String AUTHORIZATION = "Authorization";
    public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
    public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

    public static final String DOMAIN = "domain";
    public static final String STALE = "stale";
    public static final String REALM = "realm";

    public static final String NONCE = "nonce";
    public static final String OPAQUE = "opaque";

    /**
     * These names are the keys Utils.write emits and Utils.parse returns.
     */
    public static final String ALGORITHM = "algorithm";
    public static final String QOP = "qop";
    public static final String USER_NAME = "username";
    public static final String DIGEST_URI = "uri";
    public static final String RESPONSE = "response";
    public static final String CNONCE = "cnonce";
    public static final String NONCE_COUNT = "nc";

    /**
     * Utils.generateResponse accepts only these two algorithms, compared case-insensitively, and
     * throws for any other.
     */
    public static final String MD5 = "MD5";
    public static final String MD5_SESS = "MD5-sess";

    /**
     * Any other non-empty qop makes generateResponse throw. With auth-int, the hash of the entity
     * body is added to HA2.
     */
    public static final String AUTH = "auth";
    public static final String AUTH_INT = "auth-int";

    /**
     * Prevent instances of this class.
     */
    private Constants() {
    }
}
