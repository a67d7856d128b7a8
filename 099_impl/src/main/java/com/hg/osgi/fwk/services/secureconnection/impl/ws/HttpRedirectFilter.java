package com.hg.osgi.fwk.services.secureconnection.impl.ws;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter intercept all web requests and redirect HTTP requests to an HTTPS request.
 */
public class HttpRedirectFilter implements Filter {

    private Logger logger = LoggerFactory.getLogger(Filter.class);

    protected final static String HTTP = "http";
    protected final static String HTTPS = "https";
    protected final static String PATTERN = ".*";
    protected final static int RANKING = 1000;

    private FiltersManager filtersManager;

    public HttpRedirectFilter(FiltersManager filtersManager){
        this.filtersManager = filtersManager;
    }

    /**
     * Interface call to execute the filtering of the requests.
     * @param request - The servlet request in input.
     * @param response - The servlet response in output.
     * @param chain - The filter chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Both casts assume the container passes HTTP servlet objects; any other request type
        // fails here with a ClassCastException.
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        // Every other scheme, not only "https", falls through to the chain, so only plain HTTP is
        // ever redirected.
        if (req.getScheme().equalsIgnoreCase(HTTP)) {
            // When an HTTP request is detected, it is redirected to an HTTPS request.
            String url = req.getRequestURL().toString().replaceFirst(HTTP, HTTPS);
            // getRequestURL leaves out the query string, so it is added back here to keep the
            // parameters across the redirect.
            String qStr = req.getQueryString();
            if (qStr != null) {
                url = url + "?" + qStr;
            }
            resp.sendRedirect(url);
        } else {
            // When an HTTPS request is detected, it is processed as usual.
            chain.doFilter(request, response);
        }
    }
    public void destroy() {
    }
    public void init(FilterConfig filterConfig){
    }

    /**
     * Calling this method will register the filter to divert all HTTP calls to HTTPS.
     */
    public void registerFilter() {
        logger.debug("HttpRedirectFilter: register filter.");
        try {
            // PATTERN ".*" applies the filter to every path; registration errors are only logged,
            // so the server keeps serving plain HTTP.
            filtersManager.registerFilter(this, PATTERN,null,RANKING,new HttpRedirectHttpContext());
        } catch (ServletException e) {
            logger.error("HttpRedirectFilter: An error occured while trying to register filter.", e);
        }
    }

    /**
     * Calling this method will unregister the filter.
     */
    public void unregisterFilter() {
        logger.debug("HttpRedirectFilter: unregister filter.");
        filtersManager.unregisterFilter(this);
    }
}
