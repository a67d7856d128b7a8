/*
 * Holds one registered Filter with its URI pattern, ranking, init parameters, servlet context and
 * owning bundle, and acts as that filter's FilterConfig. The constructor calls filter.init with
 * this object, so an init failure aborts the registration. Per request, doFilter runs the filter
 * only when the URI matches and access is allowed; otherwise it passes the request on. The static
 * initializer loads RegexPatternImpl reflectively once; if it can't be loaded, SimplePatternImpl
 * is used.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

class FilterConfigImpl implements FilterConfig {
	
  String id;
  int ranking;
  Filter filter;
  Hashtable local_initParams;
  ServletContextImpl scontext;
  PatternAbstract pattern;
  Bundle owner;
  
  /**
   * Stays null when the regex class or its String constructor could not be loaded.
   */
  static Constructor patternConst;
  
  static {
  	try {
  		Class pClass = Class.forName("com.zalnoren.mbs.impl.services.http.RegexPatternImpl");
  		patternConst = pClass.getConstructor(new Class[] { String.class });
  	} catch (Throwable t) {
  		if(HttpActivator.log.getLogLevel() >= 2) {
  			HttpActivator.log.warning("[HTTP] Can't load regex patterns! Simple alias matching will be used", t);
  		}
  	}
  }
  
  FilterConfigImpl(Filter filter, String spattern, Hashtable local_initParams, 
  				int ranking, ServletContextImpl scontext, long fid, Bundle owner) 
  					throws ServletException {
    this.filter = filter;
    this.pattern = getPattern(spattern);
    this.local_initParams = local_initParams;
    this.ranking = ranking;
    this.scontext = scontext;
    // Example: fid 7 gives the filter name "servlet_filter_7".
    this.id = "servlet_filter_" + fid;
    this.owner = owner;	
    // init runs last so the filter sees a fully set config.
    filter.init(this);
  }
	
  public String getFilterName() {
    return id;
  }
	
  public String getInitParameter(String name) {
    return (String)local_initParams.get(name);
  }
	
  public Enumeration getInitParameterNames() {
    return local_initParams.keys();
  }
	
  public ServletContext getServletContext() {
    return scontext;
  }
	
  void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChainImpl chain)
  				throws ServletException, IOException {
    String uri = req.getRequestURI();
    // A null URI is matched as the root path.
    if(uri == null) {
      uri = "/";
    }
		
    // A null pattern, which getPattern returns when the regex pattern can't be built, makes the
    // filter apply to every URI.
    if(pattern != null && !pattern.match(uri)) {
      chain.doFilter(req, res);
    } else {
      if(ThreadProcess.checkAnonAccess() || scontext.httpContext.handleSecurity(req, res)) {
        filter.doFilter(req, res, chain);
      } else {
        // On denial, the chain stops here with 401, so later filters and the servlet do not run.
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }
    }
  }

  static PatternAbstract getPattern(String pattern) {
  	if(patternConst != null) {
  		try {
  			return (PatternAbstract) patternConst.newInstance(new Object[] {pattern});
  		} catch (Throwable e) {
  			if(HttpActivator.log.getLogLevel() >= 2) {
  				HttpActivator.log.warning("[HTTP] Can't load regex patterns! Simple alias matching will be used", e);
  			}
    		return null;
  		}
  	} else {
  		// Used only when the regex class is unavailable.
  		return new SimplePatternImpl(pattern);
  	}
  }
  
}
