/*
 * Holds an installation record (name, description, project number, password settings, customer,
 * files, journal and several timestamps) and converts it to and from a nested property map for
 * persistence. toMap writes scalar fields under fixed keys, writes dates in their string form, and
 * writes files and journal entries as sub-maps keyed by each item's node name. fromMap reads the
 * same keys back, parses the dates and rebuilds the children through createListFromProperties.
 * Equality and hashing rest only on id, which the no-argument constructor draws at random and
 * which also serves as the node name.
 */
package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the installation.
 *
 */
public final class Installation implements Cloneable, MappableEntity {

	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Appended to the origin's name by the copy constructor, so a copy of "Main" is named
	 * "Main-copy".
	 */
	private static final String COPY_SUFFIX = "-copy";

	/**
	 * ID.
	 */
	private Long id;

	/**
	 * Is this installation current?
	 */
	private Boolean current = false;

	/**
	 * Name.
	 */
	private String name;

	/**
	 * Description.
	 */
	private String description;

	/**
	 * Project number.
	 */
	private String projectNumber;

	private DateTime creationDate;

	private DateTime modificationDate;

	private DateTime lastExportDate;

	private DateTime lastExportDateDomovea;

	private DateTime endDate;

	private DateTime importDate;

	/**
	 * Password.
	 */
	private String password;

	private Customer customer;

	private List<InstallationFile> files;

	private List<JournalEntry> journal;

	private Boolean passwordEnabled = false;

	private Boolean readyModeChecked;

	/**
	 * Per-instance logger named after the runtime class; it is used only when
	 * createListFromProperties cannot instantiate a child type.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * This constructor, and the name and copy constructors that chain to it, give each new
	 * instance a random id taken from the upper 64 bits of a UUID, which may be negative.
	 */
	public Installation() {
		// Random identifier derived from a UUID.
		setId(UUID.randomUUID().getMostSignificantBits());
	}

	public Installation(final String pName) {
		this();
		setName(pName);
	}

	/**
	 * Copies the descriptive fields but not the dates or readyModeChecked; the copy keeps its own
	 * random id and is never current. Files, customer and journal are assigned by reference, so
	 * the copy and the origin share the same list and Customer objects.
	 */
	public Installation(final Installation origin) {
		this();
		Preconditions.getInstance().checkNotNull("origin", origin);
		setName(origin.getName() + COPY_SUFFIX);
		setCurrent(false);
		setDescription(origin.getDescription());
		setProjectNumber(origin.getProjectNumber());
		setPassword(origin.getPassword());
		setPasswordEnabled(origin.isPasswordEnabled());
		if (origin.getFiles() != null) {
			setFiles(origin.getFiles());
		}
		if (origin.getCustomer() != null) {
			setCustomer(origin.getCustomer());
		}
		if (origin.getJournal() != null) {
			setJournal(origin.getJournal());
		}
	}

