/*
 * Represents one stored resource as a named functional item whose fields carry its file name,
 * stored path, resource and storage type, version, associated item and thumbnail. Construction is
 * delegated to the named-item base class with the uid, the property map and the owning admin; the
 * admin passes a null map when restoring a persisted item. Only setThumbnailUid checks a
 * permission and reports the change, while the other setters just assign the field.
 */
package com.hg.osgi.fwk.management.resources.services.impl;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.management.resources.services.ResourceItem;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.hg.osgi.fwk.utils.fim.services.abs.AbstractExtendedFunctionalItemWithName;

import java.util.Map;

/**
 * The resource item implementation that manage a resource instance.
 *
 */
public class ResourceItemImpl extends AbstractExtendedFunctionalItemWithName implements ResourceItem {

	/**
	 * Every field is marked persistable; resourceType, associatedItemUID and thumbnailUid are also
	 * marked as registration properties.
	 */
	@PropertyOption(name = "application", isPersistable = true)
	private String			application;
	@PropertyOption(name = "fileName", isPersistable = true)
	private String			fileName;
	@PropertyOption(name = "path", isPersistable = true)
	private String			path;
	@PropertyOption(name = "resourceType", isPersistable = true, isRegistrationProperty = true)
	private ResourceType	resourceType;
	@PropertyOption(name = "storageType", isPersistable = true)
	private StorageType		storageType;
	@PropertyOption(name = "version", isPersistable = true)
	private int				version;
	@PropertyOption(name = "associatedItemUID", isPersistable = true, isRegistrationProperty = true)
	private String			associatedItemUID;
	@PropertyOption(name = "thumbnailUid", isPersistable = true, isRegistrationProperty = true)
	private String			thumbnailUid;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ResourceItemImpl(String uid, Map<String, ?> properties, ResourceAdminServiceImpl factory) {
		super(uid, (Map) properties, factory);
	}

	public String getApplication() {
		return application;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String getPath() {
		return path;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public ResourceType getResourceType() {
		return resourceType;
	}

	@Override
	public StorageType getStorageType() {
		return storageType;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setStorageTypeApplication(StorageType type) {
		this.storageType = type;
	}

	@Override
	public String getAssociatedItemUID() {
		return associatedItemUID;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * {@inheritDoc}}
	 */
	@Override
	public String getThumbnailUid() {
		return thumbnailUid;
	}

	/**
	 * {@inheritDoc}}
	 */
	@Override
	public void setThumbnailUid(String thumbnailUid) {
		logInfo("setThumbnailUid({})", thumbnailUid);
		checkFIPermission("EXTENDED_FI_PERM", "WRITE");
		String oldValue = this.thumbnailUid;
		this.thumbnailUid = thumbnailUid;
		propertyChanged("thumbnailUid", this.thumbnailUid, oldValue, false);
	}
}
