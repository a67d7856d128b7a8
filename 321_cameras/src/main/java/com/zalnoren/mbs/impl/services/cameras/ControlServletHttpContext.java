package com.zalnoren.mbs.impl.services.cameras;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class ControlServletHttpContext implements HttpContext {

    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
    	// No Security
        return true;
    }
    
    /**
     * Returning null means no resources are served through this context; only the servlet answers
     * requests.
     */
    public URL getResource(String str) {
    	// No file access. Control server is not accessed as resource.
        return null;
    }
    
    public String getMimeType(String fileName) {
        return null;
    }

}
