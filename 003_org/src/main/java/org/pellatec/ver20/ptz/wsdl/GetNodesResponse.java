package org.pellatec.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZNode;

/**
 * Wrapper for the GetNodesResponse root element. The node list may hold zero or more entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = {
    "ptzNode"
})
@XmlRootElement(name = "GetNodesResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetNodesResponse {

    // Each list entry is written as a repeated PTZNode element in the ptz wsdl namespace. An empty
    // list and a null field both produce no elements at all.
    @XmlElement(name = "PTZNode", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
    protected List<PTZNode> ptzNode;

    /**
     * Gets the value of the ptzNode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ptzNode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPTZNode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PTZNode }
     * 
     * 
     */
    public List<PTZNode> getPTZNode() {
        // Creating the list on first access means callers never receive null. Because there is no
        // setter, adding to the returned list is the only way to fill it.
        if (ptzNode == null) {
            ptzNode = new ArrayList<PTZNode>();
        }
        return this.ptzNode;
    }

}
