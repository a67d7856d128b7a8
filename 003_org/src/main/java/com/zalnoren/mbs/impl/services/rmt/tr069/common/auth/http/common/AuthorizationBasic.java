package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

import com.zalnoren.util.encode.Base64;

/**
 * It implements the Basic authentication scheme.
 */
public class AuthorizationBasic {
    /**
     * Prefix shared by every rejection message. Each message also echoes the whole received header
     * value.
     */
    private static final String BASIC_AUTH_HEADER_VALUE = "The basic authentication value (";


    private String user;
    private String pass;

    /**
     * A constructor.
     *
     * @param authHeader
     *            The value of the <code>Authorization</code> header
     */
    public AuthorizationBasic(String authHeader) {
        // The first six characters are taken as the scheme and its space ("Basic "), but they are
        // never checked. Anything no longer than six characters is rejected.
        if (authHeader.length() > 6) {

            String userAndPass;

            byte[] base64 = authHeader.substring(6).trim().getBytes();
            try {

                // Every decoding failure becomes an IllegalArgumentException, so callers see a
                // single exception type.
                userAndPass = new String(Base64.decode(base64));

            } catch (Exception e) {
                throw new IllegalArgumentException(
                        BASIC_AUTH_HEADER_VALUE + authHeader + ") is corrupted! ("
                                + e.toString() + ")! Base64 decoding failed: " + e.toString());
            }

            // Splits at the first colon. A password may contain colons, but a user name cannot.
            int index = userAndPass.indexOf(':');
            if (index == -1) {
                throw new IllegalArgumentException(
                        BASIC_AUTH_HEADER_VALUE + authHeader + ") is corrupted!");
            }

            user = userAndPass.substring(0, index);
            pass = userAndPass.substring(index + 1);

        } else {
            throw new IllegalArgumentException(
                    BASIC_AUTH_HEADER_VALUE + authHeader + ") is corrupted!");
        }
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    /**
     * Calculates the header value for the <code>Authorization</code> header.
     *
     * @return The created header <code>Authorization</code> value.
     */
    public String getHeaderValue() {
        return getHeaderValue(user, pass);
    }

    /**
     * Returns the encoded value of the <code>Authorization</code> header for
     * basic authorization of the form:
     *
     * <pre>
     *  Basic encodedCredentials
     * </pre>
     *
     * where <code>encodedCredential</code> is the result of Base64 encoding of
     * string:
     *
     * <pre>
     * user:pass
     * </pre>
     *
     * @param user
     *            The user name
     * @param pass
     *            The password
     */
    public static String getHeaderValue(String user, String pass) {
        if (user == null || pass == null) {
            throw new IllegalArgumentException(((user == null) ? "User name" : "Password")
                    + " MUST NOT be null!");
        }
        // Example: user "a" and pass "b" give "a:b", which encodes to "Basic YTpi".
        return "Basic " + Utils.base64Encode((user + ':' + pass).getBytes());
    }
}
