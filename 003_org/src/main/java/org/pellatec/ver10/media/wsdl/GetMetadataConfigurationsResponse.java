package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.MetadataConfiguration;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Configurations" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configurations" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetMetadataConfigurationsResponse")
public class GetMetadataConfigurationsResponse {

    // Each MetadataConfiguration is written as its own Configurations element, with no wrapper
    // element. An empty list is valid here, since minOccurs is zero, and produces no elements.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Configurations")
    protected List<MetadataConfiguration> configurations;

    /**
     * Gets the value of the configurations property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the configurations property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getConfigurations().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link MetadataConfiguration }
     *
     *
     */
    public List<MetadataConfiguration> getConfigurations() {
        // Created lazily, so this getter never returns null. The list is live, so changes to it
        // are what get marshalled, and no setter exists to replace it.
        if (configurations == null) {
            configurations = new ArrayList<MetadataConfiguration>();
        }
        return this.configurations;
    }

}
