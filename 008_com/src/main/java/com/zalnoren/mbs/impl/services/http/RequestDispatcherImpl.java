/*
 * Dispatches forward and include calls to one target alias, which is either a static resource or a
 * servlet, together with the request URI, pathInfo and query string that were fixed when the
 * dispatcher was created. forward chooses a strict path, which checks the response, clears its
 * buffer and wraps the request so it reports this dispatcher's URI, or a plain path that resets
 * the whole response; both end in oldForward. oldForward and include each have two branches: one
 * works directly on the server's own request and response objects, saving and restoring parameters
 * and attributes in place, while the other wraps generic servlet objects. Before serving, both run
 * the alias context's security check and return without output when it refuses.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Implements request dispatching (forward and include) to servlets and resources.
 *
 */
class RequestDispatcherImpl implements RequestDispatcher {

    /**
     * Target of the dispatch; a ResourceProperties instance is served as a resource and any other
     * as ServletProperties.
     */
    private AliasProperties aliasProps;

    private String pathInfo;

    /**
     * URI of the dispatch target; it is reported by the strict forward wrapper and set as the
     * include request_uri attribute.
     */
    protected String requestURI = null;

    protected String queryString = null;

    /**
     * The log used for debug output
     */
    private final Log log;

    public RequestDispatcherImpl(AliasProperties aliasProps, String requestURI,
                                 String pathInfo, String queryString) {
        this.aliasProps = aliasProps;
        this.pathInfo = pathInfo;
        this.requestURI = requestURI;
        this.queryString = queryString;
        this.log = HttpActivator.log;
    }

    /**
     * Multi-line debug text; it needs aliasProps to be non-null because it calls getAlias on it.
     */
    public String toString(){
        return "RequestDispatcher: " +
                "\r\nalias: " + aliasProps.getAlias() +
                "\r\npathInfo: " + pathInfo +
                "\r\nrequestUri: " + requestURI +
                "\r\nservletPath: " + getNewServletPath(aliasProps, requestURI);
    }

    /**
     * Returns the servlet path to use for the dispatched request.
     */
    static String getNewServletPath(AliasProperties aliasProps, String requestURI){
        // For an extension mapping such as "*.jsp" the servlet path is the whole request URI, for
        // example "/a/b.jsp"; for a prefix alias such as "/app" it is the alias itself.
        String alias = aliasProps.getAlias();
        int x = alias.indexOf("*.");
        if(x > -1){ // a filter!!!
            return requestURI;
        }else{
            return alias;
        }

    }


    /**
     * @see javax.servlet.RequestDispatcher#forward(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse)
     */
    public void forward(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        // Strict handling runs only when this activator flag is set and the request is an
        // HttpServletRequest; any other request falls back to the plain path.
        final boolean exists = HttpActivator.exists;
        log.debug("The value of the mbs.servlet.spec.strict property is: "+exists, null);
        HttpServletRequest httpServletRequest = null;
        if(req instanceof HttpServletRequest) {
            httpServletRequest = (HttpServletRequest)req;
            log.debug("The ServletRequest is instanceof HttpServletRequest", null);
        }
        else {
            log.debug("The ServletRequest is not instanceof HttpServletRequest, so returning to old behaviour", null);
        }
        if(exists && httpServletRequest != null){
            log.debug("Executing more strict version of forward(...) method according to the Servlet Specification", null);
            newForward(httpServletRequest, res);
        }
        else{
            log.debug("Executing old forward(...) method", null);
            // The plain path clears headers, status and body before dispatching; under the servlet
            // API, reset throws IllegalStateException if the response is already committed.
            res.reset();
            oldForward(req, res);
        }
    }

