package com.hg.osgi.fwk.jaxrsconnector.header.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.MultivaluedMap;

public class RestRequestResponseUtils {

	private static final String ID = "id";

	private RestRequestResponseUtils() {
	}

	public static Type getGenericReturnType(ResourceInfo resourceInfo) {
		return resourceInfo.getResourceMethod().getGenericReturnType();
	}

	public static Class<?> getReturnType(ResourceInfo resourceInfo) {
		Class<?> returnType = null;
		Type genericReturnType = getGenericReturnType(resourceInfo);
		if (genericReturnType instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) genericReturnType;
			// Only the first type argument is taken, e.g. List<Foo> gives Foo and Map<K,V> gives
			// K. The cast throws ClassCastException when that argument is itself parameterized or
			// a wildcard, e.g. List<List<Foo>>.
			returnType = (Class<?>) parameterizedType.getActualTypeArguments()[0];
		} else {
			returnType = resourceInfo.getResourceMethod().getReturnType();
		}
		return returnType;
	}

	public static Long getId(ContainerRequestContext requestContext) {
		// Getting the ID parameter
		MultivaluedMap<String, String> pathParameters = requestContext.getUriInfo().getPathParameters();

		// Iterating through all the path parameters of the request
		for (Map.Entry<String, List<String>> entry : pathParameters.entrySet()) {
			String key = entry.getKey();
			List<String> values = entry.getValue();

			if (ID.equals(key)) {
				// Only the first value of the "id" parameter is used. A non-numeric value returns
				// null.
				try {
					return Long.valueOf(values.get(0));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}

		// Null means the request path has no numeric parameter named "id".
		return null;
	}
	
	private static boolean isCollectionType(Type rawType) {
		// The cast assumes a Class; getRawType of a ParameterizedType returns a Class in practice.
		return rawType != null && Collection.class.isAssignableFrom((Class<?>) rawType);
	}
	
	public static boolean isReturnTypeACollection(ResourceInfo resourceInfo) {

		boolean isReturnTypeACollection = false;
		// check if the return type of the REST call is a collection
		Type genericReturnType = getGenericReturnType(resourceInfo);
		// A raw, non-generic return type such as plain List is never reported as a collection
		// here.
		if (genericReturnType instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) genericReturnType;
			Type rawType = parameterizedType.getRawType();
			isReturnTypeACollection = isCollectionType(rawType);
		}

		return isReturnTypeACollection;
	}
	
	public static String getHeaderValueFromRequest(ContainerRequestContext requestContext, String headerName) {
		// Check for null or invalid request
		if(requestContext == null
				|| requestContext.getHeaders() == null
				|| headerName == null) {
			return null;
		}
		
		List<String> headerValues = requestContext.getHeaders().get(headerName);

		// A header sent more than once yields null, the same as a missing header.
		if (headerValues != null && headerValues.size() == 1) {
			return headerValues.get(0);
		}
		
		return null;
	}
}
