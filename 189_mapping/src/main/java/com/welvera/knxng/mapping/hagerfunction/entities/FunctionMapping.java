package com.welvera.knxng.mapping.hagerfunction.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionMapping", propOrder = {
    "welveraFunction"
})
public class FunctionMapping {

    // Marked required for schema generation; JAXB does not reject a document that lacks it while
    // reading.
    @XmlElement(required = true)
    protected List<WelveraFunction> welveraFunction;

    /**
     * Gets the value of the welveraFunction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the welveraFunction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWelveraFunction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WelveraFunction }
     * 
     * 
     */
    public List<WelveraFunction> getWelveraFunction() {
        // Created lazily so callers never get null, even when the XML held no elements.
        if (welveraFunction == null) {
            welveraFunction = new ArrayList<WelveraFunction>();
        }
        return this.welveraFunction;
    }

}
