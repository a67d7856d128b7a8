package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.osgi.service.http.HttpContext;

/**
 * This is the implementation of the ServletContext interface, wrapping an OSGi HttpContext.
 */
class ServletContextImpl implements ServletContext {
  /**
   * the javax.servlet.context.temp.dir property value
   */
  static final String TEMP_DIR = "javax.servlet.context.tempdir";

  /** the OSGi HttpContext this ServletContextImpl is wrapping */
  HttpContext httpContext;

  /** the bundle ServletContext factory */
  HttpServiceFactory factory;

  /** the ServletContext attributes */
  private Hashtable attributes = null;

  /**
   * Built with false; the same instance serves every framework-property lookup in
   * getRequestDispatcher.
   */
  private SecurityUtil  security = new SecurityUtil(false);

  /**
   * A constructor for ServletContext
   * 
   * @param context
   *          the OSGi HttpContext to wrap
   * @param factory
   *          the bundle ServletContext factory
   */
  public ServletContextImpl(HttpContext context, HttpServiceFactory factory) {
    // The wrapped context is also the key into factory.contexts and the value compared in the
    // same-context check, so it must not be swapped after construction.
    this.httpContext = context;
    this.factory = factory;
  }

  /**
   * Returns a ServletContext object that corresponds to a specified URI on the server. This method allows servlets to
   * gain access to the context for various parts of the server, and as needed obtain RequestDispatcher objects from the
   * context.
   * 
   * @param uripath
   *          - a String specifying the context path of another web application in the container.
   * 
   * @return the ServletContext object that corresponds to the named URL, or null if no alias matches.
   */
  public ServletContext getContext(String uripath) {
    // The path is normalized before matching so that equivalent spellings of a URI resolve to the
    // same alias.
    uripath = Utils.resolve(uripath);
    AliasPropertiesImpl aliasProps = null;
    // No HttpServletRequest is passed, so the match depends only on the path and the factory's
    // registrations.
    aliasProps = Utils.findMatch(uripath, null, factory);
    if (aliasProps == null) {
      return null;
    }
    // The context is looked up by the matched alias's HttpContext, so it may belong to another
    // bundle; the wrapper is returned instead of the raw instance.
    return new ServletContextWrapper((ServletContextImpl) factory.contexts.get(aliasProps.httpCtx));
  }

  /**
   * Returns the major version of the Java Servlet API that this servlet container supports.
   * 
   * @return the configured servlet major version
   */
  public int getMajorVersion() {
    return HttpActivator.servletMajorVersion;
  }

  /**
   * Returns the minor version of the Servlet API that this servlet container supports.
   * 
   * @return the configured servlet minor version
   */
  public int getMinorVersion() {
    return HttpActivator.servletMinorVersion;
  }

  /**
   * Returns the MIME type of the specified file, or null if the MIME type is not known. The wrapped HttpContext is
   * asked first; if it returns null, the default file name map is used.
   * 
   * @param file
   *          - a String specifying the name of a file
   * 
   * @return a String specifying the file's MIME type
   */
  public String getMimeType(String file) {
    String mimeType = httpContext.getMimeType(file);
    // Falls back to the shared file-name map only on null, so an HttpContext returning an empty
    // string still wins.
    return mimeType != null ? mimeType : HttpConstants.map.getContentTypeFor(file);
  }

  /**
   * Returns a URL to the resource that is mapped to a specified path, as resolved by the wrapped HttpContext.
   * 
   * @param path
   *          a String specifying the path to the resource
   * 
   * @return the resource located at the named path, or null if there is no resource at that path
   * 
   * @see #getResourceAsStream
   */
  public URL getResource(String path) {
    return httpContext.getResource(path);
  }