	/**
	 * Unlike the other constructors, this one does not chain to the no-argument one, so no random
	 * id is drawn and a null newId leaves the instance without an id.
	 */
	public Installation(final Long newId) {
		this.id = newId;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	/**
	 * Null-safe view of the flag: a null current yields false.
	 */
	public Boolean getCurrent() {
		return current != null && current;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(final Boolean current) {
		this.current = current;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getProjectNumber() {
		return projectNumber;
	}

	public void setProjectNumber(final String projectNumber) {
		this.projectNumber = projectNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer pCustomer) {
		this.customer = pCustomer;
	}

	public List<InstallationFile> getFiles() {
		return files;
	}

	public void setFiles(final List<InstallationFile> files) {
		this.files = files;
	}

	public List<JournalEntry> getJournal() {
		return journal;
	}

	public void setJournal(final List<JournalEntry> journal) {
		this.journal = journal;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final DateTime creationDate) {
		this.creationDate = creationDate;
	}

	public DateTime getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(final DateTime modificationDate) {
		this.modificationDate = modificationDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(final DateTime endDate) {
		this.endDate = endDate;
	}

	public DateTime getImportDate() {
		return importDate;
	}

	public void setImportDate(final DateTime importDate) {
		this.importDate = importDate;
	}

	@Override
	public Installation clone() throws CloneNotSupportedException {
		Installation installation = null;

		// Object.clone makes a shallow copy: the clone keeps the same id, so it equals the
		// original, and it shares the files, journal and customer references.
		installation = (Installation) super.clone();

		return installation;
	}

	@Override
	public int hashCode() {
		// The hash depends on id alone, matching equals; for example, id 5 gives 31 * 1 + 5 = 36,
		// and a null id gives 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + (id == null ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Installation)) {
			return false;
		}
		final Installation other = (Installation) obj;
		// Two installations are equal when their ids match, including when both ids are null,
		// whatever their other fields hold.
		return Objects.equals(id, other.id);
	}

	public Boolean isPasswordEnabled() {
		return passwordEnabled;
	}

	public Boolean getPasswordEnabled() {
		return passwordEnabled;
	}

	public void setPasswordEnabled(final Boolean passwordEnabled) {
		this.passwordEnabled = passwordEnabled;
	}

	/**
	 * Set current date for entry date that are null.
	 */
	public void updateJournalDate() {
		// Each entry without a date gets its own DateTime.now() call, so stamps set in one pass
		// may differ slightly; entries that already have a date are left untouched.
		if (journal != null) {
			for (final JournalEntry entry : journal) {
				if (entry.getDate() == null) {
					entry.setDate(DateTime.now());
				}
			}
		}
	}

	/**
	 * Dates are stored through DateTime.toString, the ISO form that fromMap parses back. Id, name,
	 * description, password, project number and both flags are put even when null, while null
	 * dates, a null customer and a null readyModeChecked are left out.
	 */
	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> properties = new HashMap<String, Object>();

		properties.put("Id", id);
		if (creationDate != null) {
			properties.put("CreationDate", creationDate.toString());
		}
		properties.put("IsCurrent", current);
		if (customer != null) {
			properties.put("Customer", customer.toMap());
		}
		properties.put("Description", description);
		if (endDate != null) {
			properties.put("EndDate", endDate.toString());
		}
		if (importDate != null) {
			properties.put("ImportDate", importDate.toString());
		}
		if (modificationDate != null) {
			properties.put("ModificationDate", modificationDate.toString());
		}
		if (lastExportDate != null) {
			properties.put("lastExportDate", lastExportDate.toString());
		}
		if (lastExportDateDomovea != null) {
			properties.put("lastExportDateDomovea", lastExportDateDomovea.toString());
		}
		properties.put("Name", name);
		properties.put("Password", password);
		properties.put("IsPasswordEnabled", passwordEnabled);
		properties.put("ProjectNumber", projectNumber);

		// Files and Journal are always present, as an empty map when the list is null or empty.
		final Map<String, Map<String, Object>> installationFiles = installationFilesToMap();
		properties.put("Files", installationFiles);

		final Map<String, Map<String, Object>> journalItems = journalItemsToMap();
		properties.put("Journal", journalItems);

		if (readyModeChecked != null) {
			properties.put("readyModeChecked", readyModeChecked);
		}

		return properties;
	}

	private Map<String, Map<String, Object>> journalItemsToMap() {
		final Map<String, Map<String, Object>> journalItems = new HashMap<String, Map<String, Object>>();

		if (journal != null) {
			for (final MappableEntity journalEntry : journal) {
				// Entries that share a node name overwrite one another, so only the last of them
				// survives in the map.
				journalItems.put(journalEntry.getNodeName(), journalEntry.toMap());
			}
		}
		return journalItems;
	}

	private Map<String, Map<String, Object>> installationFilesToMap() {
		final Map<String, Map<String, Object>> installationFiles = new HashMap<String, Map<String, Object>>();

		if (files != null) {
			for (final InstallationFile file : files) {
				// Keyed by file name, so two files with the same name collapse into one entry.
				installationFiles.put(file.getNodeName(), file.toMap());
			}
		}
		return installationFiles;
	}

	/**
	 * A missing or null key leaves the current field value in place, so calling this on a
	 * populated instance merges rather than resets; a null map is ignored entirely.
	 */
	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			return;
		}

		Object idProp = null;
		if ((idProp = properties.get("Id")) != null) {
			// Expects the id to be stored as a Long; any other numeric type fails the cast.
			setId(((Long) idProp).longValue());
		}

		Object creationDateProp = null;
		if ((creationDateProp = properties.get("CreationDate")) != null) {
			setCreationDate(DateTime.parse((String) creationDateProp));
		}

		Object currentProp = null;
		if ((currentProp = properties.get("IsCurrent")) != null) {
			setCurrent((Boolean) currentProp);
		}

		Object customerProp = null;
		if ((customerProp = properties.get("Customer")) != null) {
			// A new Customer is built whenever the key is present, replacing any existing one
			// instead of updating it.
			customer = new Customer();
			customer.fromMap((Map<String, Object>) customerProp);
		}

		Object descriptionProp = null;
		if ((descriptionProp = properties.get("Description")) != null) {
			setDescription((String) descriptionProp);
		}

		Object endDateProp = null;
		if ((endDateProp = properties.get("EndDate")) != null) {
			setEndDate(DateTime.parse((String) endDateProp));
		}

		Object importDateProp = null;
		if ((importDateProp = properties.get("ImportDate")) != null) {
			setImportDate(DateTime.parse((String) importDateProp));
		}

		Object modificationDateProp = null;
		if ((modificationDateProp = properties.get("ModificationDate")) != null) {
			setModificationDate(DateTime.parse((String) modificationDateProp));
		}

		Object lastExportDateProp = null;
		if ((lastExportDateProp = properties.get("lastExportDate")) != null) {
			setLastExportDate(DateTime.parse((String) lastExportDateProp));
		}

		Object lastExportDateDomoveaProp = null;
		if ((lastExportDateDomoveaProp = properties.get("lastExportDateDomovea")) != null) {
			setLastExportDateDomovea(DateTime.parse((String) lastExportDateDomoveaProp));
		}

		Object nameProp = null;
		if ((nameProp = properties.get("Name")) != null) {
			setName((String) nameProp);
		}

		Object passwordProp = null;
		if ((passwordProp = properties.get("Password")) != null) {
			setPassword((String) passwordProp);
		}

		Object passwordEnabledProp = null;
		if ((passwordEnabledProp = properties.get("IsPasswordEnabled")) != null) {
			setPasswordEnabled((Boolean) passwordEnabledProp);
		}

		Object projectNumberProp = null;
		if ((projectNumberProp = properties.get("ProjectNumber")) != null) {
			setProjectNumber((String) projectNumberProp);
		}

		Object installationFiles = null;
		if ((installationFiles = properties.get("Files")) != null) {
			// The list is rebuilt from the sub-map values, so its order follows the map's
			// iteration order, not the order toMap saw; an empty sub-map yields a null list rather
			// than an empty one.
			files = createListFromProperties((Map<String, Map<String, Object>>) installationFiles,
					InstallationFile.class);
		}

		Object journalEntries = null;
		if ((journalEntries = properties.get("Journal")) != null) {
			journal = createListFromProperties((Map<String, Map<String, Object>>) journalEntries, JournalEntry.class);
		}

		// Unlike the other fields, this one is always assigned, so an absent key clears a
		// previously set value to null.
		readyModeChecked = (Boolean) properties.get("readyModeChecked");
	}

