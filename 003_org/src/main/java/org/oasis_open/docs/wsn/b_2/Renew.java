package org.oasis_open.docs.wsn.b_2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalnoren.mbs.impl.services.onvif.data.PortTypePullPoint;
import com.zalnoren.mbs.impl.services.onvif.data.ReferenceParameterizied;
import com.zalnoren.mbs.impl.services.onvif.data.WSAddressing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * 
 *         Forms the body of a Renew message. The namespace for the
 *         Renew element is http://docs.oasis-open.org/wsn/2004/06/wsn-WS-BaseNotification-1.2-draft-01.xsd.
 *         
 *         This message is historical and may be changed in future specifications of WS-BaseNotification.
 *       
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}TerminationTime"/>
 *         &lt;any/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "terminationTime",
    "any"
})
@XmlRootElement(name = "Renew")
public class Renew implements ReferenceParameterizied, WSAddressing, PortTypePullPoint{

	// Written as an xmlns attribute so that Renew carries the b-2 default namespace.
	@XmlAttribute(name="xmlns")
    protected String attribute = "http://docs.oasis-open.org/wsn/b-2";
	
    // Nillable, so a null duration is written as an explicit nil element rather than left out.
    @XmlElement(name = "TerminationTime", required = true, nillable = true)
    protected Duration terminationTime;

    
    // Lax matching keeps unknown extension elements as DOM nodes.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the terminationTime property.
     * 
     * @return
     *     possible object is
     *     {@link Duration }
     *     
     */
    public Duration getTerminationTime() {
        // May be null, meaning nil when written.
        return terminationTime;
    }

    /**
     * Sets the value of the terminationTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link Duration }
     *     
     */
    public void setTerminationTime(Duration value) {
        // Stored as given; null produces a nil element.
        this.terminationTime = value;
    }

     /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * {@link Element }
     * 
     * 
     */
    public List<Object> getAny() {
        // Created lazily, so the getter never returns null.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }    
    
	// Hidden from Jackson; holds WS-Addressing reference parameters for the SOAP header.
	@JsonIgnore
	protected List<String> referenceParameters;

	/**
	 * protocol wrapper
	 */
	@Override
	public List<String> getReferenceParameters() {
		// May be null until set; it is not lazily created like the element lists.
		return referenceParameters;
	}

	/**
	 * @see WSAddressing#setReferenceParameters
	 */
	public void setReferenceParameters(List<String> referenceParameters) {
		// Stores the caller's list itself, so later changes to it show here.
		this.referenceParameters = referenceParameters;
	}
	
    
    // The SOAP action is fixed to the subscription manager port regardless of the content.
    @Override
    public String getSoapAction() {
    	return "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager";
    }
}
