/*
 * Builds the REST representations of functional-model metadata: items with their properties,
 * operations and eventable operations, beans, creation metadata and type descriptors. Each
 * get...Resource method fills a fresh resource object field by field. A field is set only when the
 * RepresentationConstraints include its name. For a nested part, the expand setting chooses
 * between a full nested resource, built with the sub-constraints found for that field, and a
 * link-only resource carrying just an href. Every URI has a gateway-less form when gatewayID is
 * null and a /m2m/{gatewayID}/ form otherwise. The beans collection passed down every call records
 * the bean classes already expanded, so later occurrences of a class get only a link.
 */
package com.zalnoren.mbs.services.fim.rest.fm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.Details;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicCreationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.BasicMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.FieldMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.TypeMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanCreationMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanCreationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemCreationMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemCreationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemOperationMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemOperationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemPropertyMetadataCollectionResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemPropertyMetadataResource;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for building resource representations for device functional
 * model metadata.
 * 
 */
public final class ItemMetadataResourceFactory {

	/**
	 * Used only for the debug message written when reading a factory item throws
	 * SecurityException.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ItemMetadataResourceFactory.class);

	/**
	 * Private, so this class of static methods is never instantiated.
	 */
	private ItemMetadataResourceFactory() {
	}

	/// Item Metadata

