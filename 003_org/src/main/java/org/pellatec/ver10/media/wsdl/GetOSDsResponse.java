package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.OSDConfiguration;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}OSDs" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "osDs" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetOSDsResponse")
public class GetOSDsResponse {

    // The field name osDs is paired with the OSDs element name and with the propOrder entry;
    // renaming the field without updating propOrder breaks JAXB's handling of this class.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "OSDs")
    protected List<OSDConfiguration> osDs;

    /**
     * Gets the value of the osDs property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the osDs property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getOSDs().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link OSDConfiguration }
     *
     *
     */
    public List<OSDConfiguration> getOSDs() {
        // Created lazily, so this getter never returns null even when the response has no OSDs.
        // The returned list is live, so edits to it change the marshalled output.
        if (osDs == null) {
            osDs = new ArrayList<OSDConfiguration>();
        }
        return this.osDs;
    }

}
