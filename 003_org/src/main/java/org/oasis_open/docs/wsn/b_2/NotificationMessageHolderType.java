package org.oasis_open.docs.wsn.b_2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * <p>Java class for NotificationMessageHolderType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NotificationMessageHolderType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SubscriptionReference" type="{http://www.w3.org/2005/08/addressing}EndpointReferenceType" minOccurs="0"/>
 *         &lt;element name="Topic" type="{http://docs.oasis-open.org/wsn/b-2}TopicExpressionType" minOccurs="0"/>
 *         &lt;element name="ProducerReference" type="{http://www.w3.org/2005/08/addressing}EndpointReferenceType" minOccurs="0"/>
 *         &lt;element name="Message" type="{http://docs.oasis-open.org/wsn/b-2}NotificationMessageHolderType.Message"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationMessageHolderType", namespace = "http://docs.oasis-open.org/wsn/b-2", propOrder = {
    "subscriptionReference",
    "topic",
    "producerReference",
    "message"
})
public class NotificationMessageHolderType {

    // Hidden from Jackson, so this reference is sent only through JAXB.
    @JsonIgnore
    protected W3CEndpointReference subscriptionReference;
    
    // The name is unqualified; the namespace comes from the class and package settings.
    @XmlElement(name = "Topic")
    protected TopicExpressionType topic;
    // Hidden from Jackson like subscriptionReference.
    @JsonIgnore
    protected W3CEndpointReference producerReference;
    // Required by the schema, but a null value is still accepted by the setter.
    @XmlElement(name = "Message", namespace = "http://docs.oasis-open.org/wsn/b-2", required = true)
    protected Message message;

    /**
     * Gets the value of the subscriptionReference property.
     * 
     * @return
     *     possible object is
     *     {@link W3CEndpointReference }
     *     
     */
    public W3CEndpointReference getSubscriptionReference() {
        // May be null, as the element is optional.
        return subscriptionReference;
    }

    /**
     * Sets the value of the subscriptionReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link W3CEndpointReference }
     *     
     */
    public void setSubscriptionReference(W3CEndpointReference value) {
        // Stored as given, with no copy.
        this.subscriptionReference = value;
    }

    /**
     * Gets the value of the topic property.
     * 
     * @return
     *     possible object is
     *     {@link TopicExpressionType }
     *     
     */
    public TopicExpressionType getTopic() {
        // May be null, as Topic is optional.
        return topic;
    }

    /**
     * Sets the value of the topic property.
     * 
     * @param value
     *     allowed object is
     *     {@link TopicExpressionType }
     *     
     */
    public void setTopic(TopicExpressionType value) {
        // Stored as given.
        this.topic = value;
    }

    /**
     * Gets the value of the producerReference property.
     * 
     * @return
     *     possible object is
     *     {@link W3CEndpointReference }
     *     
     */
    public W3CEndpointReference getProducerReference() {
        // May be null, as the element is optional.
        return producerReference;
    }

    /**
     * Sets the value of the producerReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link W3CEndpointReference }
     *     
     */
    public void setProducerReference(W3CEndpointReference value) {
        // Stored as given.
        this.producerReference = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link Message }
     *     
     */
    public Message getMessage() {
        // Null until set or unmarshalled, even though the element is required.
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link Message }
     *     
     */
    public void setMessage(Message value) {
        // Stored as given.
        this.message = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence maxOccurs="unbounded" minOccurs="0">
     *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *       &lt;anyAttribute processContents='lax'/>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://docs.oasis-open.org/wsn/b-2", propOrder = {
        "definedMessage"
    })
    public static class Message {

        // The schema allows any content, but only a single ONVIF Message element, in its own
        // namespace, is bound here; other children are not kept.
        @XmlElement(name = "Message", namespace = "http://www.pellatec.org/ver10/schema")
        protected org.pellatec.ver10.schema.Message definedMessage;

        /**
         * Gets the ONVIF message carried by this holder.
         * 
         * @return
         *     possible object is
         *     {@link org.pellatec.ver10.schema.Message }
         *     
         */
        public org.pellatec.ver10.schema.Message getDefinedMessage() {
            // Null when the payload held no ONVIF Message element.
            return definedMessage;
        }

        /**
         * Sets the ONVIF message carried by this holder.
         */
        public void setAny(org.pellatec.ver10.schema.Message value) {
            // Despite its name, this sets definedMessage; there is no list of arbitrary elements.
            this.definedMessage = value;
        }

     }

}
