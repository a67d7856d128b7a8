package com.hg.osgi.fwk.management.resources.services;

import com.hg.osgi.fwk.management.resources.constants.ResourceTypeConstants;
import com.hg.osgi.fwk.management.resources.constants.StorageTypeConstants;
import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;
import com.hg.osgi.fwk.utils.fim.services.FunctionalItemWithName;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The resource associated item
 * 
 */
@Item
@Name("Resource item")
@Description("Resource metadata reprented as a Functional Item")
@Attribute(name = "functional-item-type", value = "resource")
@Version("1.0.1")
public interface ResourceItem extends FunctionalItemWithName {

	/**
	 * the uploader application that manages this resource
	 */
	@Property(access = "RW")
	@Description("The application that manages resources")
	final String PROPERTY_APPLICATION = "application";

	/**
	 * the real file name of the resource on the storage system
	 */
	@Property(access = "R")
	@Description("File name")
	final String PROPERTY_FILE_NAME = "fileName";

	/**
	 * the nature of the resource : image, video, other
	 */
	@Property(access = "R")
	@Description("Resource type : IMG, VIDEO, ARCHIVE, DOCUMENT...")
	@com.zalnoren.mbs.services.fim.annotations.Enum({
			// THUMBNAIL is not listed among the allowed values here, though ResourceType can
			// produce it.
			@EnumConst(name = ResourceTypeConstants.IMG, value = ResourceTypeConstants.IMG),
			@EnumConst(name = ResourceTypeConstants.VIDEO, value = ResourceTypeConstants.VIDEO),
			@EnumConst(name = ResourceTypeConstants.OTHER, value = ResourceTypeConstants.OTHER)
	})
	final String PROPERTY_RESOURCE_TYPE = "resourceType";

	/**
	 * the path where the resource is stored
	 */
	@Property(access = "R")
	@Description("Real associated path")
	final String PROPERTY_PATH = "path";

	/**
	 * the storage type where the resource is stored
	 */
	@Property(access = "RW")
	@Description("Storage type : FILESYSTEM, DRIVE...")
	@com.zalnoren.mbs.services.fim.annotations.Enum({
			// Allowed values must stay equal to the StorageType constants so the stored string
			// maps back to the enum.
			@EnumConst(name = StorageTypeConstants.FILESYSTEM, value = StorageTypeConstants.FILESYSTEM),
			@EnumConst(name = StorageTypeConstants.DRIVE, value = StorageTypeConstants.DRIVE)
	})
	final String PROPERTY_STORAGE_TYPE = "storageType";

	/**
	 * the version of this resource
	 */
	@Property(access = "R")
	@Description("Get or set the version.")
	final String PROPERTY_VERSION = "version";

	/**
	 * the UID of the associated fim item : each resource item may be associated to
	 * any other fim item
	 */
	@Property(access = "R")
	@Description("Notification associated item UID")
	final String PROPERTY_ASSOCIATED_ITEM = "associatedItemUID";

	/**
	 * the thumbnail of the resource image (if any)
	 */
	@Property(access = "RW")
	@Description("The thumbnail of the resource (if any)")
	final String PROPERTY_THUMBNAIL_UID = "thumbnailUid";

	/**
	 * Each getter is bound by its annotation to the property name constant above; renaming a
	 * constant changes the exposed property key.
	 */
	@Getter(PROPERTY_APPLICATION)
	String getApplication();

	@Getter(PROPERTY_FILE_NAME)
	String getFileName();

	@Getter(PROPERTY_PATH)
	String getPath();

	/**
	 * Has no Setter annotation, so it is not bound to the read-only path property the way the
	 * other accessors are.
	 */
	void setPath(String path);

	/**
	 * Read-only property; the version is set by the implementation, not by clients.
	 */
	@Getter(PROPERTY_VERSION)
	int getVersion();

	/**
	 * Returned as the enum, while the property holds the constant string of that enum.
	 */
	@Getter(PROPERTY_RESOURCE_TYPE)
	ResourceType getResourceType();

	@Getter(PROPERTY_STORAGE_TYPE)
	StorageType getStorageType();

	/**
	 * Null when the resource is not associated with any other item.
	 */
	@Getter(PROPERTY_ASSOCIATED_ITEM)
	String getAssociatedItemUID();

	/**
	 * Set the associated application property for this resource item. Allows to get
	 * the resources managed by a specific application (uploaded)
	 * 
	 * @param application the application that has created that resource
	 */
	@Setter(PROPERTY_APPLICATION)
	void setApplication(String application);

	/**
	 * Set the storage type application property for this resource item.
	 * 
	 * @param storageType the storage type
	 */
	@Setter(PROPERTY_STORAGE_TYPE)
	void setStorageTypeApplication(StorageType storageType);

	/**
	 * Returns the current UID of the thumbnail image of the resource item
	 * 
	 * @return A {@link String} representing the thumbnail UID
	 */
	@Getter(PROPERTY_THUMBNAIL_UID)
	String getThumbnailUid();

	/**
	 * Sets the thumbnail image reference UID in the resource item
	 * 
	 * @param thumbnailUid The new resource item thumbnail UID
	 */
	@Setter(PROPERTY_THUMBNAIL_UID)
	void setThumbnailUid(String thumbnailUid);
}
