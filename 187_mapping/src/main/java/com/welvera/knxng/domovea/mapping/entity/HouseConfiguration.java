package com.welvera.knxng.domovea.mapping.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p/>
 * <p/>
 * Namespace : no namespace
 * Java type : <p> Java class for anonymous complex type.
 * <p/>
 * <p/>
 * <pre>
 *  &lt;complexType>
 *      &lt;sequence>
 *          &lt;element name="Groups" type="{}GroupsType"/>
 *          &lt;element name="Devices" type="{}DevicesType"/>
 *      &lt;/sequence>
 *      &lt;attribute name="ContractID" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *      &lt;attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *  &lt;/complexType>
 * </pre>
 * Namespace : no namespace
 * Java java
 *      <complexType name="">
 *          <complexContent>
 *              <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                  <sequence>
 *                      <element name="Groups" type="{}GroupsType"/>
 *                      <element name="Devices" type="{}DevicesType"/>
 *                  </sequence>
 *                  <attribute name="ContractID" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *                  <attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *              </restriction>
 *          </complexContent>
 *      </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "groups",
        "devices"
})
@XmlRootElement(name = "HouseConfiguration")
public class HouseConfiguration {

    // Groups must come before Devices to match the propOrder and the schema sequence.
    @XmlElement(name = "Groups", required = true)
    protected Groups groups;

    // This element is required, but a null value is simply omitted, so set it before marshalling.
    @XmlElement(name = "Devices", required = true)
    protected Devices devices;

    // This should normally carry a version string such as DOMOVEA_V1 or DOMOVEA_V2.
    @XmlAttribute(name = "Version", required = true)
    protected String version;

    // A primitive long, so an unset contract id is marshalled as 0, never left out.
    @XmlAttribute(name = "ContractID", required = true)
    protected long contractID;

    /**
     * Gets the value of the groups property.
     *
     * @return possible object is {@link Groups }
     */
    public Groups getGroups() {
        return groups;
    }

    /**
     * Sets the value of the groups property.
     *
     * @param value allowed object is {@link Groups }
     */
    public void setGroups(Groups value) {
        this.groups = value;
    }

    /**
     * Gets the value of the Devices property.
     *
     * @return possible object is {@link Devices }
     */
    public Devices getDevices() {
        return devices;
    }

    /**
     * Sets the value of the Devices property.
     *
     * @param value allowed object is {@link Devices }
     */
    public void setDevices(Devices value) {
        this.devices = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is {@link String }
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is {@link String }
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the contractID property.
     */
    public long getContractID() {
        return contractID;
    }

    /**
     * Sets the value of the contractID property.
     */
    public void setContractID(long value) {
        this.contractID = value;
    }
}
