package com.welvera.knxng.domovea.mapping.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Namespace : no namespace
 * Java type :
 *      <p>Java class for anonymous complex type.
 *
 * <pre>
 *  &lt;complexType>
 *    &lt;choice maxOccurs="unbounded">
 *      &lt;element name="DeviceID" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded"/>
 *    &lt;/choice>
 *  &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"deviceID"
})
public class DevicesInGroup {

		// Each id is written as its own repeated DeviceID element, with no wrapper element.
		@XmlElement(name = "DeviceID", type = Integer.class)
		protected List<Integer> deviceID;

		/**
		 * Gets the value of the deviceID property.
		 * <p/>
		 * <p/>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the deviceID property.
		 * <p/>
		 */
		public List<Integer> getDeviceID() {
				// Created lazily so callers never receive null, even when the XML contained no
				// DeviceID elements.
				if (deviceID == null) {
						deviceID = new ArrayList<Integer>();
				}
				// Returns the live list, so adding to it changes the marshalled output.
				return this.deviceID;
		}
}
