/*
 * JAXB-bound holder for one datapoint of a channel in the catalog XML namespace. JAXB reads and
 * writes the fields directly, while Java callers use the accessors; element order follows
 * propOrder, and id and isDomovea travel as attributes rather than child elements.
 */
package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, propOrder entries are field names, so renaming a field breaks this list, and
 * fields without an explicit name also change their element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatapointOfChannel", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "dptNumber",
    "name",
    "connectionCode",
    "flag",
    "subUnit",
    "autoLinks"
})
public class DatapointOfChannel {
    // A primitive int means a missing DPTNumber element reads back as 0, so absence cannot be told
    // apart from an explicit zero; the same holds for subUnit.
    @XmlElement(name = "DPTNumber", namespace = "http://www.welvera.com/knxng/catalog")
    protected int dptNumber;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String name;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<ConnectionCodeCatalog> connectionCode;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String flag;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int subUnit;
    @XmlElement(name = "AutoLinks", namespace = "http://www.welvera.com/knxng/catalog")
    protected AutoLinks autoLinks;
    // Boxed so that a missing attribute stays null instead of defaulting to 0.
    @XmlAttribute(name = "id")
    protected Integer id;
    @XmlAttribute(name = "isDomovea")
    protected Boolean isDomovea;

    public int getDPTNumber() {
        return dptNumber;
    }

    public void setDPTNumber(int value) {
        this.dptNumber = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Creates the list lazily so callers never get null; the returned list is the field itself, so
    // adding to it changes what is marshalled, which is why there is no setter.
    public List<ConnectionCodeCatalog> getConnectionCode() {
        if (connectionCode == null) {
            connectionCode = new ArrayList<ConnectionCodeCatalog>();
        }
        return this.connectionCode;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String value) {
        this.flag = value;
    }

    public int getSubUnit() {
        return subUnit;
    }

    public void setSubUnit(int value) {
        this.subUnit = value;
    }

    public AutoLinks getAutoLinks() {
        return autoLinks;
    }

    public void setAutoLinks(AutoLinks value) {
        this.autoLinks = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    // Treats a missing attribute (null) as false, so callers never unbox null.
    public boolean isIsDomovea() {
        if (isDomovea == null) {
            return false;
        } else {
            return isDomovea;
        }
    }

    public void setIsDomovea(Boolean value) {
        this.isDomovea = value;
    }

}
