/*
 * Holds a snapshot of a resource item's properties, the shape returned by sorted resource
 * listings. It is built either field by field through the annotated constructor or from a
 * ResourceItem. The ResourceItem constructor passes each getter's value to that annotated
 * constructor. The two maps are kept as the references passed in.
 */
package com.hg.osgi.fwk.management.resources.services;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;

import java.util.Map;

public class ResourceItemBean {
	
	/**
	 * Fields have package access, so code in this package can change them without going through
	 * accessors.
	 */
	String uid;

	ResourceType resourceType;

	String itemName;

	String fileName;

	String application;

	String associatedItemUID;

	Map<String, String> itemAdditionalInformation;

	Map<String, String> itemData;

	String itemDescription;

	long itemTimestamp;

	String path;

	StorageType storageType;

	int version;
	
	String thumbnailUid;

	/**
	 * The listed names match the parameters one to one and in order; keep both aligned when the
	 * signature changes.
	 */
	@Constructor({ "uid","resourceType", "itemName", "fileName", "application", "associatedItemUID", "itemAdditionalInformation",
			"itemData",	"itemDescription", "itemTimestamp", "path", "storageType", "version", "thumbnailUid" })
	public ResourceItemBean(String uid, ResourceType resourceType, String itemName, String fileName,
			String application, String associatedItemUID,
			Map<String, String> itemAdditionalInformation, Map<String, String> itemData,
			String itemDescription, long itemTimestamp, String path, StorageType storageType, int version, String thumbnailUid) {
		this.uid = uid;
		this.resourceType = resourceType;
		this.itemName = itemName;
		this.fileName = fileName;
		this.application = application;
		this.associatedItemUID = associatedItemUID;
		this.itemAdditionalInformation = itemAdditionalInformation;
		this.itemData = itemData;
		this.itemDescription = itemDescription;
		this.itemTimestamp = itemTimestamp;
		this.path = path;
		this.storageType = storageType;
		this.version = version;
		this.thumbnailUid = thumbnailUid;
	}

	/**
	 * The item must not be null. Each property is read once, in the parameter order of the main
	 * constructor.
	 */
	public ResourceItemBean(ResourceItem resourceItem) {
		this(resourceItem.getUID(),resourceItem.getResourceType(), resourceItem.getItemName(),
				resourceItem.getFileName(), resourceItem.getApplication(), resourceItem.getAssociatedItemUID(),
				resourceItem.getItemAdditionalInformation(), resourceItem.getItemData(),
				resourceItem.getItemDescription(), resourceItem.getItemTimestamp(), resourceItem.getPath(),
				resourceItem.getStorageType(), resourceItem.getVersion(), resourceItem.getThumbnailUid());
	}

	public String getItemName() {
		return itemName;
	}


	public String getApplication() {
		return application;
	}

	public String getAssociatedItemUID() {
		return associatedItemUID;
	}

	/**
	 * Returns the stored map itself, so changes made through it also change this bean.
	 */
	public Map<String, String> getItemAdditionalInformation() {
		return itemAdditionalInformation;
	}

	public Map<String, String> getItemData() {
		return itemData;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public String getPath() {
		return path;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public int getVersion() {
		return version;
	}

	public String getUid() {
		return uid;
	}
	
	
	public ResourceType getResourceType() {
		return resourceType;
	}

	public String getFileName() {
		return fileName;
	}

	public long getItemTimestamp() {
		return itemTimestamp;
	}

	public String getThumbnailUid() {
		return thumbnailUid;
	}

	/**
	 * The only setter; all other fields keep their constructor values unless changed directly from
	 * within the package.
	 */
	public void setThumbnailUid(String thumbnailUid) {
		this.thumbnailUid = thumbnailUid;
	}

	
	
}
