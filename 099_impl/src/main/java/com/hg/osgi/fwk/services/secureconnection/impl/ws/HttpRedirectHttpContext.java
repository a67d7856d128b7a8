package com.hg.osgi.fwk.services.secureconnection.impl.ws;

import com.hg.osgi.fwk.utils.http.DummyHttpContext;

/**
 * HTTP context of the HTTP-to-HTTPS redirect filter: it lets every request through to the filter
 * and serves no resources, as {@link DummyHttpContext} does.
 */
public class HttpRedirectHttpContext extends DummyHttpContext {
}
