package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}VideoSourceModes" maxOccurs="unbounded"/>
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
    "videoSourceModes"
})
@XmlRootElement(name = "GetVideoSourceModesResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourceModesResponse {

    // The schema gives no minOccurs, so it defaults to one and at least one VideoSourceModes
    // element is expected. The required flag only affects the generated schema. An empty list
    // still marshals with no elements and no error.
    @XmlElement(name = "VideoSourceModes", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected List<VideoSourceMode> videoSourceModes;

    /**
     * Gets the value of the videoSourceModes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the videoSourceModes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVideoSourceModes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VideoSourceMode }
     * 
     * 
     */
    public List<VideoSourceMode> getVideoSourceModes() {
        // The list is created lazily, so an unmarshalled response that lacked the element still
        // returns an empty list rather than null. Callers should check for an empty list, not for
        // null.
        if (videoSourceModes == null) {
            videoSourceModes = new ArrayList<VideoSourceMode>();
        }
        // The live list is returned, and there is no setter, so elements must be added through
        // this reference.
        return this.videoSourceModes;
    }

}
