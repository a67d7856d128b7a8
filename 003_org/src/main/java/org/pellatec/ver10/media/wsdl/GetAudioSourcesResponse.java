package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioSource;

/**
 * This wraps a list of audio sources under the root element GetAudioSourcesResponse, and each
 * entry becomes its own AudioSources element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "audioSources"
})
@XmlRootElement(name = "GetAudioSourcesResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioSourcesResponse {

    // The element is optional, so zero entries are valid.
    @XmlElement(name = "AudioSources", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<AudioSource> audioSources;

    /**
     * Gets the value of the audioSources property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the audioSources property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAudioSources().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AudioSource }
     * </p>
     * 
     * 
     * @return
     *     The value of the audioSources property.
     */
    public List<AudioSource> getAudioSources() {
        // The list is created lazily, so callers never see null and their edits go straight into
        // this object.
        if (audioSources == null) {
            audioSources = new ArrayList<AudioSource>();
        }
        return this.audioSources;
    }

}
