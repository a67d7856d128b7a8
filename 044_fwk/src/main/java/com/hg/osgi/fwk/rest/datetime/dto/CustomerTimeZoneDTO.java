/*
 * Carries one time zone between REST clients and the service as a display name plus a system
 * identifier, both serialised under the lowercase keys "displayid" and "systemid" by Gson and by
 * JAXB alike. It is a mutable bean filled through its setters. Equality and hash code both use
 * exactly these two fields and accept nulls, so two instances holding the same pair count as the
 * same entry in sets and maps.
 */
package com.hg.osgi.fwk.rest.datetime.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CustomerTimeZone DTO-class.
 *
 */
@XmlRootElement(name = "customerTimeZoneDTO")
@XmlType(name = "customerTimeZoneDTO")
public final class CustomerTimeZoneDTO implements Serializable {

    /** displayID. */
    @SerializedName("displayid")
    @XmlElement(name = "displayid")
    private String displayID;

    /** systemID. */
    @SerializedName("systemid")
    @XmlElement(name = "systemid")
    private String systemID;

    /**
     * Get displayID.
     *
     * @return displayID
     */
    public String getDisplayID() {
        return displayID;
    }

    /**
     * Set displayID.
     *
     * @param displayID
     *            displayID
     */
    public void setDisplayID(String displayID) {
        this.displayID = displayID;
    }

    /**
     * Get systemID.
     *
     * @return systemID
     */
    public String getSystemID() {
        return systemID;
    }

    /**
     * Set systemID.
     *
     * @param systemID
     *            systemID
     */
    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    /**
     * Returns hashcode.
     *
     * @return Hashcode.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal objects hash alike; Objects.hash accepts
        // nulls, so a freshly created, empty DTO hashes without error.
        return Objects.hash(displayID, systemID);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so instanceof cannot admit a subclass, which keeps equals symmetric.
        if (!(obj instanceof CustomerTimeZoneDTO)) {
            return false;
        }
        CustomerTimeZoneDTO other = (CustomerTimeZoneDTO) obj;
        boolean result = Objects.equals(displayID, other.displayID);
        // Result stays true only when both fields match, and two nulls count as a match.
        result &= Objects.equals(systemID, other.systemID);
        return result;
    }
}
