/*
 * Serves read-only metadata for functional items and beans as JAX-RS responses: item properties,
 * operations, eventable operations and creation factories, plus bean and bean creation metadata.
 * Each public endpoint reads representation constraints from the injected servlet request and
 * looks data up through ItemsAccessor via ItemsRemoteUtils. It then builds a resource with
 * ItemMetadataResourceFactory, copies the constraints into the response headers and releases them
 * in a finally block. Collection endpoints page a list of string keys through
 * CollectionPageService, then resolve only the keys on the requested page into metadata. The
 * request must be injected before any endpoint runs, since every method reads it.
 */
package com.zalnoren.mbs.impl.services.fim.rest;

import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.ItemsMetadataService;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanCreationMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemCreationMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemMetadataResourceFactory;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsRemoteUtils;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.pagination.PaginationUtils;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Implementation of the RESTful Metadata Service API.
 */
public class ItemsMetadataRemoteService implements ItemsMetadataService {

	/**
	 * The current servlet request, set through injectRequestContext. Every endpoint and helper
	 * reads it for parameters, session and paths, so it must be set before the first call.
	 */
	private HttpServletRequest request;
	/**
	 * Source of all item, bean and creation metadata. It is passed to every lookup and resource
	 * factory call, always with a null second argument.
	 */
	private final ItemsAccessor itemsAccessor;
	/**
	 * Holds the stored page accessors that let later page requests reuse a key list built by an
	 * earlier request.
	 */
	private final CollectionPageService pageService;
	
	/**
	 * A {@code String} sequence, used to construct the creation metadata ID in order: objectClass + OBJECT_CLASS_FACTORY_ID_SEPARATOR + factoryID.
	 */
	private static final String OBJECT_CLASS_FACTORY_ID_SEPARATOR = ":";
	
	public ItemsMetadataRemoteService(ItemsAccessor itemsAccessor, CollectionPageService pageService) {
		this.itemsAccessor = itemsAccessor;
		this.pageService = pageService;
	}
	
	/**
	 * Package-private hook that binds the request. It replaces any earlier request rather than
	 * keeping several.
	 */
	void injectRequestContext(HttpServletRequest arg) {
		request = arg;
	}
	
