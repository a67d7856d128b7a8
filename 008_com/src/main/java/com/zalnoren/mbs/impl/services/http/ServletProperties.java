package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * ServletProperties is a subclass of AliasPropertiesImpl, which extends the class to provide some servlet-specific
 * functionality.
 */
class ServletProperties extends AliasPropertiesImpl {
  /** servlet initialization parameters */
  Dictionary initparams;

  /** the wrapped servlet object */
  Servlet servlet = null;
  
  /**
   * ServletProperties is a subclass of AliasPropertiesImpl, which extends the class to provide some servlet-specific
   * functionality.
   * 
   * @param alias
   *          the alias
   * @param servlet
   *          the servlet to be registered
   * @param initparams
   *          the servlet initialization parameters
   * @param httpCtx
   *          the HttpContext to be used
   * @param bId
   *          the ID of the bundle corresponding to the HttpContext
   */
  public ServletProperties(String alias, Servlet servlet, Dictionary initparams, HttpContext httpCtx, long bId) {
    // A servlet alias has no resource name, so null is passed for it.
    super(alias, null, httpCtx, bId);
    this.servlet = servlet;
    this.initparams = initparams;
  }

  /**
   * Returns the wrapped servlet object.
   * 
   * @return the wrapped servlet object
   */
  public Servlet getServlet() {
    return servlet;
  }

  /**
   * Returns the servlet initialization parameters wrapped by the ServletProperties object.
   * 
   * @return the servlet initialization parameters
   */
  public Dictionary getInitParams() {
    return initparams;
  }

  /**
   * Calls the service method of the wrapped Servlet. For a SingleThreadModel servlet a new instance is created and
   * initialized for each request.
   */
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    String oldCtx = null;
    
    try {
      // The resource-manager context switch applies only when that manager is present; the
      // previous context is restored in finally.
      if (HttpActivator.resman != null)
        oldCtx = HttpActivator.resman.switchToObjectContext(this.servlet);
      
      if (this.servlet instanceof SingleThreadModel) {
        try {
          // SingleThreadModel servlets get a fresh instance for each request, created through the
          // public no-argument constructor and reusing the registered instance's ServletConfig.
          Servlet newServlet = (Servlet) this.servlet.getClass().newInstance();
          

          ServletConfig sc = this.servlet.getServletConfig();
          newServlet.init(sc);
          // The per-request instance is never destroyed once the request is served.
          newServlet.service(req, res);
        }
        catch (IllegalAccessException iae) {
          throw new ServletException(iae);
        }
        catch (InstantiationException ie) {
          throw new ServletException(ie);
        }
      }
      else {
        this.servlet.service(req, res);
      }
    } finally {
      if (oldCtx != null)
        HttpActivator.resman.switchToContext(oldCtx);
     
    }
  }

  /**
   * clone method
   */
  @Override
  public Object clone() {
    // The clone shares the servlet and init-parameter objects with the original.
    return new ServletProperties(alias, servlet, initparams, httpCtx, bId);
  }
}
