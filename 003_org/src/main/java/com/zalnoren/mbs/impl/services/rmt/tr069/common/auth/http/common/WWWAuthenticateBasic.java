package com.zalnoren.mbs.impl.services.rmt.tr069.common.auth.http.common;

/**
 * The static methods of this class are used for generation and parsing
 * of header values for the WWW-Authenticate header for basic authentication
 * and checking whether a given WWW-Authenticate header is for basic
 * authentication.
 */
public final class WWWAuthenticateBasic {

    /**
     * Returns the extracted realm from <code>headerValue</code>.
     *
     * @param headerValue
     *            The WWW-Authenticate header value
     * @return The realm as string.
     */
    public static String getRealm(String headerValue) {
        // Returns null when the header carries no realm. A header without a space after the scheme
        // throws IllegalArgumentException.
        return Utils.parse(headerValue.toCharArray()).getProperty(Constants.REALM);
    }

    /**
     * Checks if the header value is for basic authentication scheme.
     *
     * @param headerValue
     *            The WWW-Authenticate header value
     * @return True if the header value starts with the basic scheme name.
     */
    public static boolean isWWWAuthenticateBasic(String headerValue) {
        // The check ignores case and requires a space after the scheme name.
        return headerValue != null && headerValue.toLowerCase().startsWith("basic ");
    }

    /**
     * Creates the header value for the WWW-Authenticate header for basic
     * authentication.
     *
     * @param realm
     *            The realm
     * @return The created header value
     */
    public static String getHeaderValue(String realm) {
        // The realm is inserted as it is, without the quote escaping that Utils.write applies.
        return "Basic " + Constants.REALM + "=\"" + realm + '"';
    }

    /**
     * Prevent instances of this class.
     */
    private WWWAuthenticateBasic() {
    }
}
