package org.pellatec.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PresetTour;

/**
 * Wrapper for the GetPresetToursResponse root element. A device may return zero or more tours.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "presetTour"
})
@XmlRootElement(name = "GetPresetToursResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetPresetToursResponse {

    // Each element of the list is written as a repeated PresetTour element. Nothing is emitted
    // when the list is empty or has never been created.
    @XmlElement(name = "PresetTour", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
    protected List<PresetTour> presetTour;

    /**
     * Gets the value of the presetTour property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the presetTour property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPresetTour().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PresetTour }
     * 
     * 
     */
    public List<PresetTour> getPresetTour() {
        // Creating the list on first access means getPresetTour never returns null. Callers fill
        // the list in place because no setter exists.
        if (presetTour == null) {
            presetTour = new ArrayList<PresetTour>();
        }
        return this.presetTour;
    }

}