	public static ItemMetadataCollectionResource getItemMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Collection<String> objectClass, RepresentationConstraints constraints,
			Collection<String> beans) {
		// The collection always carries its href. When no class yields metadata, setEntries is
		// never called.
		ItemMetadataCollectionResource collection = getItemMetadataCollectionResourceLink(gatewayID);

		Collection<ItemMetadataResource> entries = new LinkedList<ItemMetadataResource>();
		// Each name is looked up through ItemsRemoteUtils, and names whose lookup returns null are
		// skipped silently, so there may be fewer entries than names. Every entry gets the same
		// constraints and beans, so a bean expanded in one item is only linked when it recurs in a
		// later item.
		for (String objectClassName : objectClass) {
			ItemMetadata itemMetadata = ItemsRemoteUtils.getItemMetadata(itemsAccessor, gatewayID, objectClassName, true);
			if (itemMetadata != null) {
				ItemMetadataResource itemMetadaResource = getItemMetadataResource(
						itemsAccessor, gatewayID, objectClassName, itemMetadata, constraints, beans);
				entries.add(itemMetadaResource);
			}
		}
		// Entries are left unset rather than set to an empty collection when nothing was found.
		if (!entries.isEmpty()) {
			collection.setEntries(entries);
		}

		return collection;
	}

	/**
	 * Link form: only the href is set and there are no entries.
	 */
	public static ItemMetadataCollectionResource getItemMetadataCollectionResourceLink(
			String gatewayID) {
		ItemMetadataCollectionResource collection = new ItemMetadataCollectionResource();
		collection.setHref(getItemMetadataCollectionResourceURI(gatewayID));
		return collection;
	}

	/**
	 * Example: gatewayID "gw1" gives /m2m/gw1/fim/metadata/items, and null gives
	 * /m2m/fim/metadata/items. The gateway ID fills the template through build.
	 */
	public static URI getItemMetadataCollectionResourceURI(String gatewayID) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.build(gatewayID);
	}

	/**
	 * Uses the itemMetadata already fetched by the caller for everything except creation metadata,
	 * which is looked up again by class name.
	 */
	public static ItemMetadataResource getItemMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			ItemMetadata itemMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		ItemMetadataResource resource = new ItemMetadataResource();

		if (constraints.include("href")) {
			resource.setHref(getItemMetadataResourceURI(gatewayID, objectClass));
		}

		// Name and description come from the helper shared with operations and types.
		initBasicMetadataResourceFields(resource, itemMetadata, constraints);

		// objectClass is taken from the argument, not from itemMetadata, so it always matches the
		// class segment used in the href.
		if (constraints.include("objectClass")) {
			resource.setObjectClass(objectClass);
		}
		if (constraints.include("version")) {
			resource.setVersion(itemMetadata.getVersion());
		}
		// Attributes are omitted, not sent as an empty map, when the item has none. This needs
		// getAttributes to return a non-null map.
		if (constraints.include("attributes")) {
			Map<String, String> attributes = itemMetadata.getAttributes();
			if (!attributes.isEmpty()) {
				resource.setAttributes(attributes);
			}
		}

		// The four nested sections run in this order, and each one chooses on its own between
		// expanded form, link form and omission. They share beans, so a bean expanded while
		// building properties is only linked when it recurs in operations or creation metadata.
		initItemMetadataResourcePropertiesField(resource, itemsAccessor, gatewayID,
				objectClass, itemMetadata, constraints, beans);

		initItemMetadataResourceOperationsField(resource, itemsAccessor, gatewayID,
				objectClass, itemMetadata, constraints, beans);
		
		initItemMetadataResourceEventableOperationsField(resource, itemsAccessor, gatewayID,
				objectClass, itemMetadata, constraints, beans);

		initItemMetadataResourceCreationMetadataField(resource, itemsAccessor, gatewayID,
				objectClass, constraints, beans);

		return resource;
	}

	/**
	 * Nothing is set when properties are excluded or the item declares none, so an item without
	 * properties gets no properties link either.
	 */
	private static void initItemMetadataResourcePropertiesField(
			ItemMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, String objectClass, ItemMetadata itemMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		if (constraints.include("properties")) {
			Map<String, PropertyMetadata> propertiesMetadata = itemMetadata
					.getProperties();
			if (!propertiesMetadata.isEmpty()) {
				// Expanded entries are built with the sub-constraints found for "properties", not
				// with the item-level constraints.
				if (constraints.expand("properties")) {
					resource.setProperties(getItemPropertyMetadataCollectionResource(
							itemsAccessor, gatewayID, objectClass, propertiesMetadata,
							constraints.findConstraintsByField("properties"), beans));
				} else {
					resource.setProperties(getItemPropertyMetadataCollectionResourceLink(
							gatewayID, objectClass));
				}
			}
		}
	}

	/**
	 * Same pattern as the properties section, applied to getOperations and the operations URIs.
	 */
	private static void initItemMetadataResourceOperationsField(
			ItemMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, String objectClass, ItemMetadata itemMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		if (constraints.include("operations")) {
			Map<String, OperationMetadata> operationsMetadata = itemMetadata
					.getOperations();
			if (!operationsMetadata.isEmpty()) {
				if (constraints.expand("operations")) {
					resource.setOperations(getItemOperationMetadataCollectionResource(
							itemsAccessor, gatewayID, objectClass, operationsMetadata,
							constraints.findConstraintsByField("operations"), beans));
				} else {
					resource.setOperations(getItemOperationMetadataCollectionResourceLink(
							gatewayID, objectClass));
				}
			}
		}
	}

	/**
	 * Same pattern again for getEventableOperations, with links under the eventableOperations path
	 * segment.
	 */
	private static void initItemMetadataResourceEventableOperationsField(
			ItemMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, String objectClass, ItemMetadata itemMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {

		if (constraints.include("eventableOperations")) {

			Map<String, OperationMetadata> operationsMetadata = itemMetadata.getEventableOperations();

			if (!operationsMetadata.isEmpty()) {
				if (constraints.expand("eventableOperations")) {
					resource.setEventableOperations(getItemEventableOperationMetadataCollectionResource(
							itemsAccessor, gatewayID, objectClass, operationsMetadata,
							constraints.findConstraintsByField("eventableOperations"), beans));
				} else {
					resource.setEventableOperations(getItemEventableOperationMetadataCollectionResourceLink(
							gatewayID, objectClass));
				}
			}
		}
	}

	/**
	 * Unlike the other sections, the data comes from a fresh ItemsRemoteUtils lookup and not from
	 * itemMetadata. A null result omits the field. An empty collection still produces a link, or
	 * an expanded collection that has an href but no entries.
	 */
	private static void initItemMetadataResourceCreationMetadataField(
			ItemMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, String objectClass,
			RepresentationConstraints constraints, Collection<String> beans) {
		if (constraints.include("creationMetadata")) {
			Collection<CreationMetadata> creationMetadata = ItemsRemoteUtils.getItemCreationMetadata(itemsAccessor,
					gatewayID, objectClass, true);
			if (creationMetadata != null ) {
				if (constraints.expand("creationMetadata")) {
					// Resolves to the per-class overload, whose href is
					// items/creation/{objectClass} rather than the global creation collection.
					resource.setCreationMetadata(getItemCreationMetadataCollectionResource(
							itemsAccessor, gatewayID, objectClass, creationMetadata,
							constraints.findConstraintsByField("creationMetadata"), beans));
				} else {
					// Per-class link, matching the href of the expanded form above.
					resource.setCreationMetadata(getItemCreationMetadataCollectionResourceLink(
							gatewayID, objectClass));
				}
			}
		}
	}

	/**
	 * Link form used when an item metadata is referenced without detail.
	 */
	public static ItemMetadataResource getItemMetadataResourceLink(
			String gatewayID, String objectClass) {
		ItemMetadataResource resource = new ItemMetadataResource();
		resource.setHref(getItemMetadataResourceURI(gatewayID, objectClass));
		return resource;
	}

	/**
	 * Example: gatewayID "gw1" and objectClass "Lamp" give /m2m/gw1/fim/metadata/items/Lamp.
	 * segment adds the class name as a single path segment and encodes any '/' in it instead of
	 * splitting the path.
	 */
	public static URI getItemMetadataResourceURI(String gatewayID,
			String objectClass) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).build(gatewayID);
	}

	/// Property Metadata

	public static ItemPropertyMetadataResource getItemPropertyMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			String propertyName, PropertyMetadata propertyMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		// A property resource reuses the field-metadata filling (type data, optional bean
		// metadata, readable and writable flags) and then adds eventable, the async status
		// property name and attributes.
		ItemPropertyMetadataResource resource = new ItemPropertyMetadataResource();

		if (constraints.include("href")) {
			resource.setHref(getItemPropertyMetadataResourceURI(gatewayID,
					objectClass, propertyName));
		}

		// This may recurse into bean metadata, which reads beans and adds to it.
		initFieldMetadataResourceFields(itemsAccessor, gatewayID, resource,
				propertyMetadata, constraints, beans);

		// Copied whenever included. The field does not depend on the property being listed among
		// the eventable operations.
		if (constraints.include("eventable")) {
			resource.setEventable(propertyMetadata.getEventable());
		}

		// Set whenever included, even when the property names no async status property.
		if (constraints
				.include("asyncStatusPropertyName")) {
			resource.setAsyncStatusPropertyName(propertyMetadata
					.getAsyncStatusProperty());
		}

		if (constraints.include("attributes")) {
			Map<String, String> attributes = propertyMetadata.getAttributes();
			if (!attributes.isEmpty()) {
				resource.setAttributes(attributes);
			}
		}

		return resource;
	}

	public static ItemPropertyMetadataResource getItemPropertyMetadataResourceLink(
			String gatewayID, String objectClass, String propertyName) {
		ItemPropertyMetadataResource resource = new ItemPropertyMetadataResource();
		resource.setHref(getItemPropertyMetadataResourceURI(gatewayID,
				objectClass, propertyName));
		return resource;
	}

	/**
	 * Example: "gw1", "Lamp" and "state" give /m2m/gw1/fim/metadata/items/Lamp/properties/state.
	 */
	public static URI getItemPropertyMetadataResourceURI(String gatewayID,
			String objectClass, String propertyName) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("properties")
				.segment(propertyName)
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("properties")
				.segment(propertyName).build(gatewayID);
	}

	/**
	 * Callers pass constraints already narrowed to "properties", and each entry gets them
	 * unchanged. An empty map keeps the href but leaves entries unset.
	 */
	public static ItemPropertyMetadataCollectionResource getItemPropertyMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			Map<String, PropertyMetadata> propertiesMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemPropertyMetadataCollectionResource collection = getItemPropertyMetadataCollectionResourceLink(
				gatewayID, objectClass);

		if (!propertiesMetadata.isEmpty()) {
			// Presized to the map size because exactly one resource is added per map entry. Order
			// follows the map's iteration order.
			Collection<ItemPropertyMetadataResource> entries = new ArrayList<ItemPropertyMetadataResource>(
					propertiesMetadata.size());
			for (Map.Entry<String, PropertyMetadata> propertyMetadataEntry : propertiesMetadata
					.entrySet()) {
				entries.add(getItemPropertyMetadataResource(itemsAccessor, gatewayID,
						objectClass, propertyMetadataEntry.getKey(),
						propertyMetadataEntry.getValue(), constraints, beans));
			}

			collection.setEntries(entries);
		}

		return collection;
	}

	public static ItemPropertyMetadataCollectionResource getItemPropertyMetadataCollectionResourceLink(
			String gatewayID, String objectClass) {
		ItemPropertyMetadataCollectionResource collection = new ItemPropertyMetadataCollectionResource();
		collection.setHref(getItemPropertyMetadataCollectionResourceURI(
				gatewayID, objectClass));
		return collection;
	}

	/**
	 * Example: "gw1" and "Lamp" give /m2m/gw1/fim/metadata/items/Lamp/properties, and a null
	 * gatewayID drops the /gw1 part.
	 */
	public static URI getItemPropertyMetadataCollectionResourceURI(
			String gatewayID, String objectClass) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("properties")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("properties")
				.build(gatewayID);
	}

	/// Operation Metadata

	public static ItemOperationMetadataResource getItemOperationMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			String operationName, OperationMetadata operationMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemOperationMetadataResource resource = new ItemOperationMetadataResource();
		
		// operations without a backing method are eventable operations
		boolean eventableOperation = MetadataUtil.getOperationMethod(operationMetadata) == null;

		// The href path depends on the operation itself and not on the collection that requested
		// it. An entry built for an eventable-operations collection therefore still gets an
		// operations URI if MetadataUtil finds a method for it.
		if (constraints.include("href")) {
			if (eventableOperation)
				resource.setHref(getItemEventableOperationMetadataResourceURI(gatewayID,
						objectClass, operationName));
			else
				resource.setHref(getItemOperationMetadataResourceURI(gatewayID,
						objectClass, operationName));
		}
 
		// Name and description come first and follow the same include rules as for items.
		initBasicMetadataResourceFields(resource, operationMetadata, constraints);

		// Parameter types keep their declared order. The sub-constraints for "parametersTypes" are
		// looked up once and reused for every parameter.
		if (constraints
				.include("parametersTypes")) {
			List<TypeMetadata> parametersMetadata = operationMetadata
					.getParametersMetadata();
			if (!parametersMetadata.isEmpty()) {
				List<TypeMetadataResource> parametersMetadataResources = new ArrayList<TypeMetadataResource>(
						parametersMetadata.size());
				// Each parameter type may expand bean metadata, so an earlier parameter can turn a
				// later parameter's bean into a link through beans.
				RepresentationConstraints foundConstraints = constraints
						.findConstraintsByField("parametersTypes");
				for (TypeMetadata parameterMetadata : parametersMetadata) {
					parametersMetadataResources.add(getTypeMetadataResource(
							itemsAccessor, gatewayID, parameterMetadata, foundConstraints, beans));
				}
				resource.setParametersTypes(parametersMetadataResources);
			}
		}

		// A null return metadata omits returnType entirely.
		if (constraints.include("returnType")) {
			TypeMetadata returnMetadata = operationMetadata.getReturnMetadata();
			if (returnMetadata != null) {
				resource.setReturnType(getTypeMetadataResource(itemsAccessor,
						gatewayID, returnMetadata, constraints
								.findConstraintsByField("returnType"), beans));
			}
		}

		// Set whenever included, even if the operation names no async status property.
		if (constraints
				.include("asyncStatusPropertyName")) {
			resource.setAsyncStatusPropertyName(operationMetadata
					.getAsyncStatusProperty());
		}

		// Attributes follow the item rule: they are omitted when empty and a non-null map is
		// needed.
		if (constraints.include("attributes")) {
			Map<String, String> attributes = operationMetadata.getAttributes();
			if (!attributes.isEmpty()) {
				resource.setAttributes(attributes);
			}
		}
		
		// The event name is also governed by the eventProperties constraint, and nothing
		// event-related is set unless the operation has an event name. The property map itself is
		// set only when it is non-empty.
		if (constraints.include("eventProperties")) {
			
			if (operationMetadata.getEventName() != null) {

				resource.setEventName(operationMetadata.getEventName());
				Map<String, TypeMetadata> eProps = operationMetadata.getEventProperties();
				if (!eProps.isEmpty()) {
					// With a capacity equal to the entry count and a load factor of 1, the map
					// holds every event property without rehashing. For example, three entries
					// give a table of 4 and a threshold of 4.
					Map<String, TypeMetadataResource> eventProps = new HashMap<String, TypeMetadataResource>(eProps.size(), 1.f);
					RepresentationConstraints foundConstraints = constraints
							.findConstraintsByField("eventProperties");
					for (Map.Entry<String, TypeMetadata> e:eProps.entrySet()) {
						eventProps.put(e.getKey(), getTypeMetadataResource(
								itemsAccessor, gatewayID, e.getValue(), foundConstraints, beans));
					}
					resource.setEventProperties(eventProps);
				}
			}
		}

		return resource;
	}

	/**
	 * Always links under the operations path, whatever kind the operation is.
	 */
	public static ItemOperationMetadataResource getItemOperationMetadataResourceLink(
			String gatewayID, String objectClass, String operationName) {
		ItemOperationMetadataResource resource = new ItemOperationMetadataResource();
		resource.setHref(getItemOperationMetadataResourceURI(gatewayID,
				objectClass, operationName));
		return resource;
	}

	/**
	 * Always links under the eventableOperations path.
	 */
	public static ItemOperationMetadataResource getItemEventableOperationMetadataResourceLink(
			String gatewayID, String objectClass, String operationName) {
		ItemOperationMetadataResource resource = new ItemOperationMetadataResource();
		resource.setHref(getItemEventableOperationMetadataResourceURI(gatewayID,
				objectClass, operationName));
		return resource;
	}

	/**
	 * Example: "gw1", "Lamp" and "turnOn" give /m2m/gw1/fim/metadata/items/Lamp/operations/turnOn.
	 */
	public static URI getItemOperationMetadataResourceURI(String gatewayID,
			String objectClass, String operationName) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("operations")
				.segment(operationName).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("operations")
				.segment(operationName).build(gatewayID);
	}

	/**
	 * Differs from the operations URI only in the eventableOperations segment, for example
	 * /m2m/gw1/fim/metadata/items/Lamp/eventableOperations/turnOn.
	 */
	public static URI getItemEventableOperationMetadataResourceURI(String gatewayID,
			String objectClass, String operationName) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("eventableOperations")
				.segment(operationName).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("eventableOperations")
				.segment(operationName).build(gatewayID);
	}

	/**
	 * Every entry is built by getItemOperationMetadataResource with the same constraints and
	 * beans. An empty map leaves entries unset.
	 */
	public static ItemOperationMetadataCollectionResource getItemOperationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			Map<String, OperationMetadata> operationsMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemOperationMetadataCollectionResource collection = getItemOperationMetadataCollectionResourceLink(
				gatewayID, objectClass);

		if (!operationsMetadata.isEmpty()) {
			Collection<ItemOperationMetadataResource> entries = new ArrayList<ItemOperationMetadataResource>(
					operationsMetadata.size());
			for (Map.Entry<String, OperationMetadata> operationMetadataEntry : operationsMetadata
					.entrySet()) {
				entries.add(getItemOperationMetadataResource(itemsAccessor,
						gatewayID, objectClass, operationMetadataEntry.getKey(),
						operationMetadataEntry.getValue(), constraints, beans));
			}

			collection.setEntries(entries);
		}

		return collection;
	}

	/**
	 * Same loop as the operations collection. Only the collection's own href differs; each entry's
	 * href still follows the backing-method test.
	 */
	public static ItemOperationMetadataCollectionResource getItemEventableOperationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			Map<String, OperationMetadata> operationsMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemOperationMetadataCollectionResource collection = getItemEventableOperationMetadataCollectionResourceLink(
				gatewayID, objectClass);

		if (!operationsMetadata.isEmpty()) {
			Collection<ItemOperationMetadataResource> entries = new ArrayList<ItemOperationMetadataResource>(
					operationsMetadata.size());
			for (Map.Entry<String, OperationMetadata> operationMetadataEntry : operationsMetadata
					.entrySet()) {
				entries.add(getItemOperationMetadataResource(itemsAccessor,
						gatewayID, objectClass, operationMetadataEntry.getKey(),
						operationMetadataEntry.getValue(), constraints, beans));
			}

			collection.setEntries(entries);
		}

		return collection;
	}

	public static ItemOperationMetadataCollectionResource getItemOperationMetadataCollectionResourceLink(
			String gatewayID, String objectClass) {
		ItemOperationMetadataCollectionResource collection = new ItemOperationMetadataCollectionResource();
		collection.setHref(getItemOperationMetadataCollectionResourceURI(
				gatewayID, objectClass));
		return collection;
	}

	public static ItemOperationMetadataCollectionResource getItemEventableOperationMetadataCollectionResourceLink(
			String gatewayID, String objectClass) {
		ItemOperationMetadataCollectionResource collection = new ItemOperationMetadataCollectionResource();
		collection.setHref(getItemEventableOperationMetadataCollectionResourceURI(
				gatewayID, objectClass));
		return collection;
	}

	/**
	 * Example: "gw1" and "Lamp" give /m2m/gw1/fim/metadata/items/Lamp/operations.
	 */
	public static URI getItemOperationMetadataCollectionResourceURI(
			String gatewayID, String objectClass) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("operations")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("operations")
				.build(gatewayID);
	}

	/**
	 * Example: "gw1" and "Lamp" give /m2m/gw1/fim/metadata/items/Lamp/eventableOperations.
	 */
	public static URI getItemEventableOperationMetadataCollectionResourceURI(
			String gatewayID, String objectClass) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items")
				.segment(objectClass).segment("eventableOperations")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items")
				.segment(objectClass).segment("eventableOperations")
				.build(gatewayID);
	}

	/// Bean Metadata

	public static BeanMetadataCollectionResource getBeanMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Collection<String> classNames, RepresentationConstraints constraints,
			Collection<String> beans) {
		// Overload taking class names. Metadata is fetched here, and classes whose lookup returns
		// null are skipped, as in the item collection.
		BeanMetadataCollectionResource collection = getBeanMetadataCollectionResourceLink(
				gatewayID);

		Collection<BeanMetadataResource> entries = new LinkedList<BeanMetadataResource>();
		for (String className : classNames) {
			BeanMetadata beanMetadata = ItemsRemoteUtils.getBeanMetadata(itemsAccessor, gatewayID,
					className, true);
			if (beanMetadata != null) {
				BeanMetadataResource beanMetadataResource = getBeanMetadataResource(
						itemsAccessor, gatewayID, className, beanMetadata, constraints, beans);
				entries.add(beanMetadataResource);
			}
		}
		if (!entries.isEmpty()) {
			collection.setEntries(entries);
		}

		return collection;
	}

	/**
	 * Overload for metadata that has already been fetched. Each map key becomes both the className
	 * field and the href segment of its entry.
	 */
	public static BeanMetadataCollectionResource getBeanMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Map<String, BeanMetadata> beanMetadataMap,
			RepresentationConstraints constraints, Collection<String> beans) {
		BeanMetadataCollectionResource collection = getBeanMetadataCollectionResourceLink(
				gatewayID);

		if (!beanMetadataMap.isEmpty()) {
			Collection<BeanMetadataResource> entries = new LinkedList<BeanMetadataResource>();
			for (Map.Entry<String, BeanMetadata> beanMetadataEntry : beanMetadataMap
					.entrySet()) {
				BeanMetadataResource beanMetadataResource = getBeanMetadataResource(
						itemsAccessor, gatewayID, beanMetadataEntry.getKey(),
						beanMetadataEntry.getValue(), constraints, beans);
				entries.add(beanMetadataResource);
			}
			if (!entries.isEmpty()) {
				collection.setEntries(entries);
			}
		}

		return collection;
	}

	public static BeanMetadataCollectionResource getBeanMetadataCollectionResourceLink(
			String gatewayID) {
		BeanMetadataCollectionResource collection = new BeanMetadataCollectionResource();
		collection.setHref(getBeanMetadataCollectionResourceURI(gatewayID));
		return collection;
	}

	/**
	 * Example: "gw1" gives /m2m/gw1/fim/metadata/beans, and null gives /m2m/fim/metadata/beans.
	 */
	public static URI getBeanMetadataCollectionResourceURI(String gatewayID) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/beans")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/beans")
				.build(gatewayID);
	}

	/**
	 * className comes from the caller, not from beanMetadata, and it drives the href, the
	 * className field and the creation metadata lookup.
	 */
	public static BeanMetadataResource getBeanMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String className,
			BeanMetadata beanMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		BeanMetadataResource resource = new BeanMetadataResource();
		if (constraints.include("href")) {
			resource.setHref(getBeanMetadataResourceURI(gatewayID, className));
		}

		if (constraints.include("className")) {
			resource.setClassName(className);
		}

		// The version is read from beanMetadata, while creation metadata below is fetched
		// separately.
		if (constraints.include("version")) {
			resource.setVersion(beanMetadata.getVersion());
		}

		// Each field is rendered with the sub-constraints for "fields" and may recurse into
		// further bean metadata, reading and extending beans along the way.
		if (constraints.include("fields")) {
			Map<String, FieldMetadata> fieldsMetadata = beanMetadata.getFields();
			if (!fieldsMetadata.isEmpty()) {
				Map<String, FieldMetadataResource> fields = new HashMap<String, FieldMetadataResource>(
						fieldsMetadata.size());
				RepresentationConstraints foundConstraints = constraints
						.findConstraintsByField("fields");
				for (Map.Entry<String, FieldMetadata> beanField : fieldsMetadata.entrySet()) {
					fields.put(beanField.getKey(), getFieldMetadataResource(
							itemsAccessor, gatewayID, beanField.getValue(), foundConstraints, beans));
				}
				resource.setFields(fields);
			}
		}
		// Creation metadata is fetched again by class name. A null result omits the field;
		// otherwise expand chooses between the full resource and a link.
		if (constraints.include("creationMetadata")) {
			CreationMetadata beanCreationMetadata = ItemsRemoteUtils.getBeanCreationMetadata(itemsAccessor, gatewayID, className,
					true);
			if (beanCreationMetadata != null) {
				if (constraints.expand("creationMetadata")) {
					resource.setCreationMetadata(getBeanCreationMetadataResource(
							itemsAccessor, gatewayID, className, beanCreationMetadata,
							constraints.findConstraintsByField("creationMetadata"), beans));
				} else {
					resource.setCreationMetadata(getBeanCreationMetadataResourceLink(gatewayID, className));
				}
			}
		}

		return resource;
	}

	public static BeanMetadataResource getBeanMetadataResourceLink(
			String gatewayID, String className) {
		BeanMetadataResource resource = new BeanMetadataResource();
		resource.setHref(getBeanMetadataResourceURI(gatewayID, className));
		return resource;
	}

	/**
	 * Example: "gw1" and "Point" give /m2m/gw1/fim/metadata/beans/Point.
	 */
	public static URI getBeanMetadataResourceURI(String gatewayID, String className) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/beans")
				.segment(className).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/beans")
				.segment(className).build(gatewayID);
	}

	/// Bean Creation Metadata

	public static BeanCreationMetadataCollectionResource getBeanCreationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Collection<String> classNames, RepresentationConstraints constraints,
			Collection<String> beans) {
		BeanCreationMetadataCollectionResource collection = getBeanCreationMetadataCollectionResourceLink(
				gatewayID);

		Collection<BeanCreationMetadataResource> entries = new LinkedList<BeanCreationMetadataResource>();
		// Same skip-on-null lookup as the bean metadata collection, but through
		// getBeanCreationMetadata. There is one entry per class.
		for (String className : classNames) {
			CreationMetadata creationMetadata = ItemsRemoteUtils.getBeanCreationMetadata(itemsAccessor, gatewayID,
					className, true);
			if (creationMetadata != null) {
				BeanCreationMetadataResource creationMetadataResource = getBeanCreationMetadataResource(
						itemsAccessor, gatewayID, className, creationMetadata,
						constraints, beans);
				entries.add(creationMetadataResource);
			}
		}
		if (!entries.isEmpty()) {
			collection.setEntries(entries);
		}

		return collection;
	}

	/**
	 * Overload for creation metadata that has already been fetched, keyed by bean class name.
	 */
	public static BeanCreationMetadataCollectionResource getBeanCreationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Map<String, CreationMetadata> beanCreationMetadataMap,
			RepresentationConstraints constraints, Collection<String> beans) {
		BeanCreationMetadataCollectionResource collection = getBeanCreationMetadataCollectionResourceLink(
				gatewayID);

		if (!beanCreationMetadataMap.isEmpty()) {
			Collection<BeanCreationMetadataResource> entries = new LinkedList<BeanCreationMetadataResource>();
			for (Map.Entry<String, CreationMetadata> creationMetadataEntry : beanCreationMetadataMap
					.entrySet()) {
				BeanCreationMetadataResource creationMetadataResource = getBeanCreationMetadataResource(
						itemsAccessor, gatewayID, creationMetadataEntry.getKey(),
						creationMetadataEntry.getValue(), constraints, beans);
				entries.add(creationMetadataResource);
			}
			if (!entries.isEmpty()) {
				collection.setEntries(entries);
			}
		}

		return collection;
	}

	public static BeanCreationMetadataCollectionResource getBeanCreationMetadataCollectionResourceLink(
			String gatewayID) {
		BeanCreationMetadataCollectionResource collection = new BeanCreationMetadataCollectionResource();
		collection.setHref(getBeanCreationMetadataCollectionResourceURI(gatewayID));
		return collection;
	}

	/**
	 * Example: "gw1" gives /m2m/gw1/fim/metadata/beans/creation.
	 */
	public static URI getBeanCreationMetadataCollectionResourceURI(
			String gatewayID) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/beans/creation")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/beans/creation")
				.build(gatewayID);
	}

	/**
	 * Version and fields come from the helper shared with item creation metadata.
	 */
	public static BeanCreationMetadataResource getBeanCreationMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String className,
			CreationMetadata creationMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		BeanCreationMetadataResource resource = new BeanCreationMetadataResource();
		if (constraints.include("href")) {
			resource.setHref(getBeanCreationMetadataResourceURI(gatewayID,
					className));
		}

		// This runs before className and factory, so fields may already have expanded beans
		// recorded in beans.
		initBasicCreationMetadataResourceFields(itemsAccessor, gatewayID, resource, creationMetadata,
				constraints, beans);

		if (constraints.include("className")) {
			resource.setClassName(className);
		}

		// Here factory is only the factory UID as returned by getFactoryUID. Item creation
		// metadata instead turns the factory into an item resource or link.
		if (constraints.include("factory")) {
			resource.setFactory(creationMetadata.getFactoryUID());
		}

		return resource;
	}

	public static BeanCreationMetadataResource getBeanCreationMetadataResourceLink(
			String gatewayID, String className) {
		BeanCreationMetadataResource resource = new BeanCreationMetadataResource();
		resource.setHref(getBeanCreationMetadataResourceURI(gatewayID, className));
		return resource;
	}

	public static URI getBeanCreationMetadataResourceURI(String gatewayID,
			String className) {
		// Example: "gw1" and "Point" give /m2m/gw1/fim/metadata/beans/creation/Point.
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/beans/creation")
				.segment(className).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/beans/creation")
				.segment(className).build(gatewayID);
	}

	/// Item Creation Metadata

	public static ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Collection<String> objectClass, RepresentationConstraints constraints,
			Collection<String> beans) {
		ItemCreationMetadataCollectionResource collection = getItemCreationMetadataCollectionResourceLink(
				gatewayID);
		Collection<ItemCreationMetadataResource> entries = new LinkedList<ItemCreationMetadataResource>();
		// A class can have several creation metadata entries, and each gets its own resource in
		// one flat list. Classes whose lookup returns null contribute nothing.
		for (String objectClassName : objectClass) {
			Collection<CreationMetadata> creationsMetadata = ItemsRemoteUtils.getItemCreationMetadata(itemsAccessor, gatewayID,
					objectClassName, true);
			if (creationsMetadata != null) {
				for (CreationMetadata creationMetadata : creationsMetadata) {
					entries.add(getItemCreationMetadataResource(itemsAccessor, gatewayID,
							objectClassName, creationMetadata, constraints, beans));

				}
			}
		}
		if (!entries.isEmpty()) {
			collection.setEntries(entries);
		}

		return collection;
	}

	/**
	 * Map overload: each key is an object class, and every creation metadata in its value becomes
	 * an entry in one flat list across classes. Values must be non-null collections because they
	 * are iterated directly.
	 */
	public static ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			Map<String, Collection<CreationMetadata>> creationMetadataMap,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemCreationMetadataCollectionResource collection = getItemCreationMetadataCollectionResourceLink(
				gatewayID);

		Collection<ItemCreationMetadataResource> entries = new LinkedList<ItemCreationMetadataResource>();
		for (Map.Entry<String, Collection<CreationMetadata>> creationMetadataMapEntry : creationMetadataMap
				.entrySet()) {
			Collection<CreationMetadata> creationsMetadata = creationMetadataMapEntry.getValue();
			String objectClass = creationMetadataMapEntry.getKey();

			for (CreationMetadata tempCreationMetadata : creationsMetadata) {
				ItemCreationMetadataResource resource = getItemCreationMetadataResource(
						itemsAccessor, gatewayID, objectClass, tempCreationMetadata,
						constraints, beans);
				entries.add(resource);
			}

		}
		if (!entries.isEmpty()) {
			collection.setEntries(entries);
		}

		return collection;
	}

	public static ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResourceLink(
			String gatewayID) {
		ItemCreationMetadataCollectionResource collection = new ItemCreationMetadataCollectionResource();
		collection.setHref(getItemCreationMetadataCollectionResourceURI(
				gatewayID));
		return collection;
	}

	/**
	 * Example: "gw1" gives /m2m/gw1/fim/metadata/items/creation.
	 */
	public static URI getItemCreationMetadataCollectionResourceURI(
			String gatewayID) {
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items/creation")
				.build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items/creation")
				.build(gatewayID);
	}

	/**
	 * Per-class overload used by the item metadata resource. Its href is the per-class creation
	 * URI, not the global one.
	 */
	public static ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			Collection<CreationMetadata> itemsCreationMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		ItemCreationMetadataCollectionResource collection = getItemCreationMetadataCollectionResourceLink(
				gatewayID, objectClass);

		// An empty collection keeps the per-class href but leaves entries unset.
		if (!itemsCreationMetadata.isEmpty()) {
			Collection<ItemCreationMetadataResource> entries = new ArrayList<ItemCreationMetadataResource>(
					itemsCreationMetadata.size());
			for (CreationMetadata creationMetadata : itemsCreationMetadata) {
				entries.add(getItemCreationMetadataResource(itemsAccessor, gatewayID,
						objectClass, creationMetadata, constraints, beans));
			}

			if (!entries.isEmpty()) {
				collection.setEntries(entries);
			}
		}

		return collection;
	}

	public static ItemCreationMetadataCollectionResource getItemCreationMetadataCollectionResourceLink(
			String gatewayID, String objectClass) {
		ItemCreationMetadataCollectionResource collection = new ItemCreationMetadataCollectionResource();
		collection.setHref(getItemCreationMetadataCollectionResourceURI(
				gatewayID, objectClass));
		return collection;
	}

	public static URI getItemCreationMetadataCollectionResourceURI(
			String gatewayID, String objectClass) {
		// Example: "gw1" and "Lamp" give /m2m/gw1/fim/metadata/items/creation/Lamp.
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items/creation")
				.segment(objectClass).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items/creation")
				.segment(objectClass).build(gatewayID);
	}

	/**
	 * The factory UID is used twice: as the last href segment and as the item identifier for the
	 * factory lookup.
	 */
	public static ItemCreationMetadataResource getItemCreationMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID, String objectClass,
			CreationMetadata creationMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		String factoryID = creationMetadata.getFactoryUID();

		ItemCreationMetadataResource resource = new ItemCreationMetadataResource();
		if (constraints.include("href")) {
			resource.setHref(getItemCreationMetadataResourceURI(gatewayID,
					objectClass, factoryID));
		}

		// objectClass comes from the caller, so every creation entry of one class carries the same
		// value.
		if (constraints.include("objectClass")) {
			resource.setObjectClass(objectClass);
		}

		initBasicCreationMetadataResourceFields(itemsAccessor, gatewayID, resource, creationMetadata,
				constraints, beans);

		// The factory lookup is attempted only when constraints include factory.
		initCreationMetadataResourceFactoryField(resource, itemsAccessor, gatewayID,
				factoryID, constraints);

		return resource;
	}

	public static ItemCreationMetadataResource getItemCreationMetadataResourceLink(
			String gatewayID, String objectClass, String factoryID) {
		ItemCreationMetadataResource resource = new ItemCreationMetadataResource();
		resource.setHref(getItemCreationMetadataResourceURI(gatewayID,
				objectClass, factoryID));
		return resource;
	}

	public static URI getItemCreationMetadataResourceURI(String gatewayID,
			String objectClass, String factoryID) {
		// Example: "gw1", "Lamp" and factory "f1" give
		// /m2m/gw1/fim/metadata/items/creation/Lamp/f1.
		return gatewayID == null ? UriBuilder
				.fromPath("/m2m/fim/metadata/items/creation")
				.segment(objectClass).segment(factoryID).build() : UriBuilder
				.fromPath("/m2m/{gatewayID}/fim/metadata/items/creation")
				.segment(objectClass).segment(factoryID).build(gatewayID);
	}

	/// Type Metadata

	public static TypeMetadataResource getTypeMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			TypeMetadata typeMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		// A type resource has no href. All of its content comes from the shared type filling,
		// which includes optional bean metadata.
		TypeMetadataResource resource = new TypeMetadataResource();
		initTypeMetadataResourceFields(resource, itemsAccessor, gatewayID,
				typeMetadata, constraints, beans);
		return resource;
	}

	/// Field Metadata

	public static FieldMetadataResource getFieldMetadataResource(
			ItemsAccessor itemsAccessor, String gatewayID,
			FieldMetadata fieldMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		// A field resource adds readable and writable flags on top of the type data.
		FieldMetadataResource resource = new FieldMetadataResource();

		initFieldMetadataResourceFields(itemsAccessor, gatewayID,
				resource, fieldMetadata, constraints, beans);

		return resource;
	}

	/**
	 * Each enumeration constant becomes its own one-entry map, in list order. For example,
	 * constants ON with value "1" and OFF with "0" give [{ON=1}, {OFF=0}]. The singleton maps
	 * cannot be modified afterwards.
	 */
	public static List<Map<String, String>> getEnumerationFieldsMetadataResource(
			List<EnumConstMetadata> enumerationFieldsMetadata) {
		List<Map<String, String>> enumerationFiledsMetadataResources = new ArrayList<Map<String, String>>(
				enumerationFieldsMetadata.size());
		for (EnumConstMetadata enumerationFieldMetadata : enumerationFieldsMetadata) {
			enumerationFiledsMetadataResources
					.add(Collections.singletonMap(
							enumerationFieldMetadata.getName(),
							enumerationFieldMetadata.getValue()));
		}

		return enumerationFiledsMetadataResources;
	}

	/**
	 * Copies name and description whenever they are included, even when they are null.
	 */
	private static void initBasicMetadataResourceFields(
			BasicMetadataResource resource, Details basicMetadata,
			RepresentationConstraints constraints) {
		if (constraints.include("name")) {
			resource.setName(basicMetadata.getName());
		}
		if (constraints.include("description")) {
			resource.setDescription(basicMetadata.getDescription());
		}
	}

	/**
	 * Shared by item and bean creation resources, whose own fields such as href, className and
	 * factory are set by the callers.
	 */
	private static void initBasicCreationMetadataResourceFields(
			ItemsAccessor itemsAccessor, String gatewayID, 
			BasicCreationMetadataResource resource,
			CreationMetadata basicCreationMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		
		if (constraints.include("version")) {
			resource.setVersion(basicCreationMetadata.getVersion());
		}
		// Fields recurse through getFieldMetadataResource with the sub-constraints for "fields",
		// so bean expansion inside them shares beans with the rest of the response.
		if (constraints.include("fields")) {
			Map<String, FieldMetadata> fieldsMetadata = basicCreationMetadata
					.getFields();
			if (!fieldsMetadata.isEmpty()) {
				Map<String, FieldMetadataResource> fields = new HashMap<String, FieldMetadataResource>(
						fieldsMetadata.size());
				RepresentationConstraints foundConstraints = constraints
						.findConstraintsByField("fields");
				for (Map.Entry<String, FieldMetadata> fieldMetadata : fieldsMetadata
						.entrySet()) {
					fields.put(
							fieldMetadata.getKey(),
							getFieldMetadataResource(itemsAccessor, gatewayID,
									fieldMetadata.getValue(), foundConstraints, beans));
				}
				resource.setFields(fields);
			}
		}
	}

	/**
	 * Scalar type data is copied whenever it is included, even when null. Enumeration is set only
	 * when a constant list exists, and bean metadata is handled last.
	 */
	private static void initTypeMetadataResourceFields(
			TypeMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, TypeMetadata typeMetadata,
			RepresentationConstraints constraints, Collection<String> beans) {
		initBasicMetadataResourceFields(resource, typeMetadata, constraints);

		if (constraints.include("type")) {
			resource.setType(typeMetadata.getType());
		}
		// classes is copied as is. The bean step below reads its last element.
		if (constraints.include("classes")) {
			resource.setClasses(typeMetadata.getClasses());
		}
		if (constraints.include("regex")) {
			resource.setRegex(typeMetadata.getRegex());
		}
		if (constraints.include("min")) {
			resource.setMin(typeMetadata.getMin());
		}
		if (constraints.include("max")) {
			resource.setMax(typeMetadata.getMax());
		}
		if (constraints.include("step")) {
			resource.setStep(typeMetadata.getStep());
		}
		if (constraints.include("enumeration")) {
			List<EnumConstMetadata> enumerationFieldsMetadata = typeMetadata
					.getEnumConsts();
			// A null list omits enumeration, while an empty list produces an empty enumeration.
			if (enumerationFieldsMetadata != null) {
				resource.setEnumeration(getEnumerationFieldsMetadataResource(
						enumerationFieldsMetadata));
			}
		}

		initTypeMetadataResourceBeanMetadata(itemsAccessor, gatewayID, resource, typeMetadata,
				constraints, beans);
	}

	private static void initTypeMetadataResourceBeanMetadata(
			ItemsAccessor itemsAccessor, String gatewayID,
			TypeMetadataResource resource, TypeMetadata typeMetadata,
			RepresentationConstraints constraints,
			Collection<String> beans) {
		// Bean metadata is considered only for BEAN and ITEM types, and it needs classes to be
		// non-empty because its last element is read.
		if ((typeMetadata.getType() == TypeMetadata.Type.BEAN || typeMetadata.getType() == TypeMetadata.Type.ITEM)
				&& constraints.include("beanMetadata")) {
			List<String> classNames = typeMetadata.getClasses();
			// most specific class is at the end
			String className = classNames.get(classNames.size() - 1);
			// Array notation is cut off so an array type links to its element class. For example,
			// "a.b.Point[]" becomes "a.b.Point", and "a.b.Point[][]" becomes the same.
			int arraySymbolIndex = className.indexOf('[');
			if (arraySymbolIndex != -1) {
				className = className.substring(0, arraySymbolIndex);
			}

			// Without bean metadata only a link can be given, whatever the expand setting.
			BeanMetadata beanMetadata = typeMetadata.getBean();
			if (beanMetadata != null) {
				if (constraints.expand("beanMetadata")) {
					// beans holds the classes already expanded in this response, and a repeated
					// class gets only a link. The class is added before recursing, so a bean
					// referring to itself through its own fields is linked at the inner level
					// rather than expanded again. With null beans nothing is tracked and every
					// occurrence is expanded.
					if (beans != null &&  beans.contains(className)) {
						resource.setBeanMetadata(getBeanMetadataResourceLink(gatewayID, className));
					} else {
						if (beans != null) {
							beans.add(className);
						}
						// The nested bean gets the sub-constraints for "beanMetadata", so how deep
						// its fields expand is controlled separately from the surrounding type.
						resource.setBeanMetadata(getBeanMetadataResource(itemsAccessor, gatewayID,
							className, beanMetadata, constraints.findConstraintsByField("beanMetadata"), beans));
					}
				} else {
					resource.setBeanMetadata(getBeanMetadataResourceLink(gatewayID, className));
				}
			} else {
				resource.setBeanMetadata(getBeanMetadataResourceLink(gatewayID, className));
			}
		}
	}

	/**
	 * Type data is filled first. Writable and readable are then derived only from whether a setter
	 * and a getter exist.
	 */
	private static void initFieldMetadataResourceFields(
			ItemsAccessor itemsAccessor, String gatewayID, FieldMetadataResource resource,
			FieldMetadata fieldMetadata, RepresentationConstraints constraints,
			Collection<String> beans) {
		initTypeMetadataResourceFields(resource, itemsAccessor, gatewayID, fieldMetadata,
				constraints, beans);

		if (constraints.include("writable")) {
			resource.setWritable(fieldMetadata.getSetter() != null);
		}
		if (constraints.include("readable")) {
			resource.setReadable(fieldMetadata.getGetter() != null);
		}
	}

	/**
	 * The factory item is fetched whenever factory is included, even when only a link will be
	 * produced. A null item leaves the field unset, while a SecurityException falls back to a link
	 * built from the UID alone.
	 */
	private static void initCreationMetadataResourceFactoryField(
			ItemCreationMetadataResource resource, ItemsAccessor itemsAccessor,
			String gatewayID, String factoryID,
			RepresentationConstraints constraints) {
		if (constraints.include("factory")) {
			try {
				FunctionalItem factory = itemsAccessor.getItem(gatewayID, factoryID);
				if (factory != null) {
					if (constraints.expand("factory")) {
						// The expanded factory uses the sub-constraints for "factory" and passes 0
						// as the last argument of getItemResource.
						resource.setFactory(ItemResourceFactory.getItemResource(
								itemsAccessor, gatewayID, factory,
								constraints.findConstraintsByField("factory"), 0));
					} else {
						resource.setFactory(ItemResourceFactory
								.getItemResourceLink(gatewayID, factoryID));
					}
				}
			} catch (SecurityException se) {
				// Logged only at debug level. The caller still receives a normal resource, with a
				// link in place of the factory.
				LOGGER.debug(
						"Insufficient permissions to get functional item factory with identifier "
								+ factoryID
								+ ". Only factory resource link will be included in the ItemCreationMetadatResource representation.",
						se);

				resource.setFactory(ItemResourceFactory.getItemResourceLink(gatewayID,
						factoryID));
			}
		}
	}

}