  /**
   * Returns the resource located at the named path as an InputStream object.
   * 
   * The data in the InputStream can be of any type or length. The path must be specified according to the rules given
   * in getResource. This method returns null if no resource exists at the specified path.
   * 
   * @param path
   *          a String specifying the path to the resource
   * 
   * @return the InputStream returned to the servlet, or null if no resource exists at the specified path
   */
  public InputStream getResourceAsStream(String path) {
    try {
      // A null URL from getResource throws NullPointerException here, which the catch turns into
      // the documented null result.
      return httpContext.getResource(path).openStream();
    }
    catch (Throwable th) {
      // Every failure, including a missing resource or an I/O error opening the stream, is
      // reported as null.
      return null;
    }
  }

  /**
   * Returns a RequestDispatcher object that acts as a wrapper for the resource located at the given path. A
   * RequestDispatcher object can be used to forward a request to the resource or to include the resource in a response.
   * The resource can be dynamic or static.
   * 
   * This method returns null if no alias matches the path or if the matched alias belongs to another HttpContext.
   * 
   * @param path
   *          a String specifying the pathname to the resource
   * 
   * @return a RequestDispatcher object that acts as a wrapper for the resource at the specified path
   * 
   * @see RequestDispatcher, ServletRequest#getRequestDispatcher
   */
  public RequestDispatcher getRequestDispatcher(String path) {
    return getRequestDispatcher(path, true);
  }

  /**
   * Internal version of getRequestDispatcher(). The mbs.http.checkSameContext property, if set, overrides
   * <b>checkSameContext</b>.
   * 
   */
  RequestDispatcher getRequestDispatcher(String path, boolean checkSameContext) {

    String checkSameCtxStr = null;

    //  First look for bundle properties
    checkSameCtxStr = PropertyUtils.getProperty(HttpActivator.bc, "mbs.http.checkSameContext", null);
  
    //  then for framework properties
    if (checkSameCtxStr == null) {
      checkSameCtxStr = security.getProperty("mbs.http.checkSameContext");
    }

    if (checkSameCtxStr != null) {
      // Any value other than "true" (ignoring case) turns the check off, so "yes" or "1" disables
      // it.
      checkSameContext = Boolean.valueOf(checkSameCtxStr).booleanValue();
    }

    String queryString = null;
    // The query is split off before resolving and matching; for "/a/b?x=1" the path is "/a/b" and
    // the query is "x=1".
    int queryIndex = path.indexOf('?');
    if (queryIndex > -1) {
      queryString = path.substring(queryIndex + 1);
      path = path.substring(0, queryIndex);
    }

    path = Utils.resolve(path);
    AliasPropertiesImpl aliasProps = null;
    aliasProps = Utils.findMatch(path, null, factory);
    // With the check on, a path that matches an alias registered under a different HttpContext
    // yields null, as if nothing matched.
    if (aliasProps == null || (checkSameContext && !aliasProps.httpCtx.equals(this.httpContext))) {
      return null;
    }
    String pathInfo = null;
    String alias = aliasProps.alias;
    // Extension aliases like "*.jsp" have no path info; for alias "/app" and path "/app/x/y" the
    // path info is "/x/y".
    pathInfo = alias.indexOf("*.") > -1 ? null : path.substring(alias.length());
    RequestDispatcher rd = new RequestDispatcherImpl(aliasProps, path, pathInfo, queryString);
    return rd;
  }

  /** Always returns null by now */
  public RequestDispatcher getNamedDispatcher(String name) {
    return null;
  }

  /** Always returns null */
  public Servlet getServlet(String name) {
    return null;
  }

  /**
   * Always returns null
   */
  public Enumeration getServlets() {
    return null;
  }

  /**
   * Always returns null
   */
  public Enumeration getServletNames() {
    return null;
  }

  /**
   * Writes the specified message to the log, prepended by "[HTTP] [ServletContext] ".
   */
  public void log(String msg) {
    // The prefix marks entries from this context in the shared activator log.
    HttpActivator.log.info("[HTTP] [ServletContext] " + msg);
  }

  /** Writes the <b>msg</b> and then the stack trace of <b>exception</b> to log file */
  public void log(Exception exception, String msg) {
    // The cast picks the (String, Throwable) overload so both variants log the same way.
    log(msg, (Throwable) exception);
  }

