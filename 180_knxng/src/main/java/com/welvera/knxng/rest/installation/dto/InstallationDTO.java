package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.knxng.services.installation.entity.Installation;
import com.hg.osgi.fwk.utils.rest.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * DTO representation of a installation.
 */
public final class InstallationDTO implements Serializable, HasLinkedMappableEntity {

    // -------------------------------------------------------------------------
    // Member
    // -------------------------------------------------------------------------

    private static final long serialVersionUID = 7841751497078974401L;

    /** Current installation */
    @XmlElement(name = "iscurrent")
    @SerializedName("iscurrent")
    private boolean current;

    /** The database persistence id. */
    private String id;

    /** Name of the installation. */
    private String name;

    /** Arbitrary long text description of the installation. */
    private String description;

    /** Creation date of the installation. */
    @XmlElement(name = "creationdate")
    @SerializedName("creationdate")
    private String creationDate;

    /** Last modification date of the installation. */
    @XmlElement(name = "modificationdate")
    @SerializedName("modificationdate")
    private String modificationDate;

    /** Date of the last installation export. */
    @XmlElement(name = "lastdateexport")
    @SerializedName("lastdateexport")
    private String lastExportDate;

    /** Date of the last installation export for Domovea. */
    @XmlElement(name = "lastdateexportdomovea")
    @SerializedName("lastdateexportdomovea")
    private String lastExportDateDomovea;

    /** End date of the installation. */
    @XmlElement(name = "enddate")
    @SerializedName("enddate")
    private String endDate;

    /** Date of import. */
    @XmlElement(name = "importdate")
    @SerializedName("importdate")
    private String importDate;

    /** Project number of the installation. */
    @XmlElement(name = "projectnumber")
    @SerializedName("projectnumber")
    private String projectNumber;

    /** Password enabled of the installation. */
    @XmlElement(name = "passwordenabled")
    @SerializedName("passwordenabled")
    private Boolean passwordEnabled;

    /** The installation customer. */
    @XmlElement(name = "client")
    @SerializedName("client")
    private CustomerDTO customer;

    /** Text journal of the installation. */
    private List<JournalEntryDTO> journal = new ArrayList<JournalEntryDTO>();

    /** Installation files. */
    private List<InstallationFileDTO> files = new ArrayList<InstallationFileDTO>();

    // -------------------------------------------------------------------------
    // Getter/Setter methods
    // -------------------------------------------------------------------------

    /**
     * @return the current
     */
    public boolean getCurrent() {
        // Returns the primitive, so an unset flag reads as false rather than null.
        return current;
    }

