package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZPresetTourOptions;

/**
 * Wrapper for the GetPresetTourOptionsResponse root element. Its single child is the options
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "options"
})
@XmlRootElement(name = "GetPresetTourOptionsResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetPresetTourOptionsResponse {

    // The element name Options differs from the Java type PTZPresetTourOptions. The mapping relies
    // on this annotation and not on the type name.
    @XmlElement(name = "Options", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", required = true)
    protected PTZPresetTourOptions options;

    /**
     * Gets the value of the options property.
     * 
     * @return
     *     possible object is
     *     {@link PTZPresetTourOptions }
     *     
     */
    public PTZPresetTourOptions getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     * 
     * @param value
     *     allowed object is
     *     {@link PTZPresetTourOptions }
     *     
     */
    public void setOptions(PTZPresetTourOptions value) {
        this.options = value;
    }

}
