package com.hg.osgi.fwk.management.resources.services;

import com.hg.osgi.fwk.management.resources.constants.ResourceManagementConstants;
import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Functional item admin service for resources.
 * 
 */
@Item
@Name("Resource Administration Service")
@Version("1.1.0")
@SwaggerUID(value = ResourceManagementConstants.RESOURCE_FACTORY_UID, prefixOperationId = "resourceAdmin")
public interface ResourceAdminService extends ExtendedFunctionalItemAdmin<ResourceItem> {

	/**
	 * Create a {@link ResourceItem} from specified resource and return newly
	 * created reference (which is the created item uid that can be used to build
	 * an URL to access the resource)
	 * 
	 * @param resource the resource (uploaded content)
	 * @param itemData a set of key/values identifying this resource
	 * @return the created reference
	 */
	String createResource(InputStream resource, Map<String, Object> itemData);

	/**
	 * Creates a thumbnail for the given resource and updates the corresponding
	 * ResourceItem
	 * 
	 * @param uid the resource item uid
	 */
	void createThumbnail(String uid);

	/**
	 * Updates a previously created {@link ResourceItem} if specified reference
	 * exists, else create new resource item, identified by specified reference and
	 * set data with given data
	 * 
	 * @param reference the resource item reference to update
	 * @param resource the resource (uploaded content)
	 * @param itemData a set of key/values identifying this resource
	 * @return the reference of the updated resource item
	 * @throws IOException
	 */
	String updateResource(String reference, InputStream resource, Map<String, Object> itemData) throws IOException;

	/**
	 * Returns the resource file corresponding to the given resource UID if any,
	 * else returns null.
	 * 
	 * @param resourceUid the resource UID.
	 * @return the resource file or {@code null}.
	 */
	File getResourceFile(String resourceUid);

	/**
	 * Get list of existing resources with specific filters (associated functional
	 * item uid, resource type)
	 * 
	 * @param itemData a set of key/values identifying this resource
	 * @param associatedItemUID the associated functional item uid
	 * @param resourceType the resource type
	 * @return {@link List} of resource item names responding to the criteria.
	 */
	@Operation
	@Description("Get all resource items if itemData is ok")
	List<String> getResources(Map<String, String> itemData, String associatedItemUID, ResourceType resourceType);

	/**
	 * Get a sorted list of resources items
	 * 
	 * @param parameters the resource item properties
	 * @return {@link List} of resource items bean
	 */
	@Operation
	@Description("Get a sorted list of resource items")
	List<ResourceItemBean> getSortedResources(Map<String, String> parameters);

	/**
	 * Get the path of the storage location
	 * 
	 * @return A {@link String} representing the path of the storage location
	 */
	String getResourceFolder();

	/**
	 * Associate a functional item to a resource
	 * 
	 * @param resourceUid the resource item uid
	 * @param associatedItemUid the associated functional item uid
	 */
	void TagRelatedResource(String resourceUid, String associatedItemUid);

	/**
	 * Returns the thumbnail file corresponding to the given resource UID if any,
	 * else returns null.
	 * 
	 * @param uid the resource UID.
	 * @return the thumbnail file or {@code null}.
	 */
	File getThumbnailFile(String uid);

}
