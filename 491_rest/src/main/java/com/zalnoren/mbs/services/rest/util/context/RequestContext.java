/*
 * Wraps one servlet request so callers can read its headers, query parameters and representation
 * constraints without passing the request itself around. Each accessor forwards to
 * RequestContextUtils with the stored request, and getRepresentationConstraints builds a
 * RepresentationConstraints from it.
 */
package com.zalnoren.mbs.services.rest.util.context;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.InvalidSyntaxException;

public class RequestContext {

	/**
	 * Fixed at construction and read by every accessor.
	 */
	private final HttpServletRequest request;
	
	public RequestContext(HttpServletRequest request) {
	    this.request = request;
	}
	
	/**
	 * Returns values for just the named headers, as RequestContextUtils collects them.
	 */
	public Map<String, String> getHeaders(String... headersNames) throws IllegalStateException {
		return RequestContextUtils.getHeaders(request, headersNames);
	}
	
	public String getHeaderValue(String headerName) {
		return RequestContextUtils.getHeaderValue(request, headerName);
	}
	
	public List<String> getHeaderValues(String headerName) {
		return RequestContextUtils.getHeaderValues(request, headerName);
	}
	
	
	public Map<String, String> getQueryParameters(String... queryParemetersNames) {
		return RequestContextUtils.getQueryParameters(request, queryParemetersNames);
	}
	
	public String getQueryParameterValue(String queryParemeterName) {
		return RequestContextUtils.getQueryParameterValue(request, queryParemeterName);
	}
	
	public List<String> getQueryParameterValues(String queryParemeterName) {
		return RequestContextUtils.getQueryParameterValues(request, queryParemeterName);
	}
	

	public Map<String, Object> getExpansionConstraints() throws InvalidSyntaxException {
		return RequestContextUtils.getExpansionConstraints(request);
	}
	
	public Collection<String> getExclusionConstraints() throws InvalidSyntaxException {
		return RequestContextUtils.getExclusionConstraints(request);
	}
	
	public Map<String, Object> getInclusionConstraints() throws InvalidSyntaxException {
		return RequestContextUtils.getInclusionConstraints(request);
	}
	
	/**
	 * Each call builds a node from the shared pool, or returns EMPTY; callers can hand the node
	 * back with release when they are done.
	 */
	public RepresentationConstraints getRepresentationConstraints() throws InvalidSyntaxException {
		return RepresentationConstraints.get(request);
	}
}