    /**
     * @param current
     *            the current
     */
    public void setCurrent(Boolean current) {
        // The Boolean argument is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        this.current = current;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        // The id is kept as a String here even when the entity id is another type; the mapper
        // converts it with String.valueOf.
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the creationDate
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate
     *            the creationDate to set
     */
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the modificationDate
     */
    public String getModificationDate() {
        return modificationDate;
    }

    /**
     * @param modificationDate
     *            the modificationDate to set
     */
    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * @return the endDate
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @param endDate
     *            the endDate to set
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the importDate
     */
    public String getImportDate() {
        return importDate;
    }

    /**
     * @param importDate
     *            the importDate to set
     */
    public void setImportDate(String importDate) {
        this.importDate = importDate;
    }

    /**
     * @return the projectNumber
     */
    public String getProjectNumber() {
        return projectNumber;
    }

    /**
     * @param projectNumber
     *            the projectNumber to set
     */
    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    /**
     * @return the passwordEnabled
     */
    public Boolean getPasswordEnabled() {
        // Unlike the current flag, this stays a Boolean, so null means "not set" and is passed
        // through to the entity unchanged.
        return passwordEnabled;
    }

    /**
     * @param passwordEnabled
     *            the passwordEnabled to set
     */
    public void setPasswordEnabled(Boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    /**
     * @return the customer
     */
    public CustomerDTO getCustomer() {
        return customer;
    }

    /**
     * @param customer
     *            the customer to set
     */
    public void setCustomer(CustomerDTO customer) {
        this.customer = customer;
    }

    /**
     * @return the journal
     */
    public List<JournalEntryDTO> getJournal() {
        // Returns a fresh copy on every call, so changes to the returned list never reach this
        // DTO; use setJournal to replace the entries.
        return new ArrayList<JournalEntryDTO>(journal);
    }

    /**
     * @param journal
     *            the journal to set
     */
    public void setJournal( List<JournalEntryDTO> journal) {
        // Copies the given list so later changes by the caller do not leak in; a null argument
        // throws NullPointerException from the ArrayList constructor.
        this.journal = new ArrayList<JournalEntryDTO>( journal );
    }

    /**
     * @return the files
     */
    public List<InstallationFileDTO> getFiles() {
        // Returns a fresh copy on every call, so the result is never null and edits to it are not
        // stored.
        return new ArrayList<InstallationFileDTO>(files);
    }

    /**
     * @param files
     *            the files to set
     */
    public void setFiles( List<InstallationFileDTO> files) {
        // Copies the given list; a null argument throws NullPointerException, so pass an empty
        // list to clear the files.
        this.files = new ArrayList<InstallationFileDTO>( files );
    }

    /**
     * @return the lastExportDate
     */
    public String getLastExportDate() {
        return lastExportDate;
    }

    /**
     * @param lastExportDate
     *            the lastExportDate to set
     */
    public void setLastExportDate(String lastExportDate) {
        this.lastExportDate = lastExportDate;
    }

    /**
     * @return the lastExportDate (for Domovea)
     */
    public String getLastExportDateDomovea() {
        return lastExportDateDomovea;
    }

    /**
     * @param lastExportDate
     *            the lastExportDate(for Domovea) to set
     */
    public void setLastExportDateDomovea(String lastExportDate) {
        // Writes the Domovea export date only; the plain export date is held in a separate field.
        this.lastExportDateDomovea = lastExportDate;
    }

    /**
     * Uses the same fields as equals, including id and both list contents, so equal objects hash
     * equally; keep the two in step when adding fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(creationDate, current, customer, description, endDate, files, id, importDate, journal,
                modificationDate, name, passwordEnabled, projectNumber, getLastExportDate(),getLastExportDateDomovea());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof InstallationDTO)) {
            return false;
        }
        InstallationDTO other = (InstallationDTO) obj;

        // Each comparison is combined with &= rather than returning early, so every field is
        // always compared. The order does not change the result.
        boolean result = Objects.equals(creationDate, other.creationDate);
        // The primitive current flag is boxed here; the comparison still matches on value.
        result &= Objects.equals(current, other.current);
        result &= Objects.equals(customer, other.customer);
        result &= Objects.equals(description, other.description);
        result &= Objects.equals(endDate, other.endDate);
        // List equality compares elements in order, so the same files in a different order count
        // as unequal.
        result &= Objects.equals(files, other.files);
        result &= Objects.equals(id, other.id);
        result &= Objects.equals(importDate, other.importDate);
        result &= Objects.equals(journal, other.journal);
        result &= Objects.equals(modificationDate, other.modificationDate);
        result &= Objects.equals(name, other.name);
        result &= Objects.equals(passwordEnabled, other.passwordEnabled);
        result &= Objects.equals(projectNumber, other.projectNumber);
        result &= Objects.equals(getLastExportDate(), other.getLastExportDate());
        result &= Objects.equals(getLastExportDateDomovea(), other.getLastExportDateDomovea());
        return result;
    }

	/**
	 * Links this DTO to the Installation entity class for the framework's generic entity mapping.
	 */
	@Override
	public Class<?> getMappableEntityClass() {
		return Installation.class;
	}
}
