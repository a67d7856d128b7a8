package com.hg.osgi.fwk.utils.http;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * HTTP context that lets every request through and serves no resources, for registrations (such
 * as servlet filters) that need a context but do their own checks.
 */
public class DummyHttpContext implements HttpContext {

	@Override
	public boolean handleSecurity(final HttpServletRequest request, final HttpServletResponse response) {
		// Always lets the request through; the registered filter or servlet must do any access
		// checks itself.
		return true;
	}

	@Override
	public URL getResource(final String name) {
		// Null means no resource, so nothing is served through this context.
		return null;
	}

	@Override
	public String getMimeType(final String name) {
		return null;
	}
}
