/*
 * Gives a servlet its init parameters and context, reading the parameters from the
 * ServletProperties dictionary on every call. A missing dictionary gives null for a parameter and
 * an empty enumeration for the names. The servlet name is the class name of the servlet.
 */
package com.zalnoren.mbs.impl.services.http;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ServletConfigImpl implements ServletConfig {
    
  private ServletProperties servletProps;
  
  ServletContext servletContext;
  
  public ServletConfigImpl(ServletProperties servletProps, ServletContext context){
    this.servletProps = servletProps;
    servletContext = context;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public String getInitParameter(String s) {
    Dictionary d = servletProps.getInitParams();
    if (d != null)
      return (String) d.get(s);
    else
      return null;
  }
  
  public Enumeration getInitParameterNames() {
    Dictionary d = servletProps.getInitParams();
    if (d != null)
      return d.keys();
    else
      return (new Vector(0)).elements();
  }
  
  public String getServletName() {
    return servletProps.getServlet().getClass().getName();
  }
  
}
