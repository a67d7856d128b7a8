package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpServletResponseImpl;
import com.zalnoren.mbs.services.http.jsp.JspMagicBase;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.el.ExpressionEvaluatorImpl;
import org.apache.commons.el.VariableResolverImpl;

/**
 * Basic implementation of a PageContext instance.
 *
 */
public class PageContextImpl extends PageContext {
    /**
     * The "page" implicit object.
     */
    private Servlet servlet;

    /**
     * The "request" implicit object.
     */
    private ServletRequest request;

    /**
     * The "response" implicit object.
     */
    private ServletResponse response;

    /**
     * The error page (if any) name for this PageContext.
     */
    private String errorPageURL;

    /**
     * If the JSP page uses the session.
     */
    private boolean needsSession;

    /**
     * The current session (if any).
     */
    private HttpSession session;

    /**
     * The buffer size for the current JspWriter.
     */
    private int bufferSize;

    /**
     * If the current JspWriter flushes automatically.
     */
    private boolean autoFlush;

    /**
     * The current out's JspWriter.
     */
    private JspWriter jspWriter;

    /**
     * if this jsp needs to wrap the response in a string and the convert to string each time
     */
    private boolean needsMagic = false;

    /**
     * The attributes in this PageContext.
     * Lazy-initialized.
     */
    private Hashtable attributes;

    /**
     * The bodies of this PageContext.
     * Lazy-initialized.
     */
    private Vector bodies;

    /**
     * The ExpressionEvaluator for this PageContext.
     * Lazy-initialized.
     */
    private ExpressionEvaluator expressionEvaluator;

    private VariableResolver variableResolver;

    /**
     * Called by the servlet to set the proper PageContext for a request.
     * @param servlet the servlet that created this PageContext
     * @param request the current Servlet(Http)Request
     * @param response the current Servlet(Http)Response
     * @param errorPageURL the error page URL for this PageContext
     * @param needsSession if this JSP needs a session
     * @param bufferSize the size of the JspWriter buffer
     * @param autoFlush the JspWriter auto flush condition
     * @exception IOException if there is a problem
     * @exception IllegalStateException if the output stream of response  has been obtained
     * @exception IllegalArgumentException  if the bufferSize is not valid
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, 
                           boolean needsSession, int bufferSize, boolean autoFlush) 
                                    throws IOException, IllegalStateException, IllegalArgumentException {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        this.errorPageURL = errorPageURL;
        this.needsSession = needsSession;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        
        createJspWriter();

        if (request instanceof HttpServletRequest) {
            if (needsSession) {
                // getSession(true) creates a session when none exists; for pages that do not need
                // one, the session field stays as it was.
                session = ((HttpServletRequest) request).getSession(true);
            } // leave session intact
        } // no session if the servlet is not an HttpServlet

        // Decides in pushBody() whether body content is kept as a string using the response
        // character encoding.
        needsMagic = servlet instanceof JspMagicBase;
    }

    /**
     * Creates the JspWriter: an unbuffered one wrapping the response writer
     * when the buffer size is 0, a buffered one otherwise.
     */
    private void createJspWriter() throws IOException {
       // The class chosen here decides the cast in forward(): size 0 gives JspWriterImpl, any
       // other size gives JspBufferedWriter.
       if (bufferSize == 0) {
           // No buffering, dependent on an actual writer.
           // Important servlet API constraint: no buffering implicitly implies
           // that the content-length (when set) has already been written to
           // the servlet response and actual body data must not exceed this
           // or the connection should be reset by the client/server!
           jspWriter = new JspWriterImpl(bufferSize, autoFlush, response.getWriter());
       } else {

       // HttpServletResponse flushBuffer() method is called effectively but the
           // content length servlet response header is not set and therefore the
       // same behavior is not violated because the container can (must) handle
           // the chunking of the response correctly.

           jspWriter = new JspBufferedWriter(bufferSize, autoFlush, response);
        }
    }

