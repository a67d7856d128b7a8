/*
 * Holds the reply to a subscribe request as a JAXB-bound bean. Field access maps each protected
 * field to an element in the b-2 namespace, written in the propOrder sequence. The accessors read
 * and write the fields directly, with no checks or copies, and the extra-element list is created
 * on its first read.
 */
package org.oasis_open.docs.wsn.b_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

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
 *         &lt;element name="SubscriptionReference" type="{http://www.w3.org/2005/08/addressing}EndpointReferenceType"/>
 *         &lt;element name="CurrentTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="TerminationTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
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
@XmlType(name = "", namespace = "http://docs.oasis-open.org/wsn/b-2", propOrder = {
    "subscriptionReference",
    "currentTime",
    "terminationTime",
    "any"
})
@XmlRootElement(name = "SubscribeResponse", namespace = "http://docs.oasis-open.org/wsn/b-2")
public class SubscribeResponse {

    // Marked required, so the schema expects this element, but the setter accepts null and nothing
    // here enforces that it is present.
    @XmlElement(name = "SubscriptionReference", namespace = "http://docs.oasis-open.org/wsn/b-2", required = true)
    protected W3CEndpointReference subscriptionReference;
    @XmlElement(name = "CurrentTime", namespace = "http://docs.oasis-open.org/wsn/b-2")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar currentTime;
    // Nillable, so a null value is written as an explicit nil element rather than left out;
    // currentTime, by contrast, is simply omitted when null.
    @XmlElement(name = "TerminationTime", namespace = "http://docs.oasis-open.org/wsn/b-2", nillable = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar terminationTime;
    // With lax binding, trailing elements whose types the JAXB context knows are unmarshalled to
    // those classes, and the rest are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    
    // Returns the field as it stands, which is null until it is set or unmarshalled.
    public W3CEndpointReference getSubscriptionReference() {
        return subscriptionReference;
    }

    
    public void setSubscriptionReference(W3CEndpointReference value) {
        this.subscriptionReference = value;
    }

    
    public XMLGregorianCalendar getCurrentTime() {
        return currentTime;
    }

    
    public void setCurrentTime(XMLGregorianCalendar value) {
        this.currentTime = value;
    }

    
    public XMLGregorianCalendar getTerminationTime() {
        return terminationTime;
    }

    
    public void setTerminationTime(XMLGregorianCalendar value) {
        this.terminationTime = value;
    }

    
    // Creates the list on the first call and then always returns that same instance, so callers
    // add items in place. The field itself stays null until this is first called.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
