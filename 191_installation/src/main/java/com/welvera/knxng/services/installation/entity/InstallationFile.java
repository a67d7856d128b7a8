package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * This class handle an installation file.
 *
 */
public final class InstallationFile implements MappableEntity {

	/**
	 * Name of the file.
	 */
	private String name;

	/**
	 * Description of the file.
	 */
	private String description;

	/**
	 * Size of the file.
	 */
	private long size;

	/**
	 * Import date of the file.
	 */
	private DateTime importDate;

	/**
	 * Constructor.
	 */
	public InstallationFile() {
	}

	/**
	 * Constructor with properties.
	 *
	 * @param pName
	 *            : name of the file.
	 * @param pDescription
	 *            : description of the file.
	 * @param pSize
	 *            : the size of the file.
	 * @param pImportDate
	 *            : the import date of the file.
	 */
	public InstallationFile(final String pName, final String pDescription, final long pSize, final DateTime pImportDate) {
		setName(pName);
		setDescription(pDescription);
		setSize(pSize);
		setImportDate(pImportDate);
	}

	/**
	 * Get the name of the file.
	 *
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the file.
	 *
	 * @param name
	 *            the name to set.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Get the description of the file.
	 *
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the file.
	 *
	 * @param description
	 *            the description to set.
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Get the size of the file.
	 *
	 * @return the size.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Set the size of the file.
	 *
	 * @param size
	 *            the size to set.
	 */
	public void setSize(final long size) {
		this.size = size;
	}

	@Override
	public int hashCode() {
		// Equality and hash use import date, name and size, but not description, so files that
		// differ only in description are equal.
		return Objects.hash(importDate, name, size);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof InstallationFile)) {
			return false;
		}
		final InstallationFile other = (InstallationFile) obj;
		return Objects.equals(importDate, other.importDate) && Objects.equals(name, other.name) && Objects.equals(size, other.size);
	}

	/**
	 * Get the import date of the file.
	 *
	 * @return the import date.
	 */
	public DateTime getImportDate() {
		return importDate;
	}

	/**
	 * Set the import date of the file.
	 *
	 * @param importDate
	 *            the importDate to set.
	 */
	public void setImportDate(final DateTime importDate) {
		this.importDate = importDate;
	}

	/**
	 * Size is stored as a boxed Long, and the import date is stored under the key "Date" as an ISO
	 * string.
	 */
	@Override
	public Map<String, Object> toMap() {
		final HashMap<String, Object> properties = new HashMap<String, Object>();

		properties.put("Name", name);
		properties.put("Size", size);
		properties.put("Description", description);
		if (importDate != null) {
			properties.put("Date", importDate.toString());
		}

		return properties;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		if (properties != null) {
			Object nameProp = null;
			if ((nameProp = properties.get("Name")) != null) {
				setName((String) nameProp);
			}

			Object sizeProp = null;
			if ((sizeProp = properties.get("Size")) != null) {
				// The cast needs a Long value; an Integer stored under "Size" fails with
				// ClassCastException.
				setSize((long) sizeProp);
			}

			Object descriptionProp = null;
			if ((descriptionProp = properties.get("Description")) != null) {
				setDescription((String) descriptionProp);
			}

			Object dateProp = null;
			if ((dateProp = properties.get("Date")) != null) {
				setImportDate(DateTime.parse((String) dateProp));
			}
		}
	}

	public String getConfigurable() {
		return "InstallationFile";
	}

	/**
	 * The name is used as the key in the parent installation's file map, so it should be unique
	 * within one installation.
	 */
	@Override
	public String getNodeName() {
		return this.getName();
	}
}
