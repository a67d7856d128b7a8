/*
 * Builds the REST representations of functional items (items, item collections, reference
 * collections, properties and operations) as resource objects whose fields are set according to
 * RepresentationConstraints. Each field is filled only when the constraints include it. Nested
 * parts are either fully built from nested constraints when expanded, or reduced to a link object
 * that carries little more than an href. Every href is built with UriBuilder, under
 * "/m2m/fim/items" when gatewayID is null and under "/m2m/{gatewayID}/fim/items" otherwise. A
 * depth counter and a list of already rendered reference UIDs are passed down the recursion over
 * item references so that shared or cyclic references end as links.
 */
package com.zalnoren.mbs.services.fim.rest.fm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyResource;
import com.zalnoren.mbs.services.rest.IdentifiableResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static builder methods; the only static field is the logger.
 */
public final class ItemResourceFactory {

	/**
	 * Written to only when reading a factory item throws a SecurityException.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ItemResourceFactory.class);
	
	/**
	 * Private so the class cannot be instantiated; all members are static.
	 */
	private ItemResourceFactory() {
		super();
	}

	/**
	 * Starts a fresh reference cache for this one item tree. A negative referencesDepth never
	 * reaches zero when decremented, so references expand without a depth limit, while 0 turns the
	 * item's references into a link.
	 */
	public static ItemResource getItemResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, RepresentationConstraints constraints, int referencesDepth) {
		Collection<String> referencesCache = new LinkedList<String>();
		return ItemResourceFactory.getItemResource0(itemsAccessor, gatewayID, item, constraints, referencesDepth, referencesCache);
	}

	public static ItemResource getItemResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, RepresentationConstraints constraints) {
		// Passes -1, which leaves reference expansion limited only by the constraints and the
		// reference cache.
		return ItemResourceFactory.getItemResource(itemsAccessor, gatewayID, item, constraints, -1);
	}
	
	private static ItemResource getItemResource0(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, RepresentationConstraints constraints, int referencesDepth, Collection<String> referencesCache) {
		// The fields are filled in a fixed order: identity fields, objectClass, attributes,
		// properties, operations, metadata, factory and then references, which is the only step
		// that recurses with the depth and cache.
		ItemResource resource = new ItemResource();

		initIdentifiableResourceFields(resource, gatewayID, item, constraints);

		if (constraints.include("objectClass")) {
			List<String> objectClass = item.getObjectClass();
			resource.setObjectClass(objectClass);
		}

		if (constraints.include("attributes")) {
			Map<String, ?> attributes = item.getAttributes();
			// A null or empty attribute map leaves the field unset instead of setting an empty
			// map.
			if (attributes != null && !attributes.isEmpty()) {
				resource.setAttributes(attributes);
			}
		}
		
		initItemResourcePropertiesField(resource, itemsAccessor, gatewayID, item, constraints);
		
		initItemResourceOperationsField(resource, itemsAccessor, gatewayID, item, constraints);
		
		initItemResourceMetadataField(resource, itemsAccessor, gatewayID, item, constraints);
		
		initItemResourceFactoryField(resource, itemsAccessor, gatewayID, item, constraints);
		
		// The same referencesCache object is handed on, so UIDs recorded while expanding these
		// references are seen by every later part of the same response.
		initItemResourceReferencesField(resource, itemsAccessor, gatewayID, item, constraints, referencesDepth, referencesCache);
		
		return resource;
	}

	private static void initIdentifiableResourceFields(IdentifiableResource resource, String gatewayID,
			FunctionalItem item, RepresentationConstraints constraints) {
		// The UID serves both as the id field and as the last path segment of the href.
		String itemID = item.getUID();
		
		if (constraints.include("href")) {			
			resource.setHref(getItemResourceURI(gatewayID, itemID));
		}
		
		if (constraints.include("id")) {
			resource.setId(itemID);
		}
		
		if (constraints.include("gatewayId")) {
			resource.setGatewayId(gatewayID);
		}
		
		if (constraints.include("name")) {
			resource.setName(item.getName());
		}
		
		
		if (constraints.include("tags")) {
			resource.setTags(item.getTags());
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void initItemResourcePropertiesField(ItemResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, RepresentationConstraints constraints) {
		if (constraints.include("properties")) {
			ItemMetadata itemMetadata = item.getItemMetadata();
			// Missing item metadata is treated like an empty property map, so the properties field
			// stays unset.
			Map<String, PropertyMetadata> propertiesMetadata = itemMetadata != null ? itemMetadata.getProperties() : Collections.emptyMap();

			if (!propertiesMetadata.isEmpty()) {
				// When expanded, every property is built from the nested "properties" constraints;
				// otherwise only the collection link is set.
				if (constraints.expand("properties")) {
					resource.setProperties(getItemPropertyCollectionResource(itemsAccessor, gatewayID, item, propertiesMetadata, constraints.getNestedConstraints("properties")));
				} else {
					resource.setProperties(getItemPropertyCollectionResourceLink(gatewayID, item.getUID()));
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void initItemResourceOperationsField(ItemResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, RepresentationConstraints constraints) {
		if (constraints.include("operations")) {
			ItemMetadata itemMetadata = item.getItemMetadata();
			// Same handling as for properties: no metadata or no operations leaves the field
			// unset.
			Map<String, OperationMetadata> operationsMetadata = itemMetadata != null ? itemMetadata.getOperations() : Collections.emptyMap();

			if (!operationsMetadata.isEmpty()) {
				if (constraints.expand("operations")) {
					resource.setOperations(getItemOperationCollectionResource(itemsAccessor, gatewayID, item, operationsMetadata, constraints.getNestedConstraints("operations")));
				} else {
					resource.setOperations(getItemOperationCollectionResourceLink(gatewayID, item.getUID()));
				}
			}
		}
	}

	private static void initItemResourceReferencesField(ItemResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, RepresentationConstraints constraints, int referencesDepth, Collection<String> referencesCache) {
		if (constraints.include("references")) {
			// The references are fetched even when they will only be linked, because an empty
			// result must leave the field unset.
			Collection<FunctionalItem> references = itemsAccessor.getItemReferences(item, 1);
			if (!references.isEmpty()) {
				if (constraints.expand("references")) {
					// With depth 2 the top item expands its references and passes 1 to them; they
					// expand theirs and pass 0; at that level the references become a link. With
					// -1 the values go -2, -3 and never hit 0.
					if (referencesDepth != 0) {
						// References take their constraints from findConstraintsByField, while
						// properties, operations, metadata and factory use getNestedConstraints.
						resource.setReferences(getReferenceItemCollectionResource0(itemsAccessor, gatewayID, item, references, constraints.findConstraintsByField("references"), referencesDepth - 1, referencesCache));
					} else {
						resource.setReferences(getReferenceItemCollectionResourceLink(gatewayID, item.getUID()));
					}
				} else {
					resource.setReferences(getReferenceItemCollectionResourceLink(gatewayID, item.getUID()));
				}
			}
		}
	}
	
	private static void initItemResourceFactoryField(ItemResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, RepresentationConstraints constraints) {
		if (constraints.include("factory")) {
			Map<String, ?> attributes = item.getAttributes();
			// The factory UID is read from the "factory.uid" attribute and cast to String; without
			// attributes or that key no factory field is set.
			String factoryID = attributes != null ? (String) attributes.get("factory.uid") : null;
			if (factoryID != null) {
				try {
					// A null result from the accessor also leaves the factory field unset.
					FunctionalItem factory = itemsAccessor.getItem(gatewayID, factoryID);
					if (factory != null) {
						if (constraints.expand("factory")) {
							// The expanded factory goes through the public overload with depth 0,
							// so it gets its own new reference cache and its references are at
							// most a link.
							resource.setFactory(getItemResource(itemsAccessor, gatewayID, factory, constraints.getNestedConstraints("factory"), 0));
						} else {
							resource.setFactory(getItemResourceLink(gatewayID, factory.getUID()));
						}
					}
				} catch (SecurityException se) {
					/*
					 * Do not fail on missing permission to get the factory item.
					 * The factory resource link will be included in the representation.
					 */
					LOGGER.debug("Insufficient permissions to get functional item factory with identifier " + factoryID + ". Only factory resource link will be included in the ItemResource representation.", se);
					// The link is built from the UID taken from the attributes, since the factory
					// item itself could not be read.
					resource.setFactory(getItemResourceLink(gatewayID, factoryID));
				}
			}
		}
	}
	
	private static void initItemResourceMetadataField(ItemResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, RepresentationConstraints constraints) {
		if (constraints.include("metadata")) {
			ItemMetadata itemMetadata = item.getItemMetadata();
			if (itemMetadata != null) {
				// The item's main object class is the key under which its metadata resource is
				// addressed, both for the full form and the link.
				String objectClass = ItemsRemoteUtils.getMainObjectClass(item);
				if (constraints.expand("metadata")) {
					resource.setMetadata(ItemMetadataResourceFactory.getItemMetadataResource(itemsAccessor, gatewayID, objectClass, itemMetadata, constraints.getNestedConstraints("metadata"), null));
				} else {
					resource.setMetadata(ItemMetadataResourceFactory.getItemMetadataResourceLink(gatewayID, objectClass));
				}
			}
		}
	}

	/**
	 * Link form ignores any constraints: it always carries href, id and gatewayId and nothing
	 * else.
	 */
	public static ItemResource getItemResourceLink(String gatewayID, String itemID) {
		ItemResource resource = new ItemResource();
		resource.setHref(getItemResourceURI(gatewayID, itemID));
		resource.setId(itemID);
		resource.setGatewayId(gatewayID);
		return resource;
	}
	
	public static URI getItemResourceURI(String gatewayID, String itemID) {
		// For gatewayID "gw1" and itemID "lamp" this yields /m2m/gw1/fim/items/lamp. segment()
		// encodes a '/' inside itemID, so the ID always stays one path segment.
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).build(gatewayID);
	}
	
	public static ItemCollectionResource getItemCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			Collection<FunctionalItem> items, RepresentationConstraints constraints, int referencesDepth) {
		// One cache is shared by all entries, so a reference already expanded under one item
		// appears as a link under any later item of the collection.
		Collection<String> referencesCache = new LinkedList<String>();
		return ItemResourceFactory.getItemCollectionResource0(itemsAccessor, gatewayID, items, constraints, referencesDepth, referencesCache);
	}
	
	public static ItemCollectionResource getItemCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			Collection<FunctionalItem> items, RepresentationConstraints constraints) {
		return ItemResourceFactory.getItemCollectionResource(itemsAccessor, gatewayID, items, constraints, -1);
	}
	
	public static ItemCollectionResource getItemCollectionResourceLink(String gatewayID) {
		ItemCollectionResource collection = new ItemCollectionResource();
		collection.setHref(getItemCollectionResourceURI(gatewayID));
		return collection;
	}
	
	public static URI getItemCollectionResourceURI(String gatewayID) {
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").build(gatewayID);
	}
	
	public static ItemCollectionResource getReferenceItemCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, Collection<FunctionalItem> references, RepresentationConstraints constraints, int referencesDepth) {
		Collection<String> referencesCache = new LinkedList<String>();
		return ItemResourceFactory.getReferenceItemCollectionResource0(itemsAccessor, gatewayID, item, references, constraints, referencesDepth, referencesCache);
	}
	
	public static ItemCollectionResource getReferenceItemCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, Collection<FunctionalItem> references, RepresentationConstraints constraints) {
		return ItemResourceFactory.getReferenceItemCollectionResource(itemsAccessor, gatewayID, item, references, constraints, -1);
	}
	
	private static ItemCollectionResource getReferenceItemCollectionResource0(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, Collection<FunctionalItem> references, RepresentationConstraints constraints, int referencesDepth, Collection<String> referencesCache) {
		String itemID = item.getUID();
		// The collection always carries its href; entries are added only when there is at least
		// one reference.
		ItemCollectionResource collection = getReferenceItemCollectionResourceLink(gatewayID, itemID);
		if (!references.isEmpty()) {
			Collection<ItemResource> entries = new ArrayList<ItemResource>(references.size());
			for (FunctionalItem reference : references) {
				String referenceID = reference.getUID();
				// The check is a linear scan of the list. For references A, B, A in one
				// collection, A and B are built in full and the second A becomes a link.
				if (!referencesCache.contains(referenceID)) {
					// The UID is added before the nested call, so a reference back to it inside that
					// expansion gets a link.
					referencesCache.add(referenceID);
					// The depth received here is already decremented by the caller, so it is
					// passed on unchanged to each entry.
					entries.add(ItemResourceFactory.getItemResource0(itemsAccessor, gatewayID, reference, constraints, referencesDepth, referencesCache));
				} else {
					/*
					 * The reference is already returned as an entry at some other position in the response,
					 * so return only the reference link.
					 */
					entries.add(getItemResourceLink(gatewayID, referenceID));
				}
			}
			collection.setEntries(entries);
		}
		return collection;
	}

	public static ItemCollectionResource getReferenceItemCollectionResourceLink(String gatewayID, String itemID) {
		ItemCollectionResource collection = new ItemCollectionResource();
		collection.setHref(getReferenceItemCollectionResourceURI(gatewayID, itemID));
		return collection;
	}
	
	public static URI getReferenceItemCollectionResourceURI(String gatewayID, String itemID) {
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).segment("references").build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).segment("references").build(gatewayID);
	}
	
	public static ItemPropertyResource getItemPropertyResource(ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, String propertyName, PropertyMetadata propertyMetadata, RepresentationConstraints constraints, boolean failOnUneadable) {
		ItemPropertyResource resource = new ItemPropertyResource();
		return reinitItemPropertyResource(resource, itemsAccessor, gatewayID, item, propertyName, propertyMetadata, constraints, failOnUneadable);
	}
	
	/**
	 * Every field is either set or explicitly cleared to null, so a resource object that is passed
	 * in again holds no value left over from an earlier call.
	 */
	public static ItemPropertyResource reinitItemPropertyResource(ItemPropertyResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, String propertyName, PropertyMetadata propertyMetadata, RepresentationConstraints constraints, boolean failOnUnreadable) {
		String itemID = item.getUID();
		
		if (constraints.include("href")) {
			resource.setHref(getItemPropertyResourceURI(gatewayID, itemID, propertyName));
		} else {
			resource.setHref(null);
		}
		
		if (constraints.include("name")) {
			resource.setName(propertyName);
		} else {
			resource.setName(null);
		}
		
		if (constraints.include("value")) {
			// The value is read through ItemsRemoteUtils; failOnUnreadable decides how an
			// unreadable value is handled there.
			resource.setValue(ItemsRemoteUtils.getItemProperty(itemsAccessor, item, propertyName, propertyMetadata, failOnUnreadable));
		} else {
			resource.setValue(null);
		}
		
		if (constraints.include("metadata")) {
			String objectClass = ItemsRemoteUtils.getMainObjectClass(item);
			if (constraints.expand("metadata")) {
				resource.setMetadata(ItemMetadataResourceFactory.getItemPropertyMetadataResource(itemsAccessor, gatewayID, objectClass, propertyName, propertyMetadata, constraints.getNestedConstraints("metadata"), null));
			} else {
				resource.setMetadata(ItemMetadataResourceFactory.getItemPropertyMetadataResourceLink(gatewayID, objectClass, propertyName));
			}
		} else {
			resource.setMetadata(null);
		}
		
		if (constraints.include("asyncStatusProperty")) {
			// propertyMetadata is dereferenced here, so it must be non-null whenever
			// "asyncStatusProperty" is included.
			String asynchronousStatusPropertyName = propertyMetadata.getAsyncStatusProperty();			
			if (asynchronousStatusPropertyName != null) {
				if (constraints.expand("asyncStatusProperty")) {					
					/*
					 * Do not fail if the status property value cannot be read.
					 */
					resource.setAsyncStatusProperty(getItemPropertyResource(itemsAccessor, gatewayID, item, asynchronousStatusPropertyName, item.getItemMetadata().getProperties().get(asynchronousStatusPropertyName), constraints.getNestedConstraints("asyncStatusProperty"), false));
				} else {
					resource.setAsyncStatusProperty(getItemPropertyResourceLink(gatewayID, itemID, asynchronousStatusPropertyName));
				}
			}
		} else {
			resource.setAsyncStatusProperty(null);
		}

		return resource;
	}
	
	/**
	 * Link form of a property: href and name only, with no value or metadata.
	 */
	public static ItemPropertyResource getItemPropertyResourceLink(String gatewayID, String itemID, String propertyName) {
		ItemPropertyResource resource = new ItemPropertyResource();
		resource.setHref(getItemPropertyResourceURI(gatewayID, itemID, propertyName));
		resource.setName(propertyName);
		return resource;
	}
	
	public static URI getItemPropertyResourceURI(String gatewayID, String itemID, String propertyName) {
		// For gatewayID "gw1", item "lamp" and property "state" this yields
		// /m2m/gw1/fim/items/lamp/properties/state; with a null gatewayID the "gw1" segment is
		// left out.
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).segment("properties").segment(propertyName).build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).segment("properties").segment(propertyName).build(gatewayID);
	}
	
	public static ItemPropertyCollectionResource getItemPropertyCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, Map<String, PropertyMetadata> propertiesMetadata, RepresentationConstraints constraints) {
		String itemID = item.getUID();
		
		// The collection is built from the metadata map passed in, not read again from the item,
		// so callers choose which properties appear.
		ItemPropertyCollectionResource collection = getItemPropertyCollectionResourceLink(gatewayID, itemID);
		if (!propertiesMetadata.isEmpty()) {			
			// One entry per metadata key, in the map's iteration order, all sharing the same
			// constraints.
			Collection<ItemPropertyResource> entries = new ArrayList<ItemPropertyResource>(propertiesMetadata.size());
			for (Map.Entry<String, PropertyMetadata> propertyMetadataEntry : propertiesMetadata.entrySet()) {
				// Passes false so that an unreadable value is handled in the non-failing way, as
				// for the status property, rather than failing the whole collection.
				entries.add(getItemPropertyResource(itemsAccessor, gatewayID, item, propertyMetadataEntry.getKey(), propertyMetadataEntry.getValue(), constraints, false));
			}
			collection.setEntries(entries);
		}
		
		return collection;
	}	
	
	public static ItemPropertyCollectionResource getItemPropertyCollectionResourceLink(String gatewayID, String itemID) {
		ItemPropertyCollectionResource collection = new ItemPropertyCollectionResource();
		collection.setHref(getItemPropertyCollectionResourceURI(gatewayID, itemID));
		return collection;
	}	
	
	public static URI getItemPropertyCollectionResourceURI(String gatewayID, String itemID) {
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).segment("properties").build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).segment("properties").build(gatewayID);
	}
	
	/**
	 * Creates a new resource and fills it through the same reinit path that is used for existing
	 * objects.
	 */
	public static ItemOperationResource getItemOperationResource(ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, String operationName, OperationMetadata operationMetadata, RepresentationConstraints constraints) {
		ItemOperationResource resource = new ItemOperationResource();
		return reinitItemOperationResource(resource, itemsAccessor, gatewayID, item, operationName, operationMetadata, constraints);
	}
	
	/**
	 * Mirrors the property reinit, but operations carry no value; every field is again either set
	 * or cleared to null.
	 */
	public static ItemOperationResource reinitItemOperationResource(ItemOperationResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, String operationName, OperationMetadata operationMetadata, RepresentationConstraints constraints) {
		String itemID = item.getUID();
		
		if (constraints.include("href")) {
			resource.setHref(getItemOperationResourceURI(gatewayID, itemID, operationName));
		} else {
			resource.setHref(null);
		}
		
		if (constraints.include("name")) {
			resource.setName(operationName);
		} else {
			resource.setName(null);
		}
		
		if (constraints.include("metadata")) {
			String objectClass = ItemsRemoteUtils.getMainObjectClass(item);
			if (constraints.expand("metadata")) {
				resource.setMetadata(ItemMetadataResourceFactory.getItemOperationMetadataResource(itemsAccessor, gatewayID, objectClass, operationName, operationMetadata, constraints.getNestedConstraints("metadata"), null));
			} else {
				resource.setMetadata(ItemMetadataResourceFactory.getItemOperationMetadataResourceLink(gatewayID, objectClass, operationName));
			}
		} else {
			resource.setMetadata(null);
		}
		
		if (constraints.include("asyncStatusProperty")) {
			// operationMetadata must be non-null whenever "asyncStatusProperty" is included, since
			// it is dereferenced here.
			String asynchronousStatusPropertyName = operationMetadata.getAsyncStatusProperty();
			if (asynchronousStatusPropertyName != null) {
				if (constraints.expand("asyncStatusProperty")) {
					/*
					 * Do not fail if the status property value cannot be read.
					 */
					resource.setAsyncStatusProperty(getItemPropertyResource(itemsAccessor, gatewayID, item, asynchronousStatusPropertyName, item.getItemMetadata().getProperties().get(asynchronousStatusPropertyName), constraints.getNestedConstraints("asyncStatusProperty"), false));
				} else {
					resource.setAsyncStatusProperty(getItemPropertyResourceLink(gatewayID, itemID, asynchronousStatusPropertyName));
				}
			}
		} else {
			resource.setAsyncStatusProperty(null);
		}		
		
		return resource;
	}
	
	/**
	 * Reinitializes the given resource first and then adds the call arguments and result, each
	 * cleared to null when the constraints exclude it.
	 */
	public static ItemOperationResource getItemOperationResource(ItemOperationResource resource, ItemsAccessor itemsAccessor, String gatewayID, FunctionalItem item, String operationName,  List<Object> arguments, Object result, OperationMetadata operationMetadata, RepresentationConstraints constraints) {		
		reinitItemOperationResource(resource, itemsAccessor, gatewayID, item, operationName, operationMetadata, constraints);
		
		if (constraints.include("arguments")) {
			resource.setArguments(arguments);
		} else {
			resource.setArguments(null);
		}
		
		if (constraints.include("result")) {
			resource.setResult(result);
		} else {
			resource.setResult(null);
		}
		
		return resource;
	}	
	
	/**
	 * Link form of an operation: href and name only.
	 */
	public static ItemOperationResource getItemOperationResourceLink(String gatewayID, String itemID, String operationName) {
		ItemOperationResource resource = new ItemOperationResource();
		resource.setHref(getItemOperationResourceURI(gatewayID, itemID, operationName));
		resource.setName(operationName);
		return resource;
	}
	
	public static URI getItemOperationResourceURI(String gatewayID, String itemID, String operationName) {
		// Same layout as property URIs, with "operations" instead of "properties", e.g.
		// /m2m/gw1/fim/items/lamp/operations/switchOn.
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).segment("operations").segment(operationName).build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).segment("operations").segment(operationName).build(gatewayID);
	}
	

	public static ItemOperationCollectionResource getItemOperationCollectionResource(ItemsAccessor itemsAccessor, String gatewayID,
			FunctionalItem item, Map<String, OperationMetadata> operationsMetadata, RepresentationConstraints constraints) {
		String itemID = item.getUID();
		
		// Like the property collection, the entries come only from the given metadata map and are
		// left unset when it is empty.
		ItemOperationCollectionResource collection = getItemOperationCollectionResourceLink(gatewayID, itemID);
		if (!operationsMetadata.isEmpty()) {			
			Collection<ItemOperationResource> entries = new ArrayList<ItemOperationResource>(operationsMetadata.size());
			for (Map.Entry<String, OperationMetadata> operationMetadataEntry : operationsMetadata.entrySet()) {
				entries.add(getItemOperationResource(itemsAccessor, gatewayID, item, operationMetadataEntry.getKey(), operationMetadataEntry.getValue(), constraints));
			}
			collection.setEntries(entries);
		}
		
		return collection;
	}
	
	/**
	 * Holds only the href of the item's operations collection.
	 */
	public static ItemOperationCollectionResource getItemOperationCollectionResourceLink(String gatewayID, String itemID) {
		ItemOperationCollectionResource collection = new ItemOperationCollectionResource();
		collection.setHref(getItemOperationCollectionResourceURI(gatewayID, itemID));
		return collection;
	}	
	
	public static URI getItemOperationCollectionResourceURI(String gatewayID, String itemID) {
		return gatewayID == null ? UriBuilder.fromPath("/m2m/fim/items").segment(itemID).segment("operations").build() : UriBuilder.fromPath("/m2m/{gatewayID}/fim/items").segment(itemID).segment("operations").build(gatewayID);
	}	
	
	/**
	 * Each top-level item is built with the shared cache and depth. The cache gains UIDs only
	 * while references are expanded, so a top-level item can still be expanded again as a
	 * reference of another item.
	 */
	private static ItemCollectionResource getItemCollectionResource0(ItemsAccessor itemsAccessor, String gatewayID,
			Collection<FunctionalItem> items, RepresentationConstraints constraints, int referencesDepth, Collection<String> referencesCache) {
		// The collection href always depends only on the gateway, whatever items are passed.
		ItemCollectionResource collection = getItemCollectionResourceLink(gatewayID);
		if (!items.isEmpty()) {
			Collection<ItemResource> entries = new ArrayList<ItemResource>(items.size());
			for (FunctionalItem item : items) {
				entries.add(ItemResourceFactory.getItemResource0(itemsAccessor, gatewayID, item, constraints, referencesDepth, referencesCache));
			}
			collection.setEntries(entries);
		}
		return collection;
	}
}
