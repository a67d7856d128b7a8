/*
 * Redirects any request whose URI is exactly "/" to a fixed target and passes every other request
 * down the filter chain unchanged. The filter does not install itself: registerFilter hands it to
 * the FiltersManager with a match-all pattern, a ranking and the HttpContext given at
 * construction, and unregisterFilter removes it again through the same manager.
 */
package com.hg.osgi.fwk.clients.webapp;

import com.zalnoren.mbs.services.http.FiltersManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRedirectFilter implements Filter {

    /**
     * Regular expression matching every path, so the filter sees all requests and doFilter alone
     * decides which ones to redirect.
     */
    private static final String PATTERN = ".*";
    private static final String ROOT = "/";
    private static final int RANKING = 1000;
    private String redirectUrl;
    private Logger logger = LoggerFactory.getLogger(Filter.class);
    private FiltersManager filtersManager;
    private HttpContext context;

    public HttpRedirectFilter(FiltersManager filtersManager, HttpContext context, String redirectPath) { 
    	this.filtersManager = filtersManager;
    	this.context = context;
    	this.redirectUrl = redirectPath;
    }

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // getRequestURI excludes the query string, so "/?a=1" is redirected too, while "/app" or
        // "/index.html" pass through.
        if (req.getRequestURI().equals(ROOT)) {
            // The chain is not continued, so no later filter or servlet handles this request.
            resp.sendRedirect(redirectUrl);
        } else {
            chain.doFilter(request, response);
        }
	}
	
	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig filterConfig) {

	}
    
    public void registerFilter() {
    	logger.debug("HttpRedirectFilter: register filter.");
        try {
            filtersManager.registerFilter(this,
                    PATTERN,
                    null,
                    RANKING,
                    context);
        } catch (ServletException e) {
        	// A failed registration is only logged, so the caller is not told and no redirect
        	// happens.
        	logger.error("HttpRedirectFilter: An error occured while trying to register filter.", e);
        }
    }
    
    public void unregisterFilter() {
    	logger.debug("HttpRedirectFilter: unregister filter.");
        filtersManager.unregisterFilter(this);
    }

}