  /** Writes the stack trace of <b>throwable</b> and then the msg to log file */
  public void log(String msg, Throwable throwable) {
    HttpActivator.log.error("[HTTP] [ServletContext] " + msg, throwable);
  }

  /** Always returns null since an OSGi HttpContext does not define this */
  public String getRealPath(String path) {
    return null;
  }

  /**
   * Returns a String, containing at least the servlet container name and version number.
   */
  public String getServerInfo() {
    return "Sample Vendor Http Server/9.0";
  }

  /**
   * Returns null
   * 
   * @param name
   *          the parameter to return
   */
  public String getInitParameter(String name) {
    return null;
  }

  /**
   * Returns empty enumeration
   */
  public Enumeration getInitParameterNames() {
    return new Vector(0).elements();
  }

  /**
   * Returns the ServletContext attribute with the specified name or null if no attribute exists with that name. For
   * the temporary directory attribute the directory is created on demand.
   * 
   * @param name -
   *          a String specifying the name of the attribute
   * 
   * @return and Object containing the value of the attribute or null
   */
  public Object getAttribute(String name) {
    /* temporary directory */
    return (name.equals(TEMP_DIR)) ? createTmpDir() : (attributes != null) ? attributes.get(name) : null;
  }

  /**
   * Creates the temporary directory of this context in the bundle data area, if not yet created, and stores it as the
   * temporary directory attribute.
   * 
   * @return the temporary directory, or null if it could not be created
   */
  Object createTmpDir() {
    // The temporary directory is created lazily and cached as an attribute, so later calls return
    // the stored File without touching the disk.
    boolean flag = false;
    Object dir = null;
    if (attributes == null || ((dir = attributes.get(TEMP_DIR)) == null)) {
      // The hash code in the name keeps each context's directory apart under the bundle data area.
      File tempDir = factory.bc.getDataFile("servlettemp" + File.separator + "srvtmp_" + this.hashCode());
      if (HttpActivator.security) {
        try {
          // Under a security manager, creation runs privileged; any exception leaves flag false
          // and the method returns null.
          flag = ((Boolean) PrivilegedRunner.doPrivileged(null, HttpServiceImpl.security_runner, 5, tempDir)).booleanValue();
        }
        catch (Exception e) {
          // Ignore exception
        }
      }
      else {
        // mkdirs returns false for an existing directory, so isDirectory covers a directory left
        // from an earlier run.
        flag = (tempDir.mkdirs() || tempDir.isDirectory());
      }
      if (flag) {
        // Stored only on success, so a failed attempt is retried on the next getAttribute call.
        setAttribute(TEMP_DIR, tempDir);
        dir = tempDir;
      }
    }
    return dir;
  }

  /**
   * Returns an enumeration of Strings containing the names of the attributes available to this context.
   * 
   * @return an enumeration of attribute names
   * 
   */
  public Enumeration getAttributeNames() {
    // AttrNamesEnum is given null when no attribute was ever set.
    return new AttrNamesEnum((attributes == null) ? null : attributes.keys());
  }

  /**
   * Binds an object to a given attribute name in this ServletContext.
   * 
   * If a null value is passed, the effect is the same as calling removeAttribute().
   * 
   * @param name
   *          a String specifying the name of the attribute
   * @param object
   *          an Object representing the attribute to be bound
   */
  public void setAttribute(String name, Object object) {
    if (attributes == null) {
      // The table is created on first write, and setting null on a never-used context still
      // allocates it before removing.
      attributes = new Hashtable(5, 1);
    }
    if (object == null) {
      removeAttribute(name);
      return;
    }
    attributes.put(name, object);
  }

  /**
   * Removes the attribute with the given name from the servlet context. After removal, subsequent calls to
   * getAttribute(java.lang.String) to retrieve the attribute's value will return null.
   * 
   * @param name
   *          a String specifying the name of the attribute to be removed
   */
  public void removeAttribute(String name) {
    if (attributes != null) {
      attributes.remove(name);
    }
  }

