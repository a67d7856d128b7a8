package com.hg.osgi.fwk.rest.platform.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The hostname of the platform and the hostname it has by default.
 */
@XmlRootElement(name = "hostname")
@XmlType(name = "hostname")
public class HostnameDTO {

    private String name;

    private String defaultName;

    /**
     * JAXB needs this no-argument constructor to build the object when reading XML.
     */
    public HostnameDTO() {

    }

    /**
     * @param name the current hostname
     * @param defaultName the default hostname
     */
    public HostnameDTO(final String name, final String defaultName) {
        this.name = name;
        this.defaultName = defaultName;
    }

    /**
     * Marked required in the schema; the default name below may be absent, leaving it null.
     */
    @XmlElement(name = "name", required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The XML element is "defaultname", all lower case, unlike the property name.
     */
    @XmlElement(name = "defaultname", required = false)
    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }
}
