package com.hg.osgi.fwk.database.storage;

import com.hg.osgi.fwk.database.storage.items.StorageItemType;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Represent the meta-information of a WStorageSet
 * This meta information are:
 *   * a unique identifier: id
 *   * the kind of the samples stored into the StorageSet: sampleKind
 *   * a list of user maded configuration entries: extensions
 * 
 */
public class StorageSetConfiguration {
	
	/**
	 * Boxed so that a null id means not yet assigned; the two-argument constructor leaves it null.
	 */
	private Integer id;
	private StorageItemType sampleKind;
	private Map<String, String> extensions;
	private DateTime creationDate;
	private Integer maximumSize;
	private Long dueTime;
	/**
	 * Cache is on by default; the copy constructor carries this flag over from the source.
	 */
	private boolean isCacheEnabled = true;
	private boolean isToDelete = false;
	
	/**
	 * Starts with an empty extensions map so getExtensions never returns null after this
	 * constructor.
	 */
	public StorageSetConfiguration() {
		extensions = new HashMap<String, String>();
	}
	
	/**
	 * Constructor that set the parameters associated with the set member of this StorageSetConfiguration
	 * @param sampleKind The kind of sample that will be contained in the StorageSet.
	 * @param extensions The user_defined information associated with the StorageSet.
	 */
	public StorageSetConfiguration(StorageItemType sampleKind, Map<String, String> extensions) {
		this(null, sampleKind, extensions);
	}
	
	/**
	 * Constructor that set the parameters associated with the set member of this StorageSetConfiguration
	 * @param setId The wStorageSet's Id.
	 * @param cfg The set's configuration.
	 */
	public StorageSetConfiguration(Integer setId, StorageSetConfiguration cfg) {
		// Copies every field except isToDelete, which keeps its default of false. The extensions
		// map is shared with cfg, not copied, so changes through either object show in both.
		this(setId, cfg.getSampleKind(), cfg.getExtensions());
		setCacheEnabled(cfg.isCacheEnabled);
		setCreationDate(cfg.getCreationDate());
		setDueTime(cfg.getDueTime());
		setMaximumSize(cfg.getMaximumSize());
	}
	
	/**
	 * Constructor
	 * @param setId An integer identifying univocally the StorageSet.
	 * @param sampleKind The sample kind stored into the StorageSet.
	 * @param extensions The user_defined configuration information.
	 */
	public StorageSetConfiguration(Integer setId, StorageItemType sampleKind, Map<String, String> extensions) {
		this.id = setId;
		this.sampleKind = sampleKind;
		// A null extensions argument is replaced with an empty map, so callers may pass null.
		this.extensions = extensions != null ? extensions : new HashMap<String, String>();
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Return the StorageSet's sample kind 
	 * @return The sample kind, StorageItemType
	 */
	public StorageItemType getSampleKind() {
		return sampleKind;
	}
	
	/**
	 * Set the sample kind of the StorageSet
	 * @param sampleKind The StorageItemType of the samples that are going to be stored into the set
	 */
	public void setSampleKind(StorageItemType sampleKind) {
		this.sampleKind = sampleKind;
	}

	/**
	 * Retrieve the user_based configuration entries.
	 * @return A map containing all the StorageSet's user specific information.
	 */
	public Map<String, String> getExtensions() {
		return extensions;
	}
	
	/**
	 * Set the configuration extensions
	 * @param extensions The set user's data.
	 */
	public void setExtensions(Map<String, String> extensions) {
		// Unlike the constructors, this stores null as given, so getExtensions can return null
		// afterwards.
		this.extensions = extensions;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime dt) {
		creationDate = dt;
	}

	public Integer getMaximumSize() {
		return maximumSize;
	}

	public void setMaximumSize(Integer maximumSize) {
		this.maximumSize = maximumSize;
	}

	public void setDueTime(Long dueTime) {
		this.dueTime = dueTime;
	}

	public Long getDueTime() {
		return dueTime;
	}

	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	public void setCacheEnabled(boolean isCacheEnabled) {
		this.isCacheEnabled = isCacheEnabled;
	}

	public boolean isToDelete() {
		return isToDelete;
	}

	public void setIsToDelete(boolean isToDelete) {
		this.isToDelete = isToDelete;
	}
}
