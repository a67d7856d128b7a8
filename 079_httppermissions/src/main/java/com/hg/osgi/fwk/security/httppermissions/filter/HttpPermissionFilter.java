/*
 * Servlet filter that applies the same per-user HTTP permission check as the context wrapper in
 * this module, through its own HttpPolicyInvoker. Login and logout URIs and requests without a
 * user name go on down the chain unchecked. A refused or failed check sends a 403 and stops the
 * chain.
 */
package com.hg.osgi.fwk.security.httppermissions.filter;

import com.hg.osgi.fwk.security.httppermissions.HttpPolicyInvoker;
import com.hg.osgi.fwk.security.httppermissions.utils.HttpPermissionsUtils;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPermissionFilter implements Filter {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpPermissionFilter.class);
   
    private HttpPolicyInvoker policyInvoker;
    
    public static final String LOGIN_RESOURCE_DEFAULT_VALUE = "/system/http/login";
    public static final String LOGOUT_RESOURCE_DEFAULT_VALUE = "/system/http/logout";
   
    
    /**
     * Each filter instance owns its invoker, built from the given policy and ACC services.
     */
    public HttpPermissionFilter(PolicyAdmin policyAdmin, ACCAdmin accAdmin) {
        this.policyInvoker = new HttpPolicyInvoker(policyAdmin, accAdmin);
    }

    /**
     * No configuration is read; all state comes from the constructor.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        LOGGER.debug("HttpFilter called.");
        // The cast expects HTTP requests only; any other request type fails here with a
        // ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // the requests to the login and logout servlets are excluded from the
        // checks of http permissions
        if (!LOGIN_RESOURCE_DEFAULT_VALUE.equals(httpRequest.getRequestURI())
                && !LOGOUT_RESOURCE_DEFAULT_VALUE.equals(httpRequest.getRequestURI())) {
            String userName = HttpPermissionsUtils.getUser(httpRequest);
            LOGGER.debug("User associated to the request: {0}.", userName);
            if (userName != null && !userName.isEmpty()) {
                try {
                    policyInvoker.checkPolicyAdmin(httpRequest.getRequestURI(), userName);
                    LOGGER.debug("HTTP policies ok for: {0}, on url: {1}", userName, httpRequest.getRequestURI());
                } catch (Exception e) {
                    LOGGER.debug("HTTP policies not ok for: " + userName + ", on url: " + httpRequest.getRequestURI(), e);
                    ((HttpServletResponse) response).sendError(403);
                    return;
                }
            }
        }
        // Reached for excluded URIs, anonymous requests and granted checks alike.
        chain.doFilter(request, response);
    }

    /**
     * Only logs; nothing is released.
     */
    public void destroy() {
        LOGGER.debug("HttpFilter destroyed.");
    }
}