    /**
     * The direct branch needs both objects to be the server's own implementations; if either one
     * is not, the generic branch runs and requires plain HTTP servlet types.
     */
    private void oldForward(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        HttpServletRequestImpl httpReq = null;
        HttpServletResponseImpl httpRes = null;
        if(req instanceof HttpServletRequestImpl)
            httpReq = (HttpServletRequestImpl)req;
        if(res instanceof HttpServletResponseImpl)
            httpRes = (HttpServletResponseImpl)res;

        if(httpReq != null && httpRes != null){
            // The context's security handler is skipped when checkAnonAccess returns true; a
            // refusal returns without writing anything.
            if ( !ThreadProcess.checkAnonAccess() &&
                    !( ( (AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpReq, httpRes) ) ) {
                return;
            }
            if (aliasProps instanceof ResourceProperties) {
                ( (ResourceProperties) aliasProps).service(pathInfo,
                        httpReq.request,
                        httpRes.response,
                        httpReq,
                        httpRes);
            } else {
                // Changes the underlying Request's servlet path and pathInfo directly; they are
                // not set back after the target runs.
                httpReq.forwardedServletPath =
                        getNewServletPath(aliasProps, requestURI);
                Hashtable old_parameters;

                httpReq.request.pathInfo = pathInfo;
                Utils.initParameters(httpReq);
                // Parameters are initialised first so the saved table reflects the incoming
                // request; it is cloned before merging so the original contents can be restored.
                old_parameters = httpReq.getParameters();

                if (queryString != null) {
                    if (old_parameters != null) {
                        old_parameters = (Hashtable) old_parameters.clone();
                    }
                    httpReq.setParameters(
                            Utils.aggregateParameters(HttpUtils.parseQueryString(
                                    queryString), httpReq.getParameters()));
                }
                ( (ServletProperties) aliasProps).service(httpReq, httpRes);
                // Puts the caller's parameters back after the target servlet returns normally.
                httpReq.setParameters(old_parameters);
            }
            // Finishes the server response, so the caller cannot add output after a forward on
            // this branch.
            httpRes.response.finish();
        }else{
            HttpServletRequest servletReq = null;
            HttpServletResponse servletRes = null;
            if(req instanceof HttpServletRequest) {
                servletReq = (HttpServletRequest)req;
            }
            if(res instanceof HttpServletResponse) {
                servletRes = (HttpServletResponse)res;
            }

            if(servletReq == null || servletRes == null)
                throw new IllegalStateException("HttpServletRequest and HttpServletResponse necessary!");

            // Unlike the direct branch, the generic branch always runs the security handler, with
            // no anonymous-access bypass.
            if(! ( (AliasPropertiesImpl)aliasProps).httpCtx.handleSecurity(servletReq, servletRes))
                return;

            if(aliasProps instanceof ResourceProperties)
            {
                ((ResourceProperties)aliasProps).service0(pathInfo, servletReq, servletRes);
            }
            else // servlet
            {
                // The wrapper carries the target's servlet path, pathInfo and the merged
                // parameters, and no replacement attributes.
                servletReq = new HttpServletRequestWrapper(servletReq, getNewServletPath(aliasProps, requestURI), pathInfo,
                        collectParams(queryString, servletReq), null);
                ((ServletProperties)aliasProps).service(servletReq, servletRes);
            }
            try {
                // flushBuffer may throw IllegalStateException once the response is closed; that is
                // ignored.
                res.flushBuffer(); // flush the filters!
            } catch (IllegalStateException e){}

            try {
                // Under the servlet API, getWriter throws IllegalStateException if the output
                // stream was already taken, so the output stream is closed in that case; remaining
                // errors are ignored.
                PrintWriter writer = res.getWriter();
                writer.flush();
                writer.close();
            } catch (IllegalStateException exc) {
                try {
                    ServletOutputStream stream = res.getOutputStream();
                    stream.flush();
                    stream.close();
                } catch (IllegalStateException ise){
                } catch (IOException ioe){}
            } catch (IOException ise){}
        }
    }

    /**
     * Preconditions: neither object is null and the response is not committed; resetBuffer then
     * clears only the body, keeping headers and status, and its exception is printed and rethrown.
     */
    private void newForward(HttpServletRequest req, ServletResponse res) throws IOException, ServletException {
        if(req == null || res == null)
            throw new IllegalStateException("The request and/or response object cannot be null.");
        if(res.isCommitted())
            throw new IllegalStateException("The response object has been committed.");

        try{
            res.resetBuffer();
        }catch(IllegalStateException ise){
            ise.printStackTrace();
            throw (ise);
        }
        // The anonymous wrapper overrides only getRequestURI; because it is not the server's own
        // request class, oldForward always takes its generic branch here.
        oldForward((new javax.servlet.http.HttpServletRequestWrapper(req){public String getRequestURI() {return RequestDispatcherImpl.this.requestURI;}}),
                res);
    }

    /**
     * Copies every incoming parameter as a String array into a new table, which stays null when
     * there are none, and merges it with the parsed query string, which is null when there is no
     * query.
     */
    private Hashtable collectParams(String queryStr, HttpServletRequest req) {
        Hashtable query = null;
        if(queryStr != null)
            query = HttpUtils.parseQueryString(queryStr);
        Hashtable params = null;
        for(Enumeration e = req.getParameterNames();
            e.hasMoreElements();) {
            if(params == null) params = new Hashtable(5, 1f);
            String key = (String)e.nextElement();
            params.put(key, req.getParameterValues(key));
        }
        return Utils.aggregateParameters(query, params);
    }

    /**
     * Includes the content of the resource (Servlet, JSP page, HTML file) in the
     * response. In essence, this method enables programmatic server-side
     * includes.
     */
    public void include(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        // Under the servlet API, flushBuffer commits the caller's output so far before the
        // included content is written.
        res.flushBuffer();
        HttpServletRequestImpl httpReq = null;
        HttpServletResponseImpl httpRes = null;
        if(req instanceof HttpServletRequestImpl)
            httpReq = (HttpServletRequestImpl)req;
        if(res instanceof HttpServletResponseImpl)
            httpRes = (HttpServletResponseImpl)res;

        if(httpReq != null && httpRes != null){
            // Ignore mode is on only while the target runs; the outer finally turns it off even
            // when the security check returns early.
            httpRes.response.setIgnoreMode(true);
            try
            {
                if ( !ThreadProcess.checkAnonAccess() &&
                        !( ( (AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpReq, httpRes) ) ) {
                    return;
                }
                if (aliasProps instanceof ResourceProperties) {
                    ( (ResourceProperties) aliasProps).service(pathInfo,
                            httpReq.request,
                            httpRes.response,
                            httpReq,
                            httpRes);
                }
                else {
                    Hashtable old_parameters;
                    Hashtable old_attributes;

                    Utils.initParameters(httpReq);

                    old_parameters = httpReq.getParameters();
                    // Attributes are cloned before the include attributes are set, so the finally
                    // block removes them and undoes any changes the included servlet made.
                    old_attributes = httpReq.attributes;

                    try {
                        if (old_attributes != null) {
                            old_attributes = (Hashtable) old_attributes.clone();
                        }

                        req.setAttribute("javax.servlet.include.request_uri",
                                requestURI);
                        if (queryString != null) {
                            req.setAttribute("javax.servlet.include.query_string",
                                    queryString);

                            // The parameter table is cloned only when a query string is merged,
                            // since only then are the request's parameters replaced.
                            if (old_parameters != null) {
                                old_parameters = (Hashtable) old_parameters.clone();
                            }
                            httpReq.setParameters(
                                    Utils.aggregateParameters(
                                            HttpUtils.parseQueryString(queryString),
                                            old_parameters));
                        }

                        if (pathInfo != null) {
                            req.setAttribute("javax.servlet.include.path_info",
                                    pathInfo);
                        }
                        req.setAttribute("javax.servlet.include.servlet_path",
                                getNewServletPath(aliasProps, requestURI));

                        ( (ServletProperties) aliasProps).service(httpReq, httpRes);
                    }
                    finally {
                        httpReq.setParameters(old_parameters);
                        httpReq.attributes = old_attributes;
                    }
                }
            }
            finally{
                httpRes.response.setIgnoreMode(false);
            }
        }else{
            HttpServletRequest servletReq = null;
            HttpServletResponse servletRes = null;
            if(req instanceof HttpServletRequest) {
                servletReq = (HttpServletRequest)req;
            }
            if(res instanceof HttpServletResponse) {
                servletRes = (HttpServletResponse)res;
            }

            if(servletReq == null || servletRes == null)
                throw new IllegalStateException("HttpServletRequest and HttpServletResponse necessary!");

            // The generic branch always passes the target a wrapped response instead of the
            // caller's one.
            servletRes = new HttpServletResponseWrapper(servletRes);

            if(! ( (AliasPropertiesImpl)aliasProps).httpCtx.handleSecurity(servletReq, servletRes))
                return;

            if(aliasProps instanceof ResourceProperties)
            {
                ((ResourceProperties)aliasProps).service0(pathInfo, servletReq, servletRes);
            }
            else // servlet
            {
                // Snapshot of the caller's attributes plus the include_* entries; the wrapper gets
                // this table, so the caller's own request attributes are not changed.
                Hashtable attribs = new Hashtable(6, 1f);
                for(Enumeration e = servletReq.getAttributeNames();
                    e.hasMoreElements();) {
                    String key = (String)e.nextElement();
                    attribs.put(key, servletReq.getAttribute(key));
                }
                attribs.put("javax.servlet.include.request_uri",
                        requestURI);
                if (queryString != null) {
                    attribs.put("javax.servlet.include.query_string",
                            queryString);
                }
                if (pathInfo != null) {
                    attribs.put("javax.servlet.include.path_info",
                            pathInfo);
                }
                attribs.put("javax.servlet.include.servlet_path",
                        getNewServletPath(aliasProps, requestURI));

                Hashtable params = collectParams(queryString, servletReq);

                // Servlet path and pathInfo are passed as null here, so the include keeps the
                // caller's values for them.
                servletReq = new HttpServletRequestWrapper(servletReq, null, null, params, attribs);
                ((ServletProperties)aliasProps).service(servletReq, servletRes);
            }

        }
    }

}
