package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für PrivateDatapoints complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivateDatapoints", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "datapoint"
})
public class PrivateDatapoints {

    // Uses the same DatapointOfChannel type as FunctionOfChannel.Datapoints.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected List<DatapointOfChannel> datapoint;

    /**
     * Gets the value of the datapoint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the datapoint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDatapoint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DatapointOfChannel }
     * 
     * 
     */
    public List<DatapointOfChannel> getDatapoint() {
        // Created on first access, so the list is never null.
        if (datapoint == null) {
            datapoint = new ArrayList<DatapointOfChannel>();
        }
        return this.datapoint;
    }

}
