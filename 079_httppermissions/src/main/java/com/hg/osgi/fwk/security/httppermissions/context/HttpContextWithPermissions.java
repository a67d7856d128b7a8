/*
 * Wraps an HttpContext so that, once the wrapped context accepts a request, the request's user is
 * checked against HTTP permissions through an HttpPolicyInvoker, with a 403 on refusal. Login and
 * logout URIs and requests without a user name pass without a check. Resource and MIME lookups go
 * unchanged to the wrapped context.
 */
package com.hg.osgi.fwk.security.httppermissions.context;

import com.hg.osgi.fwk.security.httppermissions.HttpPolicyInvoker;
import com.hg.osgi.fwk.security.httppermissions.filter.HttpPermissionFilter;
import com.hg.osgi.fwk.security.httppermissions.utils.HttpPermissionsUtils;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpContextWithPermissions implements HttpContext {
   
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpPermissionFilter.class);
    public static final String LOGIN_RESOURCE_DEFAULT_VALUE = "/system/http/login";
    public static final String LOGOUT_RESOURCE_DEFAULT_VALUE = "/system/http/logout";
   
    
    private HttpPolicyInvoker policyInvoker;
    private HttpContext httpContext;

    /**
     * The invoker is built here from the policy and ACC services, and handleSecurity also accepts
     * a null wrapped context.
     */
    public HttpContextWithPermissions(HttpContext httpContext, PolicyAdmin policyAdmin, ACCAdmin accAdmin) {
    	this.httpContext = httpContext;
        this.policyInvoker = new HttpPolicyInvoker(policyAdmin, accAdmin);
    }

    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// A false from the wrapped context ends the decision there and leaves its response as it
    	// is; a null wrapped context goes straight to the permission check.
    	if (httpContext != null && httpContext.handleSecurity(request, response) == false) {
    		return false;
    	} else {
    		return checkHttpPermissions(request, response);
    	}
    } 
    
    private boolean checkHttpPermissions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("checkHttpPermissions called.");
        HttpServletRequest httpRequest = request;

        // the requests to the login and logout servlets are excluded from the
        // checks of http permissions
        if (!LOGIN_RESOURCE_DEFAULT_VALUE.equals(httpRequest.getRequestURI())
                && !LOGOUT_RESOURCE_DEFAULT_VALUE.equals(httpRequest.getRequestURI())) {
            String userName = HttpPermissionsUtils.getUser(httpRequest);
            LOGGER.debug("User associated to the request: {0}.", userName);

            // Requests whose user name is null or empty are let through.
            if (userName != null && !userName.isEmpty()) {
                try {
                    policyInvoker.checkPolicyAdmin(httpRequest.getRequestURI(), userName);
                    LOGGER.debug("HTTP policies ok for: {0}, on url: {1}", userName, httpRequest.getRequestURI());
                } catch (Exception e) {
                    LOGGER.debug("HTTP policies not ok for: " + userName + ", on url: " + httpRequest.getRequestURI(),e);
                    response.sendError(403);
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 * Forwarded to the wrapped context, as getMimeType is.
	 */
	public URL getResource(String name) {
		return httpContext.getResource(name);
	}

	public String getMimeType(String name) {
		return httpContext.getMimeType(name);
	}


   
}
