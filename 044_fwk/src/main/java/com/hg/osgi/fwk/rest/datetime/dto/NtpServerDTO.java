/*
 * Reports the current NTP server and whether NTP is switched on, serialised under
 * "currentntpserver" and "isntpenabled" for both Gson and JAXB. The enabled flag is an Integer
 * rather than a boolean: the converter in this document writes 1 for on and 0 for off, and it
 * stays null if never set. Equality and hash code both cover the two fields and tolerate nulls.
 */
package com.hg.osgi.fwk.rest.datetime.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Ntp Server DTO-class.
 *
 */
@XmlRootElement(name = "ntpServerDTO")
@XmlType(name = "ntpServerDTO")
public final class NtpServerDTO implements Serializable {


    /** currentNtpServer. */
    @SerializedName("currentntpserver")
    @XmlElement(name = "currentntpserver")
    private String currentNtpServer;

    /** isNtpEnabled. */
    @SerializedName("isntpenabled")
    @XmlElement(name = "isntpenabled")
    private Integer isNtpEnabled;

    /**
     * Get currentNtpServer.
     *
     * @return currentNtpServer
     */
    public String getCurrentNtpServer() {
        return currentNtpServer;
    }

    /**
     * Get isNtpEnabled.
     *
     * @return isNtpEnabled
     */
    public Integer getIsNtpEnabled() {
        return isNtpEnabled;
    }

    /**
     * Set isNtpEnabled.
     *
     * @param isNtpEnabled
     *            isNtpEnabled
     */
    public void setIsNtpEnabled(Integer isNtpEnabled) {
        // Any integer is stored as given; only the converter limits itself to 0 or 1, so other
        // values sent by a client reach callers unchanged.
        this.isNtpEnabled = isNtpEnabled;
    }

    /**
     * Set currentNtpServer.
     *
     * @param currentNtpServer
     *            currentNtpServer
     */
    public void setCurrentNtpServer(String currentNtpServer) {
        this.currentNtpServer = currentNtpServer;
    }

    /**
     * Returns hashcode.
     *
     * @return Hashcode.
     */
    @Override
    public int hashCode() {
        // Field order differs from equals, but both use the same two fields, which is all that
        // consistency needs.
        return Objects.hash(isNtpEnabled, currentNtpServer);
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
        // The class is final, so no subclass can pass this check and break symmetry.
        if (!(obj instanceof NtpServerDTO)) {
            return false;
        }
        NtpServerDTO other = (NtpServerDTO) obj;
        // Integers are compared by value through equals rather than by reference, so two
        // separately boxed 1 values match.
        boolean result = Objects.equals(isNtpEnabled, other.isNtpEnabled);
        result &= Objects.equals(currentNtpServer, other.currentNtpServer);
        return result;
    }
}
