/*
 * OSGi service factory that gives each requesting bundle its own FiltersManagerImpl tagged with
 * that bundle. When a bundle ungets the service, every filter that bundle registered is
 * unregistered. The constructor resets the shared static filter table, and dispatch forwards
 * requests to the static filter pipeline.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

class FiltersFactory implements ServiceFactory {
	
  FiltersFactory() {
  	FiltersManagerImpl.init();
  }
	
  public Object getService(Bundle bundle, ServiceRegistration reg) {
    return new FiltersManagerImpl(bundle);
  }

  public void ungetService(Bundle bundle, ServiceRegistration reg, Object o) {
    FiltersManagerImpl.close(bundle);
  }
	
  public void dispatch(HttpServletRequestImpl httpReq, HttpServletResponseImpl httpResp) 
  			throws IOException, ServletException {
    FiltersManagerImpl.dispatch(httpReq, httpResp);
  }
  
}
