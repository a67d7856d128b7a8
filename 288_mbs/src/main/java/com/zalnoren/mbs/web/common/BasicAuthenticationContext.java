/*
 * Guards HTTP resources with Basic authentication. It decodes the Authorization header through
 * BasicAuthenticationUtil, splits the result at the first colon, and asks SimpleLogin to log in.
 * On success it stores the scheme, the Authorization and the user name as request attributes and
 * allows the request. Otherwise it answers 401 with the realm challenge. Until setSimpleLogin is
 * called, every request is refused.
 */
package com.zalnoren.mbs.web.common;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * Http Basic Authentication context.
 */
public class BasicAuthenticationContext implements HttpContext {

    /**
     * SimpleLogin service
     */
    private SimpleLogin simpleLogin;

    /**
     * Realm
     */
    private String realm = "Basic realm=\"mBedded Server\"";
    
    private final Class<?> loader;

    /**
     * Constructs the context.
     * 
     * @param pLoader class used to load resources
     */
    public BasicAuthenticationContext(final Class<?> pLoader) {
    	this.loader = pLoader;
    }
    
    public boolean handleSecurity(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
    	String header = null;
        // A decoding failure is swallowed and leaves header null, which ends in the 401 path.
        try {
            header = BasicAuthenticationUtil.getAuthData(request);            
        } catch (final Exception e) {
        }

    	if ((this.simpleLogin != null) && (header != null)) {
	    	final int index = header.indexOf(':');
			String username = null;
	    	String password = null;
			// Only the first colon splits, so "u:p:q" gives user "u" and password "p:q". Without a
			// colon, both values passed to login stay null.
			if (index != -1) {
				username = header.substring(0, index);
				password = header.substring(index+1);
			}

			try {
	            final Authorization authorization = this.simpleLogin.login(username, password);
	            
	    		request.setAttribute(HttpContext.AUTHENTICATION_TYPE, "Basic");
	    		request.setAttribute(HttpContext.AUTHORIZATION, authorization);
	    		request.setAttribute(HttpContext.REMOTE_USER, username);

	            // Any exception from login counts as a failed login and falls through to the
	            // challenge.
	            return true;
	        } catch (final Exception e) {
	        	// Move to the end asking for the authentication
	        }
    	}

        response.setHeader("WWW-Authenticate", this.realm);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentLength(0);
        // Flushing commits the empty 401, and returning false tells the HttpService not to serve
        // the resource.
        response.flushBuffer();

    	return false;
    }

    public URL getResource(final String res) {
        // Class.getResource resolves relative names against the class's package and names with a
        // leading slash from the root.
        return this.loader.getResource(res);
    }

    /**
     * 
     * @return null
     * @param type
     */
    public String getMimeType(final String type) {
        return null;
    }

    /**
     * The value is sent as the whole WWW-Authenticate header, so it must include the "Basic
     * realm=" part.
     */
    public void setRealm(final String pRealm) {
        this.realm = pRealm;
    }

    /**
     * Sets SimpleLogin.
     * 
     * @param pSimpleLogin SimpleLogin.
     */
    public void setSimpleLogin(final SimpleLogin pSimpleLogin) {
        this.simpleLogin = pSimpleLogin;
    }
    
}