    /**
     * Releases this PageContext. Must be called regardless of any errors!
     * Causes the JspWriter reference to lose it's referent so if it has been
     * buffered, the contents is lost as well.
     */
    public void release() {
        servlet = null;
        request = null;
        response = null;
        errorPageURL = null;
        // Any buffered output that was not flushed is dropped together with the writer.
        jspWriter = null;
        attributes = null;
        bodies = null;
        needsSession = false;
        session = null;
        needsMagic = false;
    }

    // Sets a page scope attribute.
    public void setAttribute (String name, Object attribute) {
        if (attributes == null) {
            // Page attributes are few, so the table starts small with load factor 1.
            attributes = new Hashtable(5, 1f);
        }

        if (attribute == null) {
            attributes.remove(name);
            return;
        }

        attributes.put(name, attribute);
    }

    public void setAttribute (String name, Object o, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            setAttribute(name, o);
            break;
        case REQUEST_SCOPE:
            request.setAttribute(name, o);
            break;
        case SESSION_SCOPE:
            if (session != null) {
                session.setAttribute(name, o);
            } else {
                // Session scope without a session is an error here, while removeAttribute quietly
                // ignores it.
                throw new IllegalArgumentException("Session scope is invalid - there is no session created.");
            }

            break;

        case APPLICATION_SCOPE:
            servlet.getServletConfig().getServletContext().setAttribute(name, o);
            break;

         default:
            throw new IllegalArgumentException("Unidentified scope");
        }
    }

    public Object getAttribute(String name) {
        return (attributes != null)? attributes.get(name) : null;
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            return getAttribute(name);
        case REQUEST_SCOPE:
            return request.getAttribute(name);
        case SESSION_SCOPE:
            if (session != null) {
                return session.getAttribute(name);
            } else {
                throw new IllegalArgumentException("Session scope is invalid - there is no session created.");
            }
        case APPLICATION_SCOPE:
            return servlet.getServletConfig().getServletContext()
                    	.getAttribute(name);
        default:
            throw new IllegalArgumentException("Unidentified scope");
        }
    }

    public Object findAttribute(String name) {
        Object o = getAttribute(name);
        if (o != null) {
            return o;
        }

        // Lookup order is page, request, session, application; the first non-null value wins.
        o = request.getAttribute(name);
        if (o != null) {
            return o;
        }

        if (session != null) {
            o = session.getAttribute(name);
            if (o != null) {
                return o;
            }
        }

        return servlet.getServletConfig().getServletContext().getAttribute(name);
    }

    public void removeAttribute(String name) {
        if (attributes != null) {
            attributes.remove(name);
        }
    }

    public void removeAttribute(String name, int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            removeAttribute(name);
            break;

        case REQUEST_SCOPE:
            request.removeAttribute(name);
            break;
            
        case SESSION_SCOPE:
            if (session != null) {
                session.removeAttribute(name);
            }
            break;
           
        case APPLICATION_SCOPE:
            servlet.getServletConfig().getServletContext().removeAttribute(name);
           break;
        default:
            throw new IllegalArgumentException("Unidentified scope");
        }
    }

    // Scopes are searched in order: page, request, session, application.
    public int getAttributesScope(String name) {
        if (getAttribute(name) != null) {
            return PAGE_SCOPE;
        }

        if (request.getAttribute(name) != null) {
            return REQUEST_SCOPE;
        }

        if (session != null && session.getAttribute(name) != null) {
            return SESSION_SCOPE;
        }

        if (servlet.getServletConfig().getServletContext().getAttribute(name) != null) {
            return APPLICATION_SCOPE;
        }

        // 0 means the name was found in no scope.
        return 0; // Invalid?
    }

    private static final Enumeration EMPTY_ENUM = new Vector(0).elements();

    /**
     * Returns an enumeration of the attribute names in the given scope.
     */
    public Enumeration getAttributeNamesInScope(int scope) {
        switch (scope) {
        case PAGE_SCOPE:
            return  (attributes != null) ? attributes.keys() : EMPTY_ENUM;

        case REQUEST_SCOPE:
            return request.getAttributeNames();

        case SESSION_SCOPE:
            return (session != null) ? session.getAttributeNames() : EMPTY_ENUM;

        case APPLICATION_SCOPE:
            return servlet.getServletConfig().getServletContext().getAttributeNames();

        default:
           throw new IllegalArgumentException("Unidentified scope");
        }
    }

    /**
     * Must not be null in order to operate correctly!
	 */
    public JspWriter getOut() {
        return jspWriter;
    }

    /**
     * Will return null or a session-bound HttpSession.
     */
    public HttpSession getSession() {
        return session;
    }

    public Object getPage() {
        return servlet;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return (Exception) request.getAttribute("javax.servlet.jsp.jspException");
    }

    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return servlet.getServletConfig().getServletContext();
    }

    /**
     * The JspWriter SHOULD NOT HAVE BEEN USED!
	 */
    public void forward(String relativeUrlPath) throws ServletException, IOException {
        if (bufferSize == 0) {
            // Once an unbuffered writer has produced output, the response may already be
            // committed, so forwarding must fail.
            if (((JspWriterImpl) jspWriter).used) {
                throw new IllegalStateException("Page is not buffered and contents has already been written.");
            }
        } else {
            if (((JspBufferedWriter) jspWriter).flushed) {
                throw new IllegalStateException("JspWriter already flushed!");
            }
            // As in the specification, clears the first buffer in the chain
            // if it is a custom buffered JspWriter, not the specified class
            jspWriter.clear();
        }

        RequestDispatcher rd = request.getRequestDispatcher(relativeUrlPath);

        if (rd != null) {
            // Page attributes are hidden during the dispatch and restored afterwards, even if the
            // target throws.
            Hashtable attribs = attributes;

            try {
                attributes = null;
                rd.forward(request, response);
            } finally {
                // This (if the request is not forwarded) is different from the
                // JSP specification that clears the attributes to null upon
                // forward.
                attributes = attribs;
                attribs = null;
            }
        } else {
            throw new IllegalArgumentException(NLS.fmt("{0} can not be resolved!", relativeUrlPath));
        }
    }

    /**
     * Dispatches the request into the URL specified by the given relative URL path,
     * flushing the JspWriter first.
     * The page attributes are cleared while the request is dispatched and
     * restored afterwards.
     * @param relativeUrlPath - the relative path depending on the parent servlet
     * @throws IllegalArgumentException If the relativeUrlPath parameter cannot be resolved
     */
    public void include(String relativeUrlPath) throws ServletException, IOException {
       include(relativeUrlPath, true);
    }

    /**
     * Dispatches the request into the URL specified by the given relative URL path.
     * @param relativeUrlPath - the relative path depending on the parent servlet
     * @param flush - whether the JspWriter is flushed before the include
     */
    public void include(String relativeUrlPath,boolean flush) throws ServletException, IOException {
        // A relative path is first resolved against the current servlet path, because the request
        // dispatcher is given the resulting path.
        relativeUrlPath = getContextRelativePath(request, relativeUrlPath);

        RequestDispatcher rd = request.getRequestDispatcher(relativeUrlPath);

        if (rd != null) {
            // Flushing first keeps the page's earlier output ahead of the included output.
            if (jspWriter != null && flush) {
                jspWriter.flush();
            }

            Hashtable attribs = attributes;
    
            try {
                attributes = null;
                rd.include(request, response);
            } finally {
                attributes = attribs;
                attribs = null;
            }
        } else {
            throw new IllegalArgumentException(NLS.fmt("{0} can not be resolved!", relativeUrlPath));
        }
    }

    /*Must be public because JspEngine uses it to prevent code duplication*/
    public static String getContextRelativePath(ServletRequest request, String relativePath) {
        if (relativePath.startsWith("/")) {
            return relativePath;
        }

        if (!(request instanceof HttpServletRequest)) {
            return relativePath;
        }

        HttpServletRequest hrequest = (HttpServletRequest) request;
        // Inside an include, the included servlet path is used instead of the outer request's
        // path.
        String uri = (String) request.getAttribute("javax.servlet.include.servlet_path");

        if (uri != null) {
            String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");

            if (pathInfo == null) {
                // The last segment is removed so the path becomes a directory. For example,
                // "/a/b.jsp" with "c.jsp" gives "/a/c.jsp".
                if (uri.lastIndexOf('/') >= 0) {
                    uri = uri.substring(0, uri.lastIndexOf('/'));
                }
            }
        } else {
            uri = hrequest.getServletPath();

            // A servlet path without '/' is kept whole and "/" plus the relative path is appended
            // to it.
            if (uri.lastIndexOf('/') >= 0) {
                uri = uri.substring(0, uri.lastIndexOf('/'));
            }
        }

        return new StringBuffer().append(uri).append('/').append(relativePath).toString();
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable e) throws ServletException, IOException {
        if (errorPageURL != null && errorPageURL.length() != 0) {
            // The exception to log out if any - is it thrown,
            // printed to the console or the underlying system
            // - or ignored?
            getServletContext().log(NLS.fmt("Handling JSP Error, error page URL: {0} ", errorPageURL));
            request.setAttribute("javax.servlet.jsp.jspException",e);

            try {
                // When forward fails because output was already written or flushed, the error page
                // is included instead.
                forward(errorPageURL);
            } catch (IllegalStateException ise) {
                include(errorPageURL);
            }
        } else {
            // Assuming only the Throwable is displayed without the
            // application controlling the output or the exit.
            getServletContext().log("Handling JSP Error. No error page.", e);

            // Only a buffered writer can be cleared; the unbuffered one throws on clearBuffer().
            if (jspWriter.getBufferSize() != 0) {
                jspWriter.clearBuffer();
            }

            // No further output is expected, otherwise flushing is not
            // possible for spec-oriented clients and servers!!!
            jspWriter.println(NLS.fmt("<html><head><title>Error Page</title></head><body><h2>An Error Has Occurred</h2>{0}</body></html>", HttpServletResponseImpl.escapeHtml(String.valueOf(e))));
            // The writer is closed so that nothing else is written after the error page.
            jspWriter.close();
        }

        // ServletException with nested root cause:
        // reports the root cause and the root cause's stack trace in order to
        // debug the problem.
        if (e instanceof ServletException) {
            getServletContext().log("Handling JSP Error, exception nested in a ServletException is: ", ((ServletException) e).getRootCause());
        }
    }

    /**
     * Saves the current JspWriter and replaces it with a new body content.
	 *
	 * @return the new BodyContent, which becomes the current JspWriter
     */
    public BodyContent pushBody() {
        if (bodies == null) {
            bodies = new Vector(5, 2);
        }

        // The current writer is saved so that popBody() can restore it; pushes and pops must be
        // paired.
        bodies.addElement(jspWriter);

        if (needsMagic) {
            jspWriter = new StringBodyContentImpl(jspWriter, response.getCharacterEncoding());
        } else {
            jspWriter = new BodyContentImpl(jspWriter);
        }

        return (BodyContent) jspWriter;
    }

    /**
     * Restores the previously saved JspWriter.
	 *
	 * @return the previous JspWriter or null if there is none saved
     */
    public JspWriter popBody() {
        // With nothing pushed, the current writer is kept and null is returned.
        if (bodies == null || bodies.isEmpty()) {
            return null;
        }

        jspWriter = (JspWriter) bodies.lastElement();
        bodies.removeElementAt(bodies.size() - 1);

        return jspWriter;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        if (expressionEvaluator == null) {
            expressionEvaluator = new ExpressionEvaluatorImpl();
        }

        return expressionEvaluator;
    }

    public VariableResolver getVariableResolver() {
        if (variableResolver == null) {
            variableResolver = new VariableResolverImpl(this);
        }
        return variableResolver;
    }

}