	/**
	 * Returns one page of item metadata for the object classes named in the request's objectClass
	 * parameter, with range headers describing the page.
	 */
	public Response getItemsMetadata() throws WebApplicationException {
		// Constraints are taken before the try so the finally block can release them on every
		// exit, including errors raised during lookup.
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			int offset = RequestContextUtils.getOffset(request);
			int limit =  RequestContextUtils.getLimit(request);
			Collection<String> objectClass = ItemsRemoteUtils.getObjectClassParameter(request, true);
			ItemMetadataCollectionResource resource = getItemMetadataCollectionResourcePage(
					objectClass, offset, limit, constraints, getBeansOptimizationCache());
			Response.ResponseBuilder response = Response.ok(resource);
			// Range headers are derived from the entries actually placed in the resource and the
			// requested offset, not from the limit.
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
			return constraints.toHttpHeaders(response).build();
		}catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
					50040, "Pagination parameters have to be integers.",
					null, null, -1, e);
			// Java needs a return on this path; the error helper above is what produces the
			// client's response.
			return null;
		}finally {
			constraints.release();
		}
	}

	/**
	 * Single-object endpoints resolve the item metadata first, then hand one part of it to the
	 * matching factory method. The optimize parameter is read again at each call.
	 */
	public Response getItemMetadata(String objectClass) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemMetadataResource(
					itemsAccessor, null, objectClass, itemMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemPropertiesMetadata(String objectClass) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemPropertyMetadataCollectionResource(
					itemsAccessor, null, objectClass, itemMetadata.getProperties(), constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemPropertyMetadata(String objectClass, String propertyName) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			// The property name is checked against the item's properties, and the matching
			// metadata is returned for use in the resource.
			PropertyMetadata propertyMetadata = ItemsRemoteUtils.validateItemPropertyName(objectClass, propertyName, itemMetadata);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemPropertyMetadataResource(
					itemsAccessor, null, objectClass, propertyName, propertyMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemOperationsMetadata(String objectClass) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemOperationMetadataCollectionResource(
					itemsAccessor, null, objectClass, itemMetadata.getOperations(), constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemEventableOperationsMetadata(String objectClass) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			// Eventable operations come from a separate map from the item's ordinary operations
			// and are rendered by their own collection factory.
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemEventableOperationMetadataCollectionResource(
					itemsAccessor, null, objectClass, itemMetadata.getEventableOperations(), constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemOperationMetadata(String objectClass, String operationName) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			OperationMetadata operationMetadata = ItemsRemoteUtils.validateItemOperationName(objectClass, operationName, itemMetadata);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemOperationMetadataResource(
					itemsAccessor, null, objectClass, operationName, operationMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	public Response getItemEventableOperationMetadata(String objectClass, String operationName) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			// The name is checked before the object class is resolved. A null, empty or
			// whitespace-only name therefore gets a 400 with code 50221 even when the class is
			// unknown.
			if (operationName == null || operationName.trim().length() == 0) {
				ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
						50221, "Operation name is missing!",
						null, "name");
			}
			ItemMetadata itemMetadata = getItemMetadataObject(objectClass);
			// Unlike getItemOperationMetadata, the lookup here is done only against the eventable
			// map. A name found only among ordinary operations yields a 404 with code 50220.
			OperationMetadata operationMetadata = itemMetadata.getEventableOperations().get(operationName);
			if (operationMetadata == null) {
				ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_NOT_FOUND,
						50220, "No functional item operation found with name " + operationName + " for functional item with object class " + objectClass,
						null, "name");
			}
			// An eventable operation is rendered by the same factory method as an ordinary
			// operation.
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemOperationMetadataResource(
					itemsAccessor, null, objectClass, operationName, operationMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	/**
	 * ignoreNotFound is true here and false in the path form below. The flag is passed unchanged
	 * to each per-class creation metadata lookup.
	 */
	public Response getItemsCreationMetadata() throws WebApplicationException {
		return getItemsCreationMetadata(ItemsRemoteUtils.getObjectClassParameter(request, true), true);
	}

	public Response getItemsCreationMetadata(String objectClass) throws WebApplicationException {
		// Wraps the single path class in a one-element set so both forms share one paging path.
		return getItemsCreationMetadata(Collections.singleton(objectClass), false);
	}

	private Response getItemsCreationMetadata(Collection<String> objectClass, boolean ignoreNotFound) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			int offset = RequestContextUtils.getOffset(request);
			int limit = RequestContextUtils.getLimit(request);
			ItemCreationMetadataCollectionResource resource = getItemCreationMetadataCollectionResourcePage(
					objectClass, offset, limit, constraints, getBeansOptimizationCache(), ignoreNotFound);
			Response.ResponseBuilder response = Response.ok(resource);
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
			return constraints.toHttpHeaders(response).build();
		}catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
					50040, "Pagination parameters have to be integers.",
					null, null, -1, e);
			return null;
		}finally {
			constraints.release();
		}
	}

	/**
	 * Resolves one creation entry by class and factory ID and renders it alone, without any paging
	 * or range headers.
	 */
	public Response getItemCreationMetadata(String objectClass, String factoryID) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request);
		try {
			CreationMetadata itemCreationMetadata = getItemCreationMetadataObject(objectClass, factoryID);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getItemCreationMetadataResource(
					itemsAccessor, null, objectClass, itemCreationMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
		
	/**
	 * Bean endpoints obtain constraints with a "beanMetadata" argument and page by the className
	 * parameter instead of objectClass.
	 */
	public Response getBeansMetadata() throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request, "beanMetadata");
		try {
			int offset = RequestContextUtils.getOffset(request);
			int limit =  RequestContextUtils.getLimit(request);
			Collection<String> classNames = ItemsRemoteUtils.getClassNameParameter(request);
			BeanMetadataCollectionResource resource = getBeanMetadataCollectionResourcePage(
					classNames, offset, limit, constraints, getBeansOptimizationCache());
			Response.ResponseBuilder response = Response.ok(resource);
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
			return constraints.toHttpHeaders(response).build();
		}catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
					50040, "Pagination parameters have to be integers.",
					null, null, -1, e);
			return null;
		}finally {
			constraints.release();
		}
	}

	/**
	 * Looks up one bean by class name and renders it with the optimize setting read from the same
	 * request.
	 */
	public Response getBeanMetadata(String className) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request, "beanMetadata");
		try {
			BeanMetadata beanMetadata = getBeanMetadataObject(className);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getBeanMetadataResource(
					itemsAccessor, null, className, beanMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	/**
	 * Uses a "creationMetadata" argument when reading constraints, and otherwise follows the same
	 * paging steps as getBeansMetadata.
	 */
	public Response getBeansCreationMetadata() throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request, "creationMetadata");
		try {
			int offset = RequestContextUtils.getOffset(request);
			int limit = RequestContextUtils.getLimit(request);
			Collection<String> classNames = ItemsRemoteUtils.getClassNameParameter(request);
			BeanCreationMetadataCollectionResource resource = getBeanCreationMetadataCollectionResourcePage(
					classNames, offset, limit, constraints, getBeansOptimizationCache());
			Response.ResponseBuilder response = Response.ok(resource);
			RequestContextUtils.addResponseRangeHeaders(response, resource.getEntries(), offset);
			return constraints.toHttpHeaders(response).build();
		}catch (IllegalArgumentException e) {
			ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
					50040, "Pagination parameters have to be integers.",
					null, null, -1, e);
			return null;
		}finally {
			constraints.release();
		}
	}
	
	public Response getBeanCreationMetadata(String className) throws WebApplicationException {
		RepresentationConstraints constraints = ItemsRemoteUtils.getRepresentationConstraints(request, "creationMetadata");
		try {
			CreationMetadata creationMetadata = getBeanCreationMetadataObject(className);
			return constraints.toHttpHeaders(Response.ok(ItemMetadataResourceFactory.getBeanCreationMetadataResource(
					itemsAccessor, null, className, creationMetadata, constraints, getBeansOptimizationCache()))).build();
		}finally {
			constraints.release();
		}
	}
	
	/**
	 * Pages object class names directly: the key list is the requested classes themselves, and the
	 * factory turns the page of names into item metadata entries.
	 */
	private ItemMetadataCollectionResource getItemMetadataCollectionResourcePage(Collection<String> objectClasses, int offset, int limit, 
			RepresentationConstraints constraints, Collection<String> beans) {
		// The page URI carries the objectClass filter joined into one constraint string, so
		// different filters produce different URIs.
		UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request))
				.queryParam("objectClass", BasicUtils.constructSimpleConstraintsString(objectClasses));
		CollectionPageAccessor<String> pageAccessor = ItemsRemoteUtils.getCollectionPageAccessor(objectClasses, uri, request, pageService, String.class);
		// Constraints are appended only after the accessor has been obtained with this URI. At
		// that point the URI holds only the path and the objectClass filter, while the later
		// pagination links include the constraints.
		constraints.toQueryParameters(uri);
		CollectionPage<String> page = ItemsRemoteUtils.getCollectionPage(pageAccessor, offset, limit, String.class);
		ItemMetadataCollectionResource resource = ItemMetadataResourceFactory.getItemMetadataCollectionResource(
				itemsAccessor, null, page, constraints, beans);
		// The total used for pagination is the size of the whole key list, not of the page.
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, pageAccessor.getCollection().size());
		return resource;
	}
	
	/**
	 * Pages composite creation metadata IDs rather than class names, because one class can expose
	 * several factories and each factory gets its own entry.
	 */
	private ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResourcePage(Collection<String> objectClasses, int offset, int limit, 
			RepresentationConstraints constraints, Collection<String> beans, boolean ignoreNotFound) {
		UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request))
				.queryParam("objectClass", BasicUtils.constructSimpleConstraintsString(objectClasses));
		// The accessor ID is the session ID, a hyphen and the filtered page URI before constraints
		// are added; for session s1 and URI u it is "s1-u". Requests in one session with the same
		// filter therefore share one key list, whatever their representation constraints.
		String accessorID = request.getSession().getId() + "-" + uri.build().toASCIIString();
		CollectionPageAccessor<String> pageAccessor = pageService.getCollectionPageAccessor(accessorID, String.class);
		// The key list is built only when no accessor exists for this ID. Later pages reuse the
		// stored list and do not query the classes again.
		if (pageAccessor == null) {
			Collection<String> creationMetadataIDs = new LinkedList<String>();
			for (String objectClass : objectClasses) {
				Collection<CreationMetadata> creationMetadataCollection = ItemsRemoteUtils.getItemCreationMetadata(
						itemsAccessor, null, objectClass, ignoreNotFound);
				if (creationMetadataCollection != null) {
					String factoryID;
					for (CreationMetadata tempCreationMetadata : creationMetadataCollection) {
						factoryID = tempCreationMetadata.getFactoryUID();
						// Each ID is the class and the factory UID joined by the separator; class
						// Pump with factory f1 gives "Pump:f1". A class whose lookup returns null
						// contributes no IDs.
						creationMetadataIDs.add(objectClass + OBJECT_CLASS_FACTORY_ID_SEPARATOR + factoryID);
					}
				}
			}
			// An empty key list is never registered with the page service, so the next request for
			// this filter builds it again.
			if (creationMetadataIDs.isEmpty()) {
				// With no entries, any offset other than zero is rejected as a 400 with code
				// 50040. Offset zero returns an empty resource without pagination fields.
				if (offset != 0) {
					ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST, 
							50040, 
							"Non zero offset cannot be applied to an empty collection resource.",
							"Set offset to zero or simply remove the pagination constraints from the request.", null,
							-1, null);
					return null;
				}
				ItemCreationMetadataCollectionResource resource = ItemMetadataResourceFactory.getItemCreationMetadataCollectionResource(
						itemsAccessor, null, creationMetadataIDs, constraints, beans);
				return resource;
			}
			// Registers the list under the session and accessor ID so later page requests find it.
			pageAccessor = pageService.addCollectionPageAccessor(creationMetadataIDs, request.getSession().getId(), accessorID);
		}
		constraints.toQueryParameters(uri);
		CollectionPage<String> page = ItemsRemoteUtils.getCollectionPage(pageAccessor, offset, limit, String.class);
		// Only the IDs on the current page are resolved back into creation metadata.
		Map<String, Collection<CreationMetadata>> creationMetadataMap = getItemCreationMetadataMap(page);
		ItemCreationMetadataCollectionResource resource = ItemMetadataResourceFactory.getItemCreationMetadataCollectionResource(
				itemsAccessor, null, creationMetadataMap, constraints, beans);
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, pageAccessor.getCollection().size());
		return resource;
	}
	
	/**
	 * Resolves each class name in order, passing true, and leaves out results that come back null.
	 * The LinkedHashMap keeps page order, and a repeated name ends as one entry at its first
	 * position.
	 */
	private Map<String, BeanMetadata> getBeanMetadataMap(Collection<String> classNames) {
		Map<String, BeanMetadata> beanMetadataMap = new LinkedHashMap<String, BeanMetadata>();
		for (String className : classNames) {
			BeanMetadata tempBeanMetadata = ItemsRemoteUtils.getBeanMetadata(itemsAccessor, null, className, true);
			if (tempBeanMetadata != null) {
				beanMetadataMap.put(className, tempBeanMetadata);
			}
		}
		return beanMetadataMap;
	}
	
	/**
	 * Decodes composite IDs back into lookups and groups the results by object class, keeping the
	 * order in which each class is first seen.
	 */
	private Map<String, Collection<CreationMetadata>> getItemCreationMetadataMap(Collection<String> creationMetadataIDs) {
		Map<String, Collection<CreationMetadata>> creationMetadataMap = new LinkedHashMap<String, Collection<CreationMetadata>>();
		int separatorIndex;
		String objectClass;
		String factoryID;
		for (String creationMetadataID : creationMetadataIDs) {
			// The split is at the first separator: for "Pump:f1" the index is 4, giving class
			// "Pump" and factory ID "f1".
			separatorIndex = creationMetadataID.indexOf(OBJECT_CLASS_FACTORY_ID_SEPARATOR);
			objectClass = creationMetadataID.substring(0, separatorIndex);
			factoryID = creationMetadataID.substring(separatorIndex + 1, creationMetadataID.length());
			CreationMetadata tempCreationMetadata = ItemsRemoteUtils.getItemCreationMetadata(itemsAccessor, null, objectClass, factoryID, true);
			if (tempCreationMetadata != null) {
				// The first hit for a class creates its list and later hits for the same class are
				// appended, so "Pump:f1" and "Pump:f2" end up under one key. Lookups returning
				// null add nothing.
				Collection<CreationMetadata> temCreationMetadataCollection = creationMetadataMap.get(objectClass);
				if (temCreationMetadataCollection != null) {
					temCreationMetadataCollection.add(tempCreationMetadata);
				} else {
					Collection<CreationMetadata> creationMetadataCollection = new LinkedList<CreationMetadata>();
					creationMetadataCollection.add(tempCreationMetadata);
					creationMetadataMap.put(objectClass, creationMetadataCollection);
				}
			}
		}
		return creationMetadataMap;
	}
	
	/**
	 * Follows the same pattern as getBeanMetadataMap, but for bean creation metadata: null lookups
	 * are dropped and page order is kept.
	 */
	private Map<String, CreationMetadata> getBeanCreationMetadataMap(Collection<String> classNames) {
		Map<String, CreationMetadata> beanCreationMetadataMap = new LinkedHashMap<String, CreationMetadata>();
		for (String className : classNames) {
			CreationMetadata tempBeanCreationMetadata = ItemsRemoteUtils.getBeanCreationMetadata(itemsAccessor, null, className, true);
			if (tempBeanCreationMetadata != null) {
				beanCreationMetadataMap.put(className, tempBeanCreationMetadata);
			}
		}
		return beanCreationMetadataMap;
	}
	
	/**
	 * Unlike the item paging, this resolves the page into a map before calling the factory. It
	 * appends the constraints to the URI only after the resource is built, just before the
	 * pagination fields are set.
	 */
	private BeanMetadataCollectionResource getBeanMetadataCollectionResourcePage(Collection<String> classNames, int offset, int limit, 
			RepresentationConstraints constraints, Collection<String> beans) {
		UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request))
				.queryParam("className", BasicUtils.constructSimpleConstraintsString(classNames));
		// The accessor lookup sees the URI with only the className filter, since no constraints
		// have been added yet.
		CollectionPageAccessor<String> pageAccessor = ItemsRemoteUtils.getCollectionPageAccessor(classNames, uri, request, pageService, String.class);
		CollectionPage<String> page = ItemsRemoteUtils.getCollectionPage(pageAccessor, offset, limit, String.class);
		Map<String, BeanMetadata> beanMetadataMap = getBeanMetadataMap(page);
		BeanMetadataCollectionResource resource = ItemMetadataResourceFactory.getBeanMetadataCollectionResource(
				itemsAccessor, null, beanMetadataMap, constraints, beans);
		constraints.toQueryParameters(uri);
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, pageAccessor.getCollection().size());
		return resource;
	}
	
	/**
	 * Mirrors the bean metadata paging, with creation metadata in place of bean metadata.
	 */
	private BeanCreationMetadataCollectionResource getBeanCreationMetadataCollectionResourcePage(Collection<String> classNames, int offset, int limit, 
			RepresentationConstraints constraints, Collection<String> beans) {
		UriBuilder uri = UriBuilder.fromPath(ItemsRemoteUtils.createPagePath(request))
				.queryParam("className", BasicUtils.constructSimpleConstraintsString(classNames));
		CollectionPageAccessor<String> pageAccessor = ItemsRemoteUtils.getCollectionPageAccessor(classNames, uri, request, pageService, String.class);
		CollectionPage<String> page = ItemsRemoteUtils.getCollectionPage(pageAccessor, offset, limit, String.class);
		Map<String, CreationMetadata> creationMetadataMap = getBeanCreationMetadataMap(page);
		BeanCreationMetadataCollectionResource resource = ItemMetadataResourceFactory.getBeanCreationMetadataCollectionResource(
				itemsAccessor, null, creationMetadataMap, constraints, beans);
		constraints.toQueryParameters(uri);
		PaginationUtils.initPaginationCollectionFields(resource, uri, offset, limit, pageAccessor.getCollection().size());
		return resource;
	}
	
	/**
	 * Turns the optimize query parameter into the beans argument passed to every factory call. An
	 * absent value or "false" gives null and "true" gives a fresh empty list, matched
	 * case-insensitively, so "TRUE" also yields a list.
	 */
	private Collection<String> getBeansOptimizationCache() {
		String optimize = RequestContextUtils.getQueryParameterValue(request, "optimize");
		if (optimize == null) {
			return null;
		}
		optimize = optimize.toLowerCase();
		if ("true".equals(optimize)) {
			// A new list is made per call, so each response gets its own collection for the
			// factory to use.
			return new LinkedList<String>();
		} else if ("false".equals(optimize)) {
			return null;
		}
		// Any other value, such as "yes", is answered with a 400 with code 50260 naming the
		// optimize parameter.
		ErrorDescriptionUtils.throwWebApplicationException(HttpServletResponse.SC_BAD_REQUEST,
				50260, 
				"Invalid value for 'optimize' query parameter.",
				"Query paramether 'optimize' accepts only true or false as value.",
				"optimize", -1, null);
		return null;
	}
	
	/**
	 * The single-object helpers pass false as the last argument, unlike the map builders, which
	 * pass true and then drop null results.
	 */
	private ItemMetadata getItemMetadataObject(String objectClass) {
		return ItemsRemoteUtils.getItemMetadata(itemsAccessor, null, objectClass, false);
	}
	
	private CreationMetadata getItemCreationMetadataObject(String objectClass, String factoryID) {
		return ItemsRemoteUtils.getItemCreationMetadata(itemsAccessor, null, objectClass, factoryID, false);
	}
	
	private BeanMetadata getBeanMetadataObject(String className) {
		return ItemsRemoteUtils.getBeanMetadata(itemsAccessor, null, className, false);
	}
	
	private CreationMetadata getBeanCreationMetadataObject(String className) {
		return ItemsRemoteUtils.getBeanCreationMetadata(itemsAccessor, null, className, false);
	}
	
}
