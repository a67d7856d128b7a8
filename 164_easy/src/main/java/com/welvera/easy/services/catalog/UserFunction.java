package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserFunction", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "name",
    "categoryid",
    "asciiCode"
})
public class UserFunction {

    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected String name;
    // This primitive int cannot tell absent from zero. A missing element leaves it at 0.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected int categoryid;
    // The value arrives as hex text and is stored as decoded bytes. For example, "4142" becomes
    // two bytes.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    @XmlSchemaType(name = "hexBinary")
    protected byte[] asciiCode;
    // This is an optional attribute, and it stays null when absent.
    @XmlAttribute(name = "id")
    protected Integer id;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the categoryid property.
     *
     */
    public int getCategoryid() {
        return categoryid;
    }

    /**
     * Sets the value of the categoryid property.
     *
     */
    public void setCategoryid(int value) {
        this.categoryid = value;
    }

    /**
     * Gets the value of the asciiCode property.
     *
     */
    public byte[] getAsciiCode() {
        // The getter returns the stored array itself, so changes to it reach this object.
        return asciiCode;
    }

    /**
     * Sets the value of the asciiCode property.
     *
     */
    public void setAsciiCode(byte[] value) {
        this.asciiCode = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setId(Integer value) {
        this.id = value;
    }

}
