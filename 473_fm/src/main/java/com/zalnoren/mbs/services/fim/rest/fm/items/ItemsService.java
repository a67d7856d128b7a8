/*
 * JAX-RS sub-resource for items with no class-level path of its own; ItemManagementService mounts
 * it under items, so these paths resolve below /m2m/fim/items. GET methods read an item, its
 * references, properties or operations by the itemID path segment, and PUT methods change
 * attributes, set a property or invoke an operation. Every method returns a raw Response, so
 * status and entity are chosen by the implementation.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items;

import com.zalnoren.mbs.services.fim.rest.fm.items.operations.ItemOperationResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.properties.ItemPropertyResource;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemsService {

	@GET
	Response getItems() throws WebApplicationException;

	@GET
	@Path("{itemID}")
	Response getItem(@PathParam("itemID") String itemID) throws WebApplicationException;

	/**
	 * The unannotated attributes parameter receives the request body as the entity.
	 */
	@PUT
	@Path("{itemID}")
	Response updateItem(@PathParam("itemID") String itemID, Map<String, ?> attributes) throws WebApplicationException;

	@GET
	@Path("{itemID}/references")
	Response getItemReferences(@PathParam("itemID") String itemID) throws WebApplicationException;

	@GET
	@Path("{itemID}/properties")
	Response getItemProperties(@PathParam("itemID") String itemID) throws WebApplicationException;

	@GET
	@Path("{itemID}/properties/{propertyName}")
	Response getItemProperty(@PathParam("itemID") String itemID, @PathParam("propertyName") String propertyName)
			throws WebApplicationException;

	@PUT
	@Path("{itemID}/properties/{propertyName}")
	Response setItemProperty(@PathParam("itemID") String itemID, @PathParam("propertyName") String propertyName,
			ItemPropertyResource property) throws WebApplicationException;

	@GET
	@Path("{itemID}/operations")
	Response getItemOperations(@PathParam("itemID") String itemID) throws WebApplicationException;

	@GET
	@Path("{itemID}/operations/{operationName}")
	Response getItemOperation(@PathParam("itemID") String itemID, @PathParam("operationName") String operationName)
			throws WebApplicationException;

	/**
	 * Invocation uses PUT on the operation path, with arguments carried in the
	 * ItemOperationResource body rather than in the URL.
	 */
	@PUT
	@Path("{itemID}/operations/{operationName}")
	Response invokeItemOperation(@PathParam("itemID") String itemID, @PathParam("operationName") String operationName,
			ItemOperationResource operation) throws WebApplicationException;

}
