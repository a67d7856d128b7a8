package com.zalnoren.mbs.services.rest.util.context;

import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Static helpers that read headers, query parameters and paging values from either JAX-RS or
 * servlet request objects.
 */
public final class RequestContextUtils {

	private RequestContextUtils() {
	}

	/**
	 * Gets the request headers specified, or all request headers if no names
	 * are given. Only the first value of each header is returned.
	 */
	public static Map<String, String> getHeaders(HttpHeaders headers, String... headersNames) throws IllegalStateException {
		Map<String, String> result = new HashMap<String, String>(10);

		MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
		if (requestHeaders != null && requestHeaders.size() > 0) {
			for (String headerName : requestHeaders.keySet()) {
				// A null or empty name list selects every header. Otherwise only names accepted by
				// BasicUtils.contanis are kept.
				if (headersNames == null || headersNames.length == 0) {
					result.put(headerName, requestHeaders.getFirst(headerName));
				} else {
					if (BasicUtils.contanis(headerName, headersNames)) {
						result.put(headerName, requestHeaders.getFirst(headerName));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the request headers specified, or all request headers if no names
	 * are given. Only the first value of each header is returned.
	 */
	public static Map<String, String> getHeaders(HttpServletRequest request, String... headersNames) throws IllegalStateException {
		Map<String, String> result = new HashMap<String, String>(10);

		Enumeration<String> requestHeaderNames = request.getHeaderNames();
		if (requestHeaderNames != null) {
			while (requestHeaderNames.hasMoreElements()) {
				String headerName = requestHeaderNames.nextElement();

				if (headersNames == null || headersNames.length == 0) {
					result.put(headerName, request.getHeader(headerName));
				} else {
					if (BasicUtils.contanis(headerName, headersNames)) {
						result.put(headerName, request.getHeader(headerName));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the first value of the request header specified.
	 */
	public static String getHeaderValue(HttpHeaders headers, String headerName) throws IllegalStateException {
		MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
		if (requestHeaders != null && requestHeaders.size() > 0) {
			return requestHeaders.getFirst(headerName);
		}
		return null;
	}

	/**
	 * Gets the request header value specified.
	 */
	public static String getHeaderValue(HttpServletRequest request, String headerName) throws IllegalStateException {
		return request.getHeader(headerName);
	}

	/**
	 * Gets the request header values specified.
	 */
	public static List<String> getHeaderValues(HttpHeaders headers, String headerName) throws IllegalStateException {
		MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
		if (requestHeaders != null && requestHeaders.size() > 0) {
			return requestHeaders.get(headerName);
		}
		return null;
	}

	/**
	 * Gets the request header values specified, or <code>null</code> if there
	 * are none.
	 */
	public static List<String> getHeaderValues(HttpServletRequest request, String headerName) throws IllegalStateException {

		Enumeration<String> headerValues = request.getHeaders(headerName);
		// An empty enumeration is reported as null rather than an empty list.
		if (headerValues != null && headerValues.hasMoreElements()) {
			return Collections.list(headerValues);
		}
		return null;
	}

	/**
	 * Gets the query parameters specified, or all query parameters if no names
	 * are given. Only the first value of each parameter is returned.
	 */
	public static Map<String, String> getQueryParameters(UriInfo ui, String... queryParemetersNames) throws IllegalStateException {
		HashMap<String, String> result = new HashMap<String, String>(5);

		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters();
		if (queryParameters != null && queryParameters.size() > 0) {
			for (String queryParmeterName : queryParameters.keySet()) {
				if (queryParemetersNames == null || queryParemetersNames.length == 0) {
					result.put(queryParmeterName, queryParameters.getFirst(queryParmeterName));
				} else {
					if (BasicUtils.contanis(queryParmeterName, queryParemetersNames)) {
						result.put(queryParmeterName, queryParameters.getFirst(queryParmeterName));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the query parameters specified, or all query parameters if no names
	 * are given. Only the first value of each parameter is returned.
	 */
	public static Map<String, String> getQueryParameters(HttpServletRequest request, String... queryParemetersNames)
			throws IllegalStateException {
		HashMap<String, String> result = new HashMap<String, String>(5);

		Map<String, String[]> queryParameters = request.getParameterMap();
		if (queryParameters != null && !queryParameters.isEmpty()) {
			for (Map.Entry<String, String[]> entry : queryParameters.entrySet()) {
				if (queryParemetersNames == null || queryParemetersNames.length == 0) {
					// The servlet parameter map can also contain form body parameters, not only
					// query-string ones. An empty value array maps to null.
					result.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
				} else {
					if (BasicUtils.contanis(entry.getKey(), queryParemetersNames)) {
						result.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : null);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the query parameters decoded, those specified, or all of them if no
	 * names are given.
	 */
	public static Map<String, String> getQueryParametersDecoded(UriInfo ui, String... queryParemetersNames)
			throws IllegalStateException {
		HashMap<String, String> result = new HashMap<String, String>(5);

		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters(true);
		if (queryParameters != null && queryParameters.size() > 0) {
			for (Map.Entry<String, List<String>> entry : queryParameters.entrySet()) {
				if (queryParemetersNames == null || queryParemetersNames.length == 0) {
					result.put(entry.getKey(), entry.getValue().get(0));
				} else {
					if (BasicUtils.contanis(entry.getKey(), queryParemetersNames)) {
						result.put(entry.getKey(), entry.getValue().get(0));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the query parameters decoded as UTF-8, those specified, or all of
	 * them if no names are given.
	 */
	public static Map<String, String> getQueryParametersDecoded(HttpServletRequest request, String... queryParemetersNames)
			throws IllegalStateException {
		HashMap<String, String> result = new HashMap<String, String>(5);

		// These values are already decoded by the container.
		Map<String, String[]> queryParameters = request.getParameterMap();
		if (queryParameters != null && !queryParameters.isEmpty()) {
			for (Map.Entry<String, String[]> entry : queryParameters.entrySet()) {
				if (queryParemetersNames == null || queryParemetersNames.length == 0) {
					result.put(entry.getKey(), entry.getValue()[0]);
				} else {
					if (BasicUtils.contanis(entry.getKey(), queryParemetersNames)) {
						result.put(entry.getKey(), entry.getValue()[0]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the first value of the query parameter specified.
	 */
	public static String getQueryParameterValue(UriInfo ui, String queryParemeterName) throws IllegalStateException {
		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters();
		if (queryParameters != null && queryParameters.size() > 0) {
			return queryParameters.getFirst(queryParemeterName);
		}
		return null;
	}

	/**
	 * Gets the query parameter value specified.
	 */
	public static String getQueryParameterValue(HttpServletRequest request, String queryParemeterName) throws IllegalStateException {
		return request.getParameter(queryParemeterName);
	}

	/**
	 * Gets the first value of the query parameter specified, decoded.
	 */
	public static String getQueryParameterValueDecoded(UriInfo ui, String queryParemeterName) throws IllegalStateException {
		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters(true);
		if (queryParameters != null && queryParameters.size() > 0) {
			return queryParameters.getFirst(queryParemeterName);
		}
		return null;
	}

	/**
	 * Gets the query parameter value specified, decoded as UTF-8.
	 */
	public static String getQueryParameterValueDecoded(HttpServletRequest request, String queryParemeterName) throws IllegalStateException {
		return request.getParameter(queryParemeterName);
	}

	/**
	 * Gets the query parameter values specified. Returns <code>null</code> if
	 * there are none or the only value is blank.
	 */
	public static List<String> getQueryParameterValues(UriInfo ui, String queryParemeterName) throws IllegalStateException {
		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters();
		// Unlike the sibling methods, the map is not checked for null here.
		List<String> queryValues = queryParameters.get(queryParemeterName);
		if (queryValues == null || queryValues.isEmpty()) {
			return null;
		}
		if (queryValues.size() == 1) {
			// A single blank value such as "?expand=" is treated as not given. With several
			// values, blank entries are kept.
			if (queryValues.get(0) != null && "".equals(queryValues.get(0).trim())) {
				return null;
			}
		}
		return queryParameters.get(queryParemeterName);
	}

	/**
	 * Gets the query parameter values specified. Returns <code>null</code> if
	 * there are none or the only value is blank.
	 */
	public static List<String> getQueryParameterValues(HttpServletRequest request, String queryParemeterName) throws IllegalStateException {
		String[] params = request.getParameterValues(queryParemeterName);
		if (params == null || params.length == 0) {
			return null;
		}
		if (params.length == 1) {
			// A single blank value such as "?exclude=" is treated as not given. With several
			// values, blank entries are kept.
			if (params[0] != null && "".equals(params[0].trim())) {
				return null;
			}
		}
		return Arrays.asList(params);
	}

	/**
	 * Gets the query parameter values decoded, those specified.
	 */
	public static List<String> getQueryParameterValuesDecoded(UriInfo ui, String queryParemeterName) throws IllegalStateException {
		MultivaluedMap<String, String> queryParameters = ui.getQueryParameters(true);
		if (queryParameters != null && queryParameters.size() > 0) {
			return queryParameters.get(queryParemeterName);
		}
		return null;
	}

	/**
	 * Gets the query parameter values decoded as UTF-8, those specified.
	 */
	public static List<String> getQueryParameterValuesDecoded(HttpServletRequest request, String queryParemeterName) throws IllegalStateException {
		String[] params = request.getParameterValues(queryParemeterName);
		// An empty array gives an empty list, not null, unlike getQueryParameterValues.
		if (params == null) {
			return null;
		} else {
			return new ArrayList<String>(Arrays.asList(params));
		}
	}

	/**
	 * This method returns the expansion constraints from the
	 * &quot;X-Representation-Expand&quot; headers. All header values are joined
	 * into one complex expression.
	 * 
	 * @return the expansion constraints, or <code>null</code> if the header is
	 *         not present
	 * @throws InvalidSyntaxException
	 *             if the expansion constraints are written in a wrong way
	 */
	public static Map<String, Object> getExpansionConstraints(HttpHeaders headers) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getHeaderValues(headers, "X-Representation-Expand");
		// The header values are merged into one expression before parsing. Whatever the header
		// count, the list then has at most one element.
		expressions = parseMultipleComplexHeaders(expressions);

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		// Constraints with the same key across expressions overwrite each other, and the later one
		// wins.
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the expansion constraints from the request. The
	 * &quot;expand&quot; query parameters are used; if they are absent, the
	 * &quot;X-Representation-Expand&quot; headers are joined into one complex
	 * expression.
	 * 
	 * @param request
	 *            The request to be processed in order to get the expansion
	 *            constraints.
	 * @return the expansion constraints, or <code>null</code> if neither is
	 *         present
	 * @throws InvalidSyntaxException
	 *             if the expansion constraints are written in a wrong way.
	 */
	public static Map<String, Object> getExpansionConstraints(HttpServletRequest request) throws IllegalStateException, InvalidSyntaxException {
		// An "expand" parameter whose only value is blank counts as absent, so the header is used
		// instead.
		List<String> expressions = getQueryParameterValues(request, "expand");
		if (expressions == null) {
			expressions = getHeaderValues(request, "X-Representation-Expand");
			// The merge is applied to header values only. Query values are each parsed separately
			// in the loop below.
			expressions = parseMultipleComplexHeaders(expressions);
		}
		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		// Constraints with the same key across expressions overwrite each other, and the later one
		// wins.
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the expansion constraints from the &quot;expand&quot;
	 * query parameters.
	 * 
	 * @return the expansion constraints, or <code>null</code> if the query
	 *         parameter is not present
	 * @throws InvalidSyntaxException
	 *             if the expansion constraints are written in a wrong way
	 */
	public static Map<String, Object> getExpansionConstraints(UriInfo ui) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getQueryParameterValues(ui, "expand");

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the expansion constraints from the request. The
	 * &quot;expand&quot; query parameters are used; if they are absent, the
	 * &quot;X-Representation-Expand&quot; headers are joined into one complex
	 * expression.
	 * 
	 * @return the expansion constraints, or <code>null</code> if neither is
	 *         present
	 * @throws InvalidSyntaxException
	 *             if the expansion constraints are written in a wrong way
	 */
	public static Map<String, Object> getExpansionConstraints(UriInfo ui, HttpHeaders headers) throws IllegalStateException, InvalidSyntaxException {
		List<String> expressions = getQueryParameterValues(ui, "expand");
		if (expressions == null) {
			expressions = getHeaderValues(headers, "X-Representation-Expand");
			// The merge is applied to header values only. Query values are each parsed separately
			// in the loop below.
			expressions = parseMultipleComplexHeaders(expressions);
		}

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		// Constraints with the same key across expressions overwrite each other, and the later one
		// wins.
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the inclusion constraints from the
	 * &quot;X-Representation-Include&quot; headers. All header values are joined
	 * into one complex expression.
	 * 
	 * @return the inclusion constraints, or <code>null</code> if the header is
	 *         not present
	 * @throws InvalidSyntaxException
	 *             If the inclusion constraints are written in a wrong way.
	 */
	public static Map<String, Object> getInclusionConstraints(HttpHeaders headers) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getHeaderValues(headers, "X-Representation-Include");
		expressions = parseMultipleComplexHeaders(expressions);

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the inclusion constraints from the request. The
	 * &quot;include&quot; query parameters are used; if they are absent, the
	 * &quot;X-Representation-Include&quot; headers are joined into one complex
	 * expression.
	 * 
	 * @param request
	 *            The request to be processed in order to get the inclusion
	 *            constraints.
	 * @return the inclusion constraints, or <code>null</code> if neither is
	 *         present
	 * @throws InvalidSyntaxException
	 *             If the inclusion constraints are written in a wrong way.
	 */
	public static Map<String, Object> getInclusionConstraints(HttpServletRequest request) throws IllegalStateException, InvalidSyntaxException {
		List<String> expressions = getQueryParameterValues(request, "include");
		if (expressions == null) {
			expressions = getHeaderValues(request, "X-Representation-Include");
			expressions = parseMultipleComplexHeaders(expressions);
		}

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the inclusion constraints from the request. The
	 * &quot;include&quot; query parameters are used; if they are absent, the
	 * &quot;X-Representation-Include&quot; headers are joined into one complex
	 * expression.
	 * 
	 * @return the inclusion constraints, or <code>null</code> if neither is
	 *         present
	 * @throws InvalidSyntaxException
	 *             If the inclusion constraints are written in a wrong way.
	 */
	public static Map<String, Object> getInclusionConstraints(UriInfo ui, HttpHeaders headers) throws IllegalStateException, InvalidSyntaxException {
		List<String> expressions = getQueryParameterValues(ui, "include");
		if (expressions == null) {
			expressions = getHeaderValues(headers, "X-Representation-Include");
			expressions = parseMultipleComplexHeaders(expressions);
		}

		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the inclusion constraints from the
	 * &quot;include&quot; query parameters.
	 * 
	 * @return the inclusion constraints, or <code>null</code> if the query
	 *         parameter is not present
	 * @throws InvalidSyntaxException
	 *             If the inclusion constraints are written in a wrong way.
	 */
	public static Map<String, Object> getInclusionConstraints(UriInfo ui) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getQueryParameterValues(ui, "include");
		if (expressions == null) {
			return null;
		}

		Map<String, Object> expansions = new HashMap<String, Object>();
		for (String expression : expressions) {
			expansions.putAll(BasicUtils.parseComplexExpression(expression));
		}
		return expansions;
	}

	/**
	 * This method returns the exclusion constraints from the
	 * &quot;X-Representation-Exclude&quot; headers, each value parsed as a
	 * simple expression.
	 * 
	 * @return the exclusion constraints, or <code>null</code> if the header is
	 *         not present
	 */
	public static Collection<String> getExclusionConstraints(HttpHeaders headers) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getHeaderValues(headers, "X-Representation-Exclude");
		if (expressions == null) {
			return null;
		}

		Collection<String> exclusions = new ArrayList<String>();
		for (String expression : expressions) {
			exclusions.addAll(BasicUtils.parseSimpleExpression(expression));
		}
		return exclusions;
	}

	/**
	 * This method returns the exclusion constraints from the
	 * &quot;exclude&quot; query parameters, each value parsed as a simple
	 * expression.
	 * 
	 * @return the exclusion constraints, or <code>null</code> if the query
	 *         parameter is not present
	 */
	public static Collection<String> getExclusionConstraints(UriInfo ui) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getQueryParameterValues(ui, "exclude");
		if (expressions == null) {
			return null;
		}

		Collection<String> exclusions = new ArrayList<String>();
		for (String expression : expressions) {
			exclusions.addAll(BasicUtils.parseSimpleExpression(expression));
		}
		return exclusions;
	}

	/**
	 * This method returns the exclusion constraints. The &quot;exclude&quot;
	 * query parameters are used; if they are absent, the
	 * &quot;X-Representation-Exclude&quot; headers. Each value is parsed as a
	 * simple expression.
	 * 
	 * @return the exclusion constraints in the simple form, or
	 *         <code>null</code> if neither is present
	 */
	public static Collection<String> getExclusionConstraints(UriInfo ui, HttpHeaders headers) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getQueryParameterValues(ui, "exclude");
		if (expressions == null) {
			// Exclusion headers are not merged like the expansion and inclusion headers. Each
			// value is parsed on its own and the results are appended. Duplicates are kept.
			expressions = getHeaderValues(headers, "X-Representation-Exclude");
		}
		if (expressions == null) {
			return null;
		}

		Collection<String> exclusions = new ArrayList<String>();
		for (String expression : expressions) {
			exclusions.addAll(BasicUtils.parseSimpleExpression(expression));
		}
		return exclusions;
	}

	/**
	 * This method returns the exclusion constraints from a specified request.
	 * The &quot;exclude&quot; query parameters are used; if they are absent,
	 * the &quot;X-Representation-Exclude&quot; headers. Each value is parsed as
	 * a simple expression.
	 * 
	 * @param request
	 *            The request to be processed in order to get the exclusion
	 *            constraints.
	 * @return A list of exclusion constraints in the simple form, or
	 *         <code>null</code> if neither is present.
	 * @throws InvalidSyntaxException
	 *             If the exclusion constraints are written in a wrong way.
	 */
	public static Collection<String> getExclusionConstraints(HttpServletRequest request) throws InvalidSyntaxException, IllegalStateException {
		List<String> expressions = getQueryParameterValues(request, "exclude");
		if (expressions == null) {
			// Exclusion headers are not merged like the expansion and inclusion headers. Each
			// value is parsed on its own and the results are appended. Duplicates are kept.
			expressions = getHeaderValues(request, "X-Representation-Exclude");
		}
		if (expressions == null) {
			return null;
		}

		Collection<String> exclusions = new ArrayList<String>();
		for (String expression : expressions) {
			exclusions.addAll(BasicUtils.parseSimpleExpression(expression));
		}
		return exclusions;
	}

	/**
	 * Group 1 is the start index and is required. Group 2 is the inclusive end and may be absent,
	 * as in "entries=5-". Used with matches(), so the whole header value must fit. "entries=5"
	 * without the dash is rejected.
	 */
	public static final Pattern RANGE_HEADER_PATTERN = Pattern.compile("entries=(\\d+)-(\\d+)?");

	/**
	 * Get the offset from the provided {@link UriInfo} or {@link HttpHeaders}
	 * objects. The method first tries to find the value in the query parameter
	 * called "offset" and if such is not present tries to find it in the HTTP
	 * Range header.
	 * <p>
	 * The lower limit is 0, meaning negative values are not accepted.
	 * <p>
	 * 
	 * @return the offset, or 0 if none is specified
	 * @throws IllegalArgumentException
	 *             If the Range header does not match the expected format, or
	 *             the offset value cannot be parsed into a non negative integer
	 */
	public static int getOffset(UriInfo ui, HttpHeaders headers) throws IllegalStateException, IllegalArgumentException {
		String offsetStr = getQueryParameterValue(ui, "offset");
		if (offsetStr == null) {
			String tempRange = getHeaderValue(headers, "Range");
			if (tempRange != null) {
				Matcher matcher = RANGE_HEADER_PATTERN.matcher(tempRange);
				if (!matcher.matches()) {
					throw new IllegalArgumentException("Range format: " + tempRange + " does not math pattern: " + RANGE_HEADER_PATTERN.toString());
				}
				// Only the start of the range is used here. The end is read by getLimit. A header
				// like "entries=99999999999-1" passes the pattern but fails in parseInt at line
				// 655.
				offsetStr = matcher.group(1);
			}
		}
		if (offsetStr != null) {
			int offset = -1;
			try {
				offset = Integer.parseInt(offsetStr);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Could not parse offset: " + offsetStr, e);
			}
			// The pattern allows digits only, so a negative value can arrive only through the
			// "offset" query parameter.
			if (offset < 0) {
				throw new IllegalArgumentException("Offset: " + offset + " has to be non negative number.");
			}
			return offset;
		}
		return 0;
	}

	/**
	 * Get the offset from the provided {@link HttpServletRequest} object. The
	 * method first tries to find the value in the query parameter called
	 * "offset" and if such is not present tries to find it in the HTTP Range
	 * header.
	 * <p>
	 * The lower limit is 0, meaning negative values are not accepted.
	 * <p>
	 * 
	 * @param request
	 *            The request to be processed in order to retrieve the offset
	 *            parameter.
	 * @return the offset, or 0 if none is specified
	 * @throws IllegalArgumentException
	 *             If the Range header does not match the expected format, or
	 *             the offset value cannot be parsed into a non negative integer.
	 */
	public static int getOffset(HttpServletRequest request) throws IllegalStateException, IllegalArgumentException {
		String offsetStr = getQueryParameterValue(request, "offset");
		if (offsetStr == null) {
			String tempRange = getHeaderValue(request, "Range");
			if (tempRange != null) {
				Matcher matcher = RANGE_HEADER_PATTERN.matcher(tempRange);
				if (!matcher.matches()) {
					throw new IllegalArgumentException("Range format: " + tempRange + " does not math pattern: " + RANGE_HEADER_PATTERN.toString());
				}
				// Only the start of the range is used here. The end is read by getLimit. Digits
				// that overflow an int pass the pattern but fail in parseInt at line 699.
				offsetStr = matcher.group(1);
			}
		}
		if (offsetStr != null) {
			int offset = -1;
			try {
				offset = Integer.parseInt(offsetStr);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Could not parse offset: " + offsetStr, e);
			}
			// The pattern allows digits only, so a negative value can arrive only through the
			// "offset" query parameter.
			if (offset < 0) {
				throw new IllegalArgumentException("Offset: " + offset + " has to be non negative number.");
			}
			return offset;
		}
		return 0;
	}

	/**
	 * Default limit that is returned if there is no limit provided.
	 */
	private static final int DEFAULT_LIMIT = 20;

	/**
	 * Get the limit from the provided {@link UriInfo} or {@link HttpHeaders}
	 * objects. It obtains the value from one of the following:<br>
	 * - query parameter named "limit"<br>
	 * - HTTP Range header<br>
	 * If no way to obtain the limit is available it returns the default limit.<br>
	 * <p>
	 * The lower limit is 1, meaning zero and negative values are not
	 * accepted.
	 * <p>
	 * 
	 * @throws IllegalArgumentException
	 *             If the Range header does not match the expected format, or
	 *             the limit cannot be parsed into a positive integer
	 */
	public static int getLimit(UriInfo ui, HttpHeaders headers) throws IllegalStateException, IllegalArgumentException {
		String limitStr = getQueryParameterValue(ui, "limit");
		// The query parameter takes precedence. When it is present, the Range header is not
		// consulted at all, even if the parameter is invalid.
		if (limitStr != null) {
			int limit = -1;
			try {
				limit = Integer.parseInt(limitStr);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Could not parse limit: " + limitStr, e);
			}
			if (limit < 1) {
				throw new IllegalArgumentException("Limit: " + limit + " has to be positive number.");
			}
			return limit;
		} else {
			String tempRange = getHeaderValue(headers, "Range");
			if (tempRange != null) {
				Matcher matcher = RANGE_HEADER_PATTERN.matcher(tempRange);
				if (!matcher.matches()) {
					throw new IllegalArgumentException("Range format: " + tempRange + " does not math pattern: " + RANGE_HEADER_PATTERN.toString());
				}
				String firstNumber = matcher.group(1);
				String secondNumber = matcher.group(2);
				// A header like "entries=5-" has no end, so the default page size applies.
				if (secondNumber == null) {
					// open-ended range
					return DEFAULT_LIMIT;
				}
				int limit = -1;
				try {
					// Range bounds are inclusive, so the count is end - start + 1. For example,
					// "entries=10-29" gives 29 - 10 = 19, and 20 is returned at line 766. Equal
					// bounds give 1. An end below the start is rejected at line 763.
					limit = Integer.parseInt(secondNumber) - Integer.parseInt(firstNumber);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Error parsing range header", e);
				}
				if (limit < 0) {
					throw new IllegalArgumentException("Limit: " + limit + " has to be positive number.");
				}
				return limit + 1;
			}
		}
		return DEFAULT_LIMIT;
	}

	/**
	 * Get the limit from the provided {@link HttpServletRequest} object. The
	 * method first tries to find the value in the query parameter called
	 * "limit" and if such is not present tries to find it in the HTTP Range
	 * header. If neither is present it returns the default limit.
	 * <p>
	 * The lower limit is 1, meaning zero and negative values are not
	 * accepted.
	 * <p>
	 * 
	 * @param request
	 *            The request to be processed in order to retrieve the limit
	 *            parameter.
	 * @throws IllegalArgumentException
	 *             If the Range header does not match the expected format, or
	 *             the limit cannot be parsed into a positive integer.
	 */
	public static int getLimit(HttpServletRequest request) throws IllegalStateException, IllegalArgumentException {
		String limitStr = getQueryParameterValue(request, "limit");
		// The query parameter takes precedence. When it is present, the Range header is not
		// consulted at all, even if the parameter is invalid.
		if (limitStr != null) {
			int limit = -1;
			try {
				limit = Integer.parseInt(limitStr);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Could not parse limit: " + limitStr, e);
			}
			if (limit < 1) {
				throw new IllegalArgumentException("Limit: " + limit + " has to be positive number.");
			}
			return limit;
		} else {
			String tempRange = getHeaderValue(request, "Range");
			if (tempRange != null) {
				Matcher matcher = RANGE_HEADER_PATTERN.matcher(tempRange);
				if (!matcher.matches()) {
					throw new IllegalArgumentException("Range format: " + tempRange + " does not math pattern: " + RANGE_HEADER_PATTERN.toString());
				}
				String firstNumber = matcher.group(1);
				String secondNumber = matcher.group(2);
				// A header like "entries=5-" has no end, so the default page size applies.
				if (secondNumber == null) {
					// open-ended range
					return DEFAULT_LIMIT;
				}
				int limit = -1;
				try {
					// Range bounds are inclusive, so the count is end - start + 1. For example,
					// "entries=0-9" gives 9 and 10 is returned. Equal bounds give 1. An end below
					// the start is rejected at line 821.
					limit = Integer.parseInt(secondNumber) - Integer.parseInt(firstNumber);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Error parsing range header", e);
				}
				if (limit < 0) {
					throw new IllegalArgumentException("Limit: " + limit + " has to be positive number.");
				}
				return limit + 1;
			}
		}
		return DEFAULT_LIMIT;
	}

	/**
	 * This method returns the count of the arguments which are set for an
	 * operation execution, from the "arguments" query parameter or, if absent,
	 * the "X-Operation-Arguments" header.
	 * <p>
	 * 
	 * @param request
	 *            the request specified.
	 * @return the arguments count, or 0 if none is specified
	 * @throws NumberFormatException
	 *             if an invalid number as header/query parameter is given for
	 *             operation arguments count
	 */
	public static int getOperationArguments(HttpServletRequest request) throws IllegalStateException, NumberFormatException {
		String arguments = getQueryParameterValue(request, "arguments");
		if (arguments == null) {
			arguments = getHeaderValue(request, "X-Operation-Arguments");
		}
		// A non-numeric value throws NumberFormatException and is not wrapped. Negative counts are
		// not rejected.
		return arguments == null ? 0 : Integer.parseInt(arguments);
	}

	/**
	 * This method returns the count of the arguments which are set for an
	 * operation execution, from the "arguments" query parameter or, if absent,
	 * the "X-Operation-Arguments" header.
	 * 
	 * @return the arguments count, or 0 if none is specified
	 * @throws NumberFormatException
	 *             if an invalid number as header/query parameter is given for
	 *             operation arguments count
	 */
	public static int getOperationArguments(UriInfo ui, HttpHeaders headers) throws IllegalStateException, NumberFormatException {
		String arguments = getQueryParameterValue(ui, "arguments");
		if (arguments == null) {
			arguments = getHeaderValue(headers, "X-Operation-Arguments");
		}
		// A non-numeric value throws NumberFormatException and is not wrapped. Negative counts are
		// not rejected.
		return arguments == null ? 0 : Integer.parseInt(arguments);
	}

	/**
	 * Joins all header values into a single constraints expression.
	 */
	private static List<String> parseMultipleComplexHeaders(List<String> headerValues) {
		// Returning null rather than an empty list keeps the callers' "absent" checks working.
		if (headerValues == null) {
			return null;
		}

		List<String> fixedHeaderValues = new ArrayList<String>();
		// However many values come in, the result holds exactly one joined string.
		fixedHeaderValues.add(BasicUtils.constructSimpleConstraintsString(headerValues));

		return fixedHeaderValues;
	}

	/**
	 * Utility method for adding the response range headers to an already
	 * obtained {@link Response.ResponseBuilder}.
	 * 
	 * @param response
	 *            Already obtained {@link Response.ResponseBuilder}, where
	 *            <em>null</em> is not allowed.
	 * @param entries
	 *            which are to be contained in the response, where <em>null</em>
	 *            leads to non change in the builder.
	 * @param offset
	 *            specified in the request, the response is for
	 * @return the same {@link Response.ResponseBuilder} object with added
	 *         headers. Please note that the method does not create a new
	 *         object.
	 */
	public static Response.ResponseBuilder addResponseRangeHeaders(Response.ResponseBuilder response, Collection<?> entries, int offset) {
		// Null entries leave the builder unchanged, so no range headers are sent.
		if (entries == null) {
			return response;
		}
		response.header("Accept-Ranges", "entries");
		response.header("Content-Range", "entries " + offset + '-' + (entries.size() + offset - 1) + "/*");
		return response;
	}
}
