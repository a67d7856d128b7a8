package com.hg.osgi.fwk.rest.datetime.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DateConfiguration DTO-class.
 *
 */
@XmlRootElement(name = "dateConfigurationDTO")
@XmlType(name = "dateConfigurationDTO")
public final class DateConfigurationDTO implements Serializable {

    /**
     * Date of user, as a string formatted by DateTimeMapper.
     */
    @SerializedName("userdate")
    @XmlElement(name = "userdate")
    private String userDate;

    /**
     * Id of the time zone.
     */
    @SerializedName("systemid")
    @XmlElement(name = "systemid")
    private String systemID;

    /**
     * Get userDate.
     *
     * @return userDate
     */
    public String getUserDate() {
        return userDate;
    }

    /**
     * Set userDate.
     *
     * @param userDate
     *            userDate
     */
    public void setUserDate(String userDate) {
        this.userDate = userDate;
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
     * @return hashcode.
     */
    @Override
    public int hashCode() {
        // Built from the same fields as equals; changing one without the other breaks use as a
        // HashMap key or in a HashSet.
        return Objects.hash(userDate, systemID);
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
        if (!(obj instanceof DateConfigurationDTO)) {
            return false;
        }
        DateConfigurationDTO other = (DateConfigurationDTO) obj;
        // userDate is compared as the raw string, so two forms of the same instant written
        // differently are not equal.
        boolean result = Objects.equals(userDate, other.userDate);
        result &= Objects.equals(systemID, other.systemID);
        return result;
    }
}
