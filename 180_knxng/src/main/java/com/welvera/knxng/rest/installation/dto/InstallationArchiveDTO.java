package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * DTO Installation archive file.
 *
 */
public class InstallationArchiveDTO implements Serializable {

    // -------------------------------------------------------------------------
    // Member
    // -------------------------------------------------------------------------

    private static final long serialVersionUID = 120130773418247452L;

    /** Archive filename. */
    @XmlElement(name = "filename")
    @SerializedName("filename")
    private String fileName;

    /** Archive filepath. */
    @XmlElement(name = "filepath")
    @SerializedName("filepath")
    private String filePath;

    /** Archive latest modification date. */
    @XmlElement(name = "lastmodificationdate")
    @SerializedName("lastmodificationdate")
    private String lastModification;

    /** Archive file extension. */
    @XmlElement(name = "extension")
    @SerializedName("extension")
    private String extension;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public InstallationArchiveDTO() {
        // Needed so serializers can create an empty instance before filling fields by name.
        super();
    }

    /**
     * Constructor initializing fields.
     *
     * @param fileName
     *            Archive filename
     * @param filePath
     *            Archive filepath
     * @param lastModification
     *            Archive latest modification date
     * @param extension
     *            Archive file extension
     */
    public InstallationArchiveDTO(String fileName, String filePath, String lastModification,
            String extension) {
        // Stores the strings exactly as given, with no null check or date parsing; the
        // modification date stays in whatever format the caller supplies.
        super();
        this.fileName = fileName;
        this.filePath = filePath;
        this.lastModification = lastModification;
        this.extension = extension;
    }

    // -------------------------------------------------------------------------
    // Getter methods
    // -------------------------------------------------------------------------

    /**
     * @return Archive filename
     */
    public String getFileName() {
        // Returns the value serialized under the "filename" key, not "fileName".
        return fileName;
    }

    /**
     * @return Archive filepath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return Archive latest modification date
     */
    public String getLastModification() {
        // Serialized under "lastmodificationdate"; the Java name differs, so renaming the field
        // alone does not change the wire format.
        return lastModification;
    }

    /**
     * @return Archive file extension
     */
    public String getExtension() {
        return extension;
    }

}
