package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoSourceConfiguration;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Configurations" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurations"
})
@XmlRootElement(name = "GetVideoSourceConfigurationsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourceConfigurationsResponse {

    // Each list item is written as its own Configurations element in the media wsdl namespace, not
    // wrapped in a parent element. No required flag is set, so an empty list marshals to no
    // elements at all, which matches the schema's minOccurs of zero.
    @XmlElement(name = "Configurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<VideoSourceConfiguration> configurations;

    /**
     * Gets the value of the configurations property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the configurations property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConfigurations().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VideoSourceConfiguration }
     * 
     * 
     */
    public List<VideoSourceConfiguration> getConfigurations() {
        // The list is created on first access, so callers never get null. Because there is no
        // setter, this getter is the only way to fill the list before marshalling.
        if (configurations == null) {
            configurations = new ArrayList<VideoSourceConfiguration>();
        }
        // The same list object is returned each time, so changes made through it are what gets
        // marshalled.
        return this.configurations;
    }

}
