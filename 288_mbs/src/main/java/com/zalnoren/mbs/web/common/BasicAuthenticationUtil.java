package com.zalnoren.mbs.web.common;

import com.zalnoren.util.encode.Base64;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for basic authenticated request/response format.
 */
public final class BasicAuthenticationUtil {
    
    /**
     * Constant used to pass to the <code>getBytes</code> method of the String
     * class in order to retrieve string's bytes.
     */
    private static final String ISO1 = "ISO-8859-1";
    
    private BasicAuthenticationUtil() {
    }

    /**
     * Exposes the login data passed in the Authorization header field of the request.
     * 
     * @param request the request from which will be exposed the data
     * @return string containing login data in the form userID:password
     * @throws Exception for some error while exposing the data
     */
    public static String getAuthData(final HttpServletRequest request) throws Exception                                          {
        final String authorizationHeader = request.getHeader("Authorization");

        String result = null;
        
        if (authorizationHeader != null) {

            final int bIndex = authorizationHeader.indexOf("Basic ");
            // Requires at least one character after "Basic " so the substring is never empty.
            if ((bIndex != -1) && (bIndex + 6 < authorizationHeader.length())) {
                // "Basic " is found anywhere in the header, not only at its start.
                final byte[] bs = authorizationHeader.substring(bIndex + 6).getBytes(ISO1);
                
                result = new String(Base64.decode(bs), ISO1);
            }
        }
        
        return result;
    }
    
    /**
     * Exposes locally user name from request
     * 
     * @param request servlet request
     * @return user name
     * @throws Exception the request is not valid
     */
    public static String getAuthUsername(final HttpServletRequest request) throws Exception {
        final String parm = getAuthData(request);
        
        if (parm != null) {
            final int index = parm.indexOf(':');
            // Index 0 means an empty username, which returns null, unlike
            // BasicAuthenticationContext.
            if (index > 0) {
                return parm.substring(0, index);
            }
        }
        
        return null;
    }
    
    /**
     * Exposes locally password from request
     * 
     * @param request servlet request
     * @return password
     * @throws Exception the request is not valid
     */
    public static String getAuthPassword(final HttpServletRequest request) throws Exception {
        final String parm = getAuthData(request);
        
        if (parm != null) {
            final int index = parm.indexOf(':');
            if (index > 0) {
                // Everything after the first colon, so passwords may contain colons.
                return parm.substring(index + 1);
            }
        }
        
        return null;
    }
    
    /**
     * Changes appropriate headers in response and return it to client for 
     * requesting user credentials.
     * 
     * @param realm name that will be send to the client and will be shown to the
     * end user.
     * @param response servlet response
     * @throws IOException if error occurs
     */
    public static void requireAuthentication(final String realm, final HttpServletResponse response) 
            throws IOException {
        
        // The realm is inserted unescaped inside quotes.
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        // sendError commits the response, so the content length set afterwards may have no effect.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentLength(0);
    }
}
