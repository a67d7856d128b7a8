package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioDecoderConfiguration;

/**
 * This response lists the decoder configurations, and each one becomes its own Configurations
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurations"
})
@XmlRootElement(name = "GetCompatibleAudioDecoderConfigurationsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetCompatibleAudioDecoderConfigurationsResponse {

    // The element is optional, so an empty result writes no Configurations elements.
    @XmlElement(name = "Configurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<AudioDecoderConfiguration> configurations;

    /**
     * Gets the value of the configurations property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the configurations property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConfigurations().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AudioDecoderConfiguration }
     * </p>
     * 
     * 
     * @return
     *     The value of the configurations property.
     */
    public List<AudioDecoderConfiguration> getConfigurations() {
        // The list is created lazily, so this getter never returns null and adding through it
        // changes the object.
        if (configurations == null) {
            configurations = new ArrayList<AudioDecoderConfiguration>();
        }
        return this.configurations;
    }

}