  /**
   * Returns the resource paths under the given path, as provided by the wrapped HttpContext. If the HttpContext has a
   * getResourcePaths(String) method it is called reflectively; otherwise null is returned.
   * 
   */
  public Set getResourcePaths(String path) {
    // The platform's own HttpContext type is called directly; other contexts are tried by
    // reflection only for paths starting with "/".
    if (httpContext instanceof com.zalnoren.mbs.services.http.HttpContext) {
      return ((com.zalnoren.mbs.services.http.HttpContext) httpContext).getResourcePaths(path);
    }
    else if (path != null && path.startsWith("/")) {
      try {
        Method getResourcePathsMethod = httpContext.getClass().getMethod("getResourcePaths", new Class[] { String.class });
        if (!getResourcePathsMethod.isAccessible()) {
          // setAccessible lets public methods of non-public context classes be invoked.
          getResourcePathsMethod.setAccessible(true);
        }
        return (Set) getResourcePathsMethod.invoke(httpContext, new Object[] { path });
      }
      catch (Exception e) {
        // A missing method, an access failure or an exception from the method all give null.
        return null;
      }
    }
    return null;
  }

  /**
   * Always returns null.
   */
  public String getServletContextName() {
    return null;
  }
  
  /**
   * Returns the context path. The servlet base context path is "".
   * 
   * @return "" The servlet context path.
   */
  public String getContextPath() {
    return ""; //$NON-NLS-1$
  }

  // Servlet 3.x methods. Servlets, filters and listeners are registered through the HttpService
  // and the whiteboard, so the context counts as initialized: programmatic registration is refused
  // as the specification says for an initialized context.

  public int getEffectiveMajorVersion() {
    return getMajorVersion();
  }

  public int getEffectiveMinorVersion() {
    return getMinorVersion();
  }

  public boolean setInitParameter(String name, String value) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class servletClass) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public Servlet createServlet(Class c) throws javax.servlet.ServletException {
    return (Servlet) newInstance(c);
  }

  public javax.servlet.ServletRegistration getServletRegistration(String servletName) {
    return null;
  }

  public java.util.Map getServletRegistrations() {
    return java.util.Collections.EMPTY_MAP;
  }

  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, javax.servlet.Filter filter) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class filterClass) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public javax.servlet.Filter createFilter(Class c) throws javax.servlet.ServletException {
    return (javax.servlet.Filter) newInstance(c);
  }

  public javax.servlet.FilterRegistration getFilterRegistration(String filterName) {
    return null;
  }

  public java.util.Map getFilterRegistrations() {
    return java.util.Collections.EMPTY_MAP;
  }

  public javax.servlet.SessionCookieConfig getSessionCookieConfig() {
    throw new UnsupportedOperationException("Session cookies are set up by system properties");
  }

  public void setSessionTrackingModes(Set sessionTrackingModes) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  /** Sessions are tracked by cookie and by the jsessionid URL parameter. */
  public Set getDefaultSessionTrackingModes() {
    return java.util.EnumSet.of(javax.servlet.SessionTrackingMode.COOKIE, javax.servlet.SessionTrackingMode.URL);
  }

  public Set getEffectiveSessionTrackingModes() {
    return getDefaultSessionTrackingModes();
  }

  public void addListener(String className) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public void addListener(java.util.EventListener t) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public void addListener(Class listenerClass) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public java.util.EventListener createListener(Class c) throws javax.servlet.ServletException {
    return (java.util.EventListener) newInstance(c);
  }

  /** No deployment descriptor, so no JSP configuration. */
  public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() {
    return null;
  }

  /** The class loader of the HttpContext's bundle. */
  public ClassLoader getClassLoader() {
    return httpContext.getClass().getClassLoader();
  }

  public void declareRoles(String... roleNames) {
    throw new IllegalStateException("ServletContext already initialized");
  }

  public String getVirtualServerName() {
    return HttpActivator.DEF_NAME;
  }

  private static Object newInstance(Class c) throws javax.servlet.ServletException {
    try {
      return c.newInstance();
    } catch (Exception e) {
      throw new javax.servlet.ServletException(e);
    }
  }
}