	/**
	 * Creates one T per value map through its no-argument constructor and fills it with fromMap;
	 * the outer map's keys are ignored. Returns null for an empty map. An instantiation failure is
	 * logged and rethrown as PersistenceException, and the items built so far are discarded.
	 */
	private <T extends MappableEntity> List<T> createListFromProperties(
			final Map<String, Map<String, Object>> properties, final Class<T> clazz) throws PersistenceException {
		List<T> items = null;

		if (!properties.isEmpty()) {
			items = new ArrayList<T>();
			for (final Map<String, Object> props : properties.values()) {
				try {
					final T entry = clazz.newInstance();
					entry.fromMap(props);
					items.add(entry);
				} catch (InstantiationException | IllegalAccessException e) {
					logger.error("An error occured while trying to create an object of type: " + clazz.getName());
					throw new PersistenceException(
							"An error occured while trying to create an object of type: " + clazz.getName(), e);
				}
			}
		}
		return items;
	}

	public String getConfigurable() {
		return "Installations";
	}

	@Override
	public String getNodeName() {
		// The id as text, for example id 42 gives "42"; a null id gives the string "null".
		return String.valueOf(id);
	}

	public DateTime getLastExportDate() {
		return lastExportDate;
	}

	public void setLastExportDate(final DateTime lastExportDate) {
		this.lastExportDate = lastExportDate;
	}

	public DateTime getLastExportDateDomovea() {
		return lastExportDateDomovea;
	}

	public void setLastExportDateDomovea(final DateTime lastExportDateDomovea) {
		this.lastExportDateDomovea = lastExportDateDomovea;
	}

	public Boolean isReadyModeChecked() {
		return readyModeChecked;
	}

	public void setReadyModeChecked(final Boolean readyModeChecked) {
		this.readyModeChecked = readyModeChecked;
	}
}
