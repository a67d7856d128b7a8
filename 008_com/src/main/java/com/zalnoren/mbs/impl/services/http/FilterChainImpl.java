/*
 * Walks one request through a snapshot of filter configs. Each doFilter call moves the mutable
 * index to the next filter; past the last one, it hands the request to the default response
 * handling. With HttpActivator.security on, each step runs through PrivilegedRunner, which calls
 * back dispatchPrivileged. Because the index is shared state, an instance serves only one request.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FilterChainImpl implements FilterChain, PrivilegedDispatcher {
  FilterConfigImpl[] filers;
  int filters_len = 0;
  /**
   * Starts at -1 so the first increment selects filters[0]; only the first filters_len slots are
   * used.
   */
  int index = -1;
  HttpServletRequestImpl http_req;
  HttpServletResponseImpl http_resp;
  
  FilterChainImpl(FilterConfigImpl[] filers, int filters_len, 
				HttpServletRequestImpl http_req, HttpServletResponseImpl http_resp) {
  	this.filers = filers;
  	this.filters_len = filters_len;
  	this.http_req = http_req;
  	this.http_resp = http_resp;
  }
  
  public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {		
		if(HttpActivator.security) {
			try {
				PrivilegedRunner.doPrivileged(null, this, 0, request, response, null, null);
			} catch (Exception exc) {
				if (exc instanceof ServletException) {
					throw (ServletException) exc;
				}
				if (exc instanceof IOException) {
					throw (IOException) exc;
				}
			}
		} else {
			doFilter0(request, response);
		}
  }
  
	private void doFilter0(ServletRequest request,	ServletResponse response) throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse) response;
  	HttpServletRequest req = (HttpServletRequest) request;
		
  	// Example with two filters: calls one and two run filters[0] and filters[1], and call three
  	// reaches the servlet. index then equals filters_len, which FiltersManagerImpl.dispatch checks
  	// afterward.
  	if(++index < filters_len) {
  		filers[index].doFilter(req, resp, this);
  	} else {
  		// continue with the servlet
  		http_resp.response.defaultResponse(http_req, req, resp);
  	}
	}

public Object dispatchPrivileged(int type, Object request, Object response,
		Object third, Object fourth) throws Exception {
	doFilter0((ServletRequest)request, (ServletResponse)response);
	return null;
}
  
}
