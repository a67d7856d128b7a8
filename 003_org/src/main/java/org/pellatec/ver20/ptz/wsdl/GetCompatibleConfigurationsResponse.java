package org.pellatec.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.PTZConfiguration;

/**
 * <p>
 * Java class anonymous complex type.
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
 *         &lt;element name="PTZConfiguration" type="{http://www.pellatec.org/ver10/schema}PTZConfiguration" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl", propOrder = { "ptzConfiguration" })
@XmlRootElement(name = "GetCompatibleConfigurationsResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@SuppressWarnings("all") public class GetCompatibleConfigurationsResponse {

	// Zero or more configurations may be present. An empty list and an absent element read back
	// the same way.
	@XmlElement(name = "PTZConfiguration", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
	protected List<PTZConfiguration> ptzConfiguration;

	/**
	 * Gets the value of the ptzConfiguration property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ptzConfiguration property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPTZConfiguration().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PTZConfiguration }
	 * 
	 * 
	 */
	public List<PTZConfiguration> getPTZConfiguration() {
		// Lazy creation ensures the getter never returns null, even when the reply held no
		// configurations.
		if (ptzConfiguration == null) {
			ptzConfiguration = new ArrayList<PTZConfiguration>();
		}
		// This is the live list, and changes to it go straight into what gets marshalled.
		return this.ptzConfiguration;
	}

}
