package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioOutput;

/**
 * This wraps a list of audio outputs under the root element GetAudioOutputsResponse, and each
 * entry becomes its own AudioOutputs element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "audioOutputs"
})
@XmlRootElement(name = "GetAudioOutputsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioOutputsResponse {

    // The element is optional, so zero entries are valid and produce no AudioOutputs elements.
    @XmlElement(name = "AudioOutputs", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<AudioOutput> audioOutputs;

    /**
     * Gets the value of the audioOutputs property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the audioOutputs property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAudioOutputs().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AudioOutput }
     * </p>
     * 
     * 
     * @return
     *     The value of the audioOutputs property.
     */
    public List<AudioOutput> getAudioOutputs() {
        // The list is created lazily, so callers can add to it directly and never get null back.
        if (audioOutputs == null) {
            audioOutputs = new ArrayList<AudioOutput>();
        }
        return this.audioOutputs;
    }

}
