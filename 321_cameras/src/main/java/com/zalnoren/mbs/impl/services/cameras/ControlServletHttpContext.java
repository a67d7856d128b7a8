package com.zalnoren.mbs.impl.services.cameras;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class ControlServletHttpContext implements HttpContext {

    // Default context of the http service, which checks the login of the request
    private final HttpContext defCtx;

    public ControlServletHttpContext(HttpContext defCtx) {
        this.defCtx = defCtx;
    }

    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	// Security of the default context
        return defCtx != null && defCtx.handleSecurity(req, res);
    }
    
    public URL getResource(String str) {
    	// No file access. Control server is not accessed as resource.
        return null;
    }
    
    public String getMimeType(String fileName) {
        return null;
    }

}
