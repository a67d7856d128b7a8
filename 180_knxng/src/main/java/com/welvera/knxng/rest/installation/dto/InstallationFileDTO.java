/*
 * Plain serializable DTO describing one installation file for the REST layer: name, description,
 * size in bytes and import date as text. Instances are filled through the setters and compared by
 * value on all four fields. The import date is the only field whose serialized name differs from
 * its Java name.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * DTO representation of a file of an installation: name, description, size and import date.
 */
public final class InstallationFileDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private long size;

    /**
     * The same name, importdate, is used for JAXB XML output and for Gson JSON, so both formats
     * agree; the other fields keep their Java names.
     */
    @XmlElement(name = "importdate")
    @SerializedName("importdate")
    private String importDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getImportDate() {
        return importDate;
    }

    public void setImportDate(String importDate) {
        this.importDate = importDate;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal DTOs always hash alike.
        return Objects.hash(name, description, size, importDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so this instanceof check cannot make equals asymmetric with a
        // subclass.
        if (!(obj instanceof InstallationFileDTO)) {
            return false;
        }
        InstallationFileDTO other = (InstallationFileDTO) obj;
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && size == other.size && Objects.equals(importDate, other.importDate);
    }
}
