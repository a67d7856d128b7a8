package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}ConfigurationToken"/&gt;
 *         &lt;any/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configurationToken", "any" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetOSDOptions")
public class GetOSDOptions {

    // ConfigurationToken always comes first in the sequence, before any extension elements. It is
    // required in the schema, but null is still accepted by the setter and simply omits the
    // element.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "ConfigurationToken", required = true)
    protected String configurationToken;
    // The lax flag means extension elements whose names match a known root element are
    // unmarshalled into those JAXB classes. Unknown elements are kept instead as DOM Elements, so
    // the list can hold objects of mixed types.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the configurationToken property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getConfigurationToken() {
        return configurationToken;
    }

    /**
     * Sets the value of the configurationToken property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setConfigurationToken(String value) {
        // Stores the given reference without validation; null or empty tokens are accepted and
        // marshalled unchanged.
        this.configurationToken = value;
    }

    /**
     * Gets the value of the any property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the any property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getAny().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Object }
     *
     *
     */
    public List<Object> getAny() {
        // Created lazily, so this getter never returns null even when there are no extension
        // elements. The live list it returns holds both JAXB objects and DOM Elements, so callers
        // must check the type of each entry before using it.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
