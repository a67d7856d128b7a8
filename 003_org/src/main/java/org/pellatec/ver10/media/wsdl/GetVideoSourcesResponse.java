package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoSource;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}VideoSources" maxOccurs="unbounded" minOccurs="0"/>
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
    "videoSources"
})
@XmlRootElement(name = "GetVideoSourcesResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourcesResponse {

    // Each VideoSource is marshalled as a separate VideoSources element, with no wrapper. Because
    // minOccurs is zero, an empty list is valid and produces no elements.
    @XmlElement(name = "VideoSources", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<VideoSource> videoSources;

    /**
     * Gets the value of the videoSources property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the videoSources property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVideoSources().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VideoSource }
     * 
     * 
     */
    public List<VideoSource> getVideoSources() {
        // This lazily creates the list so the getter never returns null. A response that had no
        // VideoSources elements reads back as an empty list.
        if (videoSources == null) {
            videoSources = new ArrayList<VideoSource>();
        }
        // The list is not copied, so adding to or removing from the result changes what this
        // response marshals.
        return this.videoSources;
    }

}
