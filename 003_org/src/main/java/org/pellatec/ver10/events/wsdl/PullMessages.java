package org.pellatec.ver10.events.wsdl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.zalnoren.mbs.impl.services.onvif.data.PortTypePullPoint;
import com.zalnoren.mbs.impl.services.onvif.data.ReferenceParameterizied;
import com.zalnoren.mbs.impl.services.onvif.data.WSAddressing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Timeout" type="{http://www.w3.org/2001/XMLSchema}duration"/>
 *         &lt;element name="MessageLimit" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;any processContents='lax' namespace='http://docs.oasis-open.org/wsn/b-2 http://www.pellatec.org/ver10/schema http://www.pellatec.org/ver10/events/wsdl http://docs.oasis-open.org/wsn/t-1 http://docs.oasis-open.org/wsrf/bf-2 ##other' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/events/wsdl/event.wsdl", propOrder = { "timeout", "messageLimit", "any" })
@JsonRootName(value = "wsdl:PullMessages")
public class PullMessages implements ReferenceParameterizied, WSAddressing, PortTypePullPoint {

	// Serialized under the JSON name "wsdl:Timeout"; the Java field name only matters for JAXB,
	// where propOrder lists it first.
	@JsonProperty(value = "wsdl:Timeout")
	protected Duration timeout;
	// A primitive int, so an unset limit reads as 0 rather than null and cannot be told apart from
	// an explicit zero.
	@JsonProperty(value = "wsdl:MessageLimit")
	protected int messageLimit;
	// Lax any-content: unknown elements from the listed namespaces are kept here, as bound objects
	// when JAXB knows their type.
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	// Kept out of JSON output; the list is supplied through the ReferenceParameterizied contract,
	// not through the message body.
	@JsonIgnore
	protected List<String> referenceParameters;


	/**
	 * Gets the value of the timeout property.
	 * 
	 * @return possible object is {@link Duration }
	 * 
	 */
	public Duration getTimeout() {
		return timeout;
	}

	/**
	 * Sets the value of the timeout property.
	 * 
	 * @param value
	 *            allowed object is {@link Duration }
	 * 
	 */
	public void setTimeout(Duration value) {
		this.timeout = value;
	}

	/**
	 * Gets the value of the messageLimit property.
	 * 
	 */
	public int getMessageLimit() {
		return messageLimit;
	}

	/**
	 * Sets the value of the messageLimit property.
	 * 
	 */
	public void setMessageLimit(int value) {
		this.messageLimit = value;
	}

	@Override
	public List<String> getReferenceParameters() {
		// Returns the stored reference, which is null until setReferenceParameters is called.
		return referenceParameters;
	}

	public void setReferenceParameters(List<String> referenceParameters) {
		this.referenceParameters = referenceParameters;
	}

	/**
	 * Gets the value of the any property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the any property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAny().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Element }
	 * {@link Object }
	 * 
	 * 
	 */
	public List<Object> getAny() {
		// Created lazily so callers can always add to the list; a message that never touches it
		// keeps the field null.
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return this.any;
	}
}
