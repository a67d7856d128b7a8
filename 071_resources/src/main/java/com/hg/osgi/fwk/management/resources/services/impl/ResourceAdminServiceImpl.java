/*
 * Manages resource items: it stores an uploaded stream through the storage service and creates an
 * item whose path points at the stored file. It also keeps lookup indexes of the items that are
 * currently bound as services. bindResourceItem and unbindResourceItem maintain a uid map of every
 * bound item and a newest-first set of beans for image and video items. Lookup, filtering,
 * thumbnail tagging and removal all read these two collections, so an item can be found only after
 * it has been bound. Removing an item deletes its stored file and its thumbnail item before the
 * inherited removal runs.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.management.resources.services.ResourceItemBean;
import com.hg.osgi.fwk.management.resources.services.StorageService;
import com.hg.osgi.fwk.management.resources.utils.ResourceAdminUtils;
import com.hg.osgi.fwk.utils.fim.services.abs.AbstractExtendedFunctionalItemAdmin;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * The resource service implementation that manage a component instance.
 *
 */
@Component(service = {})
public class ResourceAdminServiceImpl extends AbstractExtendedFunctionalItemAdmin<ResourceItem>
		implements ResourceAdminService {

	@Reference
	ThreadPoolManager		threadPoolManager;
	@Reference
	StorageService			storageService;

	// The wrappers synchronize single calls only; iterating still requires holding the
	// collection's lock, as getResources and refreshResourceItemBean do.
	Map<String, ResourceItem>											resourceItems						= Collections.synchronizedMap(new HashMap<>());
	// Newest timestamp first, with null beans after all others. A TreeSet treats elements that
	// compare equal as duplicates, so a bean with the same timestamp as one already present is not
	// added.
	Set<ResourceItemBean>												sortedByCreationDateResourceItems	= Collections.synchronizedSet(new TreeSet<>(Comparator.nullsLast(new ResourceItemBeanComparator())));

	public ResourceAdminServiceImpl() {
		super("fim:resources:admin");
	}

	@Override
	public String createResource(InputStream is, Map<String, Object> metadata) {
		String uid = null;
		ResourceItem item = null;
		if (is != null && metadata != null) {
			String path = processStorage(is, metadata);
			if (path != null) {
				item = processItemCreation(metadata, path);
				uid = item.getUID();
			}

		}
		return uid;
	}

	// Only image and video items get a thumbnail. The task runs on the thread pool under a name
	// that includes the uid, so this method returns before the task finishes; unknown uids are
	// ignored.
	public void createThumbnail(String uid) {
		ResourceItem item = resourceItems.get(uid);
		if (item != null) {
			ResourceType type = item.getResourceType();
			if (type == ResourceType.IMG || type == ResourceType.VIDEO) {
				threadPoolManager.execute(new ThumbnailGenerator(item, this), "Generating_Thumbnail_For_" + item.getUID());
			}
		}
	}

	private ResourceItem processItemCreation(Map<String, Object> metadata, String path) {
		metadata.put("path", path);
		return create(ResourceItem.class.getName(), metadata);
	}

	/**
	 * Stores the stream with the storage type given in the metadata and returns the stored path.
	 */
	private String processStorage(InputStream is, Map<String, Object> metadata) {
		// A missing storageType entry makes toString throw NullPointerException; resourceType and
		// fileName are cast without any check.
		StorageType storageType = StorageType.getStorageType(metadata.get("storageType").toString());
		return storageService.storeResource(storageType, is, (ResourceType) metadata.get("resourceType"), (String) metadata.get("fileName"));
	}

	/**
	 * {@inheritDoc}}
	 */
	@Override
	protected ResourceItem createFunctionalItemInternal(String className, Map<String, ?> creationProperties) {
		checkFunctionalItemsClass(className);
		return createResourceItem(creationProperties);
	}

	/**
	 * Creates a {@link ResourceItemImpl }.
	 */
	private ResourceItem createResourceItem(Map<String, ?> configurationProperties) {
		return new ResourceItemImpl(createItemUID(), configurationProperties, this);
	}

	/**
	 * Returns the configuration properties persistence prefix
	 */
	protected String getPrefixItemUID() {
		return "fim:resources:items:";
	}

	/**
	 * Register the persistant {@link ResourceItem} with specified uid. If an error occurs in the process of restoring - log it and keep processing the others.
	 */
	protected void restoreFunctionalItem(String uid, BundleContext bc) {
		// Only SecurityException is caught here; any other exception reaches the caller.
		logger.debug("[FACTORY] registerFunctionalItem(): register the persistant FI with UID: {}", uid);
		try {
			ResourceItem resourceItem = new ResourceItemImpl(uid, null, this);
			registerFunctionalItem(resourceItem, bc);
		} catch (SecurityException ex) {
			logger.error("Error registering group {}", uid, ex);
		}
	}

	/**
	 * {@inheritDoc}}
	 */
	protected Class<ResourceItem> functionalItemClass() {
		return ResourceItem.class;
	}

	/**
	 * {@inheritDoc}}
	 */
	public Set<String> getSupportedClasses() {
		Set<String> classes = new HashSet<>();
		classes.add(ResourceItem.class.getName());
		return classes;
	}

	public File getResourceFile(String uid) {
		return ResourceAdminUtils.getResourceFile(uid, bundleContext, storageService);
	}

	// Returns null when the uid is not bound or the item has no thumbnail; otherwise the thumbnail
	// is resolved like any other resource, by its own uid.
	public File getThumbnailFile(String resourceUid) {
		String thumbnailUid = null;
		ResourceItem item = resourceItems.get(resourceUid);
		if (item != null) {
			thumbnailUid = item.getThumbnailUid();
		}
		if (thumbnailUid == null) {
			return null;
		}
		return ResourceAdminUtils.getResourceFile(thumbnailUid, bundleContext, storageService);
	}

	@Override
	public void remove(String uid) {
		// Cleanup runs before the inherited removal and needs the item to still be present in
		// resourceItems.
		processBeforeRemove(uid);
		super.remove(uid);
	}

	// For a bound item, the map carries the removed uid, its associated item uid and its
	// additional information; an unknown uid yields an empty map.
	protected Map<String, Object> createEventProperties(String functionalItemUID) {
		Map<String, Object> props = new HashMap<>();
		ResourceItem resource = resourceItems.get(functionalItemUID);
		if (resource != null) {
			props.put("remove", functionalItemUID);
			props.put("associatedItemUID", resource.getAssociatedItemUID());
			props.put("itemAdditionalInformation", resource.getItemAdditionalInformation());
		}
		return props;
	}

	// The new stream is stored first, and only for a bound uid is the old file deleted and the
	// item repointed. For an unknown uid the new file stays stored and its path is still returned;
	// the sorted beans are not touched here.
	public String updateResource(String uid, InputStream is, Map<String, Object> metadata) throws IOException {
		String path = processStorage(is, metadata);
		ResourceItem item = resourceItems.get(uid);
		if (item != null) {
			storageService.removeResource(item.getStorageType(), item.getPath());
			item.setPath(path);
		} else {
			logger.warn("No resource item found with uid {} for the current user", uid);
		}

		return path;
	}

	// The thumbnail is itself a resource item, so it goes through remove, which deletes its file
	// and in turn its own thumbnail. Any failure there is logged and does not stop the parent's
	// removal.
	private void processBeforeRemove(String uid) {
		ResourceItem item = resourceItems.get(uid);
		if (item != null) {
			removeFileToResourceItem(item);
			if (item.getThumbnailUid() != null) {
				try {
					remove(item.getThumbnailUid());
				} catch (Exception e) {
					logger.info("The thumbnail has already been removed by another way (even if it should not)", e);
				}
			}

		}
	}

	// A failed delete is only logged, so the removal of the item still proceeds.
	private void removeFileToResourceItem(ResourceItem item) {
		try {
			storageService.removeResource(item.getStorageType(), item.getPath());
		} catch (IOException e) {
			logger.warn("Impossible to delete file for ResourceItem " + item.getUID(), e);
		}
	}

	// All three filters must pass, and a null or empty filter argument matches every item. The
	// loop holds the map's lock because iterating over the values of a synchronized map is not
	// guarded by the wrapper.
	public List<String> getResources(Map<String /*property name*/, String /*property value*/> itemData, String associatedItemUID, ResourceType resourceType) {
		List<String> resourceItemsRes = new ArrayList<>();
		synchronized (resourceItems) {
			for (ResourceItem resourceItem : resourceItems.values()) {
				if (resourceItem != null) {
					if (filterResourceType(resourceItem, resourceType) && filterItemData(resourceItem, itemData) && filterAssociatedItemUid(resourceItem, associatedItemUID)) {
						resourceItemsRes.add(resourceItem.getUID());
					}
				}
			}
		}
		return resourceItemsRes;
	}

	// Every requested key must be present in the item's data with an equal value. For example, the
	// filter {lang=en} matches the data {lang=en, size=2}, but not {lang=fr} and not an item with
	// no data.
	private boolean filterItemData(ResourceItem resourceItem, Map<String, String> itemData) {
		if (itemData == null || itemData.size() == 0) {
			return true;
		}
		for (Map.Entry<String, String> entry : itemData.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (resourceItem.getItemData() == null || resourceItem.getItemData().get(key) == null || !resourceItem.getItemData().get(key).equals(value)) {
				return false;
			}
		}
		return true;
	}

	private boolean filterAssociatedItemUid(ResourceItem resourceItem, String associatedItemUID) {
		if (associatedItemUID == null || "".equals(associatedItemUID)) {
			return true;
		}
		return resourceItem.getAssociatedItemUID() != null && resourceItem.getAssociatedItemUID().equals(associatedItemUID);
	}

	private boolean filterResourceType(ResourceItem resourceItem, ResourceType resourceType) {
		if (resourceType == null) {
			return true;
		}
		return resourceItem.getResourceType() != null && resourceItem.getResourceType().equals(resourceType);
	}

	public String getResourceFolder() {
		return storageService.getResourceFolder(StorageType.FILESYSTEM);
	}

	@Override
	public void TagRelatedResource(String uid, String thumbnailUid) {
		ResourceItem item = resourceItems.get(uid);
		if (item != null) {
			item.setThumbnailUid(thumbnailUid);
			refreshResourceItemBean(item);
		}
	}

	@Reference(service = ResourceItem.class, cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "unbindResourceItem")
	protected void bindResourceItem(ResourceItem resourceItem) {
		if (resourceItem != null) {
			logger.debug("ResourceAdmin: new resourceItem bound: {0}.", resourceItem.getUID());
			resourceItems.put(resourceItem.getUID(), resourceItem);
			ResourceType resourceType = resourceItem.getResourceType();
			if (resourceType == ResourceType.IMG || resourceType == ResourceType.VIDEO) {
				sortedByCreationDateResourceItems.add(new ResourceItemBean(resourceItem));
			}
		}
	}

	protected void unbindResourceItem(ResourceItem resourceItem) {
		if (resourceItem != null) {
			logger.debug("ResourceAdmin: existing resourceItem unbound: {0}.", resourceItem.getUID());
			resourceItems.remove(resourceItem.getUID());
			// The bean is matched by uid.
			sortedByCreationDateResourceItems.removeIf(i -> i.getUid().equals(resourceItem.getUID()));
		}
	}

	// With no parameters, every bean is returned newest first. Otherwise beans are filtered by
	// type and associatedItemUID, reversed to oldest first when orderBy is ASC, and then paged
	// when both offset and limit are given. With 10 beans, offset 8 and limit 5 return the last 2,
	// while offset 12 returns null. A non-numeric offset or limit throws NumberFormatException.
	public List<ResourceItemBean> getSortedResources(Map<String, String> parameters) {
		List<ResourceItemBean> res = null;
		if (parameters == null || parameters.isEmpty()) {
			logger.debug("Resource Admin: no parameters set, so return all the items.");
			// When no parameter is set we provide all the resources.
			res = new ArrayList<ResourceItemBean>(sortedByCreationDateResourceItems);
		} else {
			// otherwise, build a predicate to filter the resource items with the parameters.
			res = new ArrayList<ResourceItemBean>(sortedByCreationDateResourceItems);
			Predicate<ResourceItemBean> searchPredicate = buildPredicate(parameters);
			if (searchPredicate != null) {
				res = res.stream().filter(searchPredicate).collect(Collectors.toList());
			}

			//sort the items.
			if (parameters.containsKey("orderBy") && parameters.get("orderBy").equals("ASC")) {
				Collections.reverse(res);
			}

			//handle the offset and the limit parameters.
			if (!res.isEmpty() && parameters.containsKey("offset") && parameters.containsKey("limit")) {
				int offset = Integer.parseInt(parameters.get("offset"));
				int limit = Integer.parseInt(parameters.get("limit"));
				if (offset + limit <= res.size()) {
					res = res.subList(offset, offset + limit);
				} else if (offset < res.size()) {
					res = res.subList(offset, res.size());
				} else {
					res = null;
				}
			}
		}
		return res;
	}

	// The type parameter lists ResourceType names separated by '|', such as IMG|VIDEO, and an
	// unknown name makes valueOf throw IllegalArgumentException. When both parameters are given,
	// both must match; when neither is given, null is returned and nothing is filtered.
	private Predicate<ResourceItemBean> buildPredicate(Map<String, String> parameters) {
		String type = parameters.get("type");
		String itemId = parameters.get("associatedItemUID");
		Predicate<ResourceItemBean> searchPredicate = null;
		if (type != null && !type.isEmpty()) {
			List<ResourceType> resType = new ArrayList<>();
			for (String rT : type.split("\\|")) {
				resType.add(ResourceType.valueOf(rT));
			}
			if (itemId != null && !itemId.isEmpty()) {
				searchPredicate = item -> (itemId.equals(item.getAssociatedItemUID()) && resType.contains(item.getResourceType()));
			} else {
				searchPredicate = item -> resType.contains(item.getResourceType());
			}
		} else {
			if (itemId != null && !itemId.isEmpty()) {
				searchPredicate = item -> itemId.equals(item.getAssociatedItemUID());
			}
		}
		return searchPredicate;
	}

	// An item that has no bean yet, such as one that is neither an image nor a video, gets a new
	// bean here; otherwise only the existing bean's thumbnail uid is updated.
	private void refreshResourceItemBean(ResourceItem resourceItem) {
		synchronized (sortedByCreationDateResourceItems) {
			ResourceItemBean bean = sortedByCreationDateResourceItems.stream().filter(i -> i.getUid().equals(resourceItem.getUID())).findFirst().orElse(null);
			if (bean != null) {
				bean.setThumbnailUid(resourceItem.getThumbnailUid());
			} else {
				sortedByCreationDateResourceItems.add(new ResourceItemBean(resourceItem));
			}
		}
	}
}
