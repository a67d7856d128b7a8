/*
 * Carries the resource properties of a subscription manager as a JAXB bean: the consumer endpoint,
 * an optional filter and subscription policy, and the creation time, bound in that element order
 * in the b-2 namespace. Each getter and setter reads or writes its field directly with no
 * validation, so any field may be null.
 */
package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="ConsumerReference" type="{http://www.w3.org/2005/08/addressing}EndpointReferenceType"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}Filter" minOccurs="0"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}SubscriptionPolicy" minOccurs="0"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}CreationTime"/>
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
    "consumerReference",
    "filter",
    "subscriptionPolicy",
    "creationTime"
})
@XmlRootElement(name = "SubscriptionManagerRP", namespace = "http://docs.oasis-open.org/wsn/b-2")
public class SubscriptionManagerRP {

    // Required by the schema.
    @XmlElement(name = "ConsumerReference", namespace = "http://docs.oasis-open.org/wsn/b-2", required = true)
    protected W3CEndpointReference consumerReference;
    // Optional in the schema, so when this is null the Filter element is left out of the output.
    @XmlElement(name = "Filter", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected FilterType filter;
    // Optional, and when null it is omitted from the output the same way as the filter.
    @XmlElement(name = "SubscriptionPolicy", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected SubscriptionPolicyType subscriptionPolicy;
    // Not marked required here, so a null creation time is left out of the output rather than
    // rejected.
    @XmlElement(name = "CreationTime", namespace = "http://docs.oasis-open.org/wsn/b-2")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTime;

   
    public W3CEndpointReference getConsumerReference() {
        return consumerReference;
    }

    public void setConsumerReference(W3CEndpointReference value) {
        this.consumerReference = value;
    }

    public FilterType getFilter() {
        return filter;
    }

    // Stores the caller's FilterType instance itself, so later edits to its lists through
    // getTopicExpression or getMessageContent change what this bean marshals.
    public void setFilter(FilterType value) {
        this.filter = value;
    }

    public SubscriptionPolicyType getSubscriptionPolicy() {
        return subscriptionPolicy;
    }

    public void setSubscriptionPolicy(SubscriptionPolicyType value) {
        this.subscriptionPolicy = value;
    }

    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }

   
    // XMLGregorianCalendar is mutable and is stored by reference, so changing it after this call
    // also changes this bean's creation time.
    public void setCreationTime(XMLGregorianCalendar value) {
        this.creationTime = value;
    }

}
