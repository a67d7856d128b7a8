package org.pellatec.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZPreset;

/**
 * Wrapper for the GetPresetsResponse root element. The preset list can be empty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "preset"
})
@XmlRootElement(name = "GetPresetsResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetPresetsResponse {

    // The Java field is named preset while the XML element is Preset. Each entry becomes one
    // repeated element.
    @XmlElement(name = "Preset", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
    protected List<PTZPreset> preset;

    /**
     * Gets the value of the preset property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the preset property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPreset().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PTZPreset }
     * 
     * 
     */
    public List<PTZPreset> getPreset() {
        // Lazy creation ensures callers always get a list they can change, even when the reply
        // contained no presets.
        if (preset == null) {
            preset = new ArrayList<PTZPreset>();
        }
        return this.preset;
    }

}
