/*
 * Groups the OS, bsp, JVM and software version strings with vendor details into one record for XML
 * and Gson. Fields bind directly for XML and carry lowercase Gson keys, so both formats use the
 * same names, such as osname and vendorurl. Every field is a plain String with no validation, and
 * any field never set stays null.
 */
package com.hg.osgi.fwk.rest.platform.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the DTO of software versions.
 *
 */
@XmlRootElement(name = "softwareversion")
@XmlType(name = "softwareversion")
@XmlAccessorType(XmlAccessType.FIELD)
public final class SoftwareVersionDTO {

    /**
     * Each field sets its external name explicitly, so renaming a Java field does not change the
     * XML or Gson output.
     */
    @SerializedName(value = "osname")
    @XmlElement(name = "osname")
    private String osName;

    @SerializedName(value = "osversion")
    @XmlElement(name = "osversion")
    private String osVersion;

    @SerializedName(value = "bspversion")
    @XmlElement(name = "bspversion")
    private String bspVersion;

    @SerializedName(value = "jvmversion")
    @XmlElement(name = "jvmversion")
    private String jvmVersion;

    /**
     * The element name softwareversion is the same as the root element name, so in XML it appears
     * nested inside an element of the same name.
     */
    @SerializedName(value = "softwareversion")
    @XmlElement(name = "softwareversion")
    private String softwareVersion;

    @SerializedName(value = "softwarename")
    @XmlElement(name = "softwarename")
    private String softwareName;
    
    @SerializedName(value = "vendor")
    @XmlElement(name = "vendor")
    private String vendor;
    
    /**
     * Exposed as vendorurl, and the annotation fixes this name regardless of the Java casing.
     */
    @SerializedName(value = "vendorurl")
    @XmlElement(name = "vendorurl")
    private String vendorURL;
    
    @SerializedName(value = "vendorinfo")
    @XmlElement(name = "vendorinfo")
    private String vendorInfo;

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getBspVersion() {
        return bspVersion;
    }

    public void setBspVersion(String bspVersion) {
        this.bspVersion = bspVersion;
    }

    public String getJvmVersion() {
        return jvmVersion;
    }

    public void setJvmVersion(String jvmVersion) {
        this.jvmVersion = jvmVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getVendorURL() {
        return vendorURL;
    }

    public void setVendorURL(String vendorURL) {
        this.vendorURL = vendorURL;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendorInfo() {
        return vendorInfo;
    }

    public void setVendorInfo(String vendorInfo) {
        this.vendorInfo = vendorInfo;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }
}
