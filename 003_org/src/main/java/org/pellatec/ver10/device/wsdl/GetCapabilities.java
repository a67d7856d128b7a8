/*
 * Request body that lists the capability categories to query. The getter creates the list on
 * demand, and callers add CapabilityCategory values to it, since there is no setter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.CapabilityCategory;

/*
 * Get the capabilities of the device for the given categories.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "category" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCapabilities")
public class GetCapabilities {

	// @XmlSchemaType maps each category to xs:string in the generated schema. The element is
	// optional, so the list may be empty.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Category")
	@XmlSchemaType(name = "string")
	protected List<CapabilityCategory> category;

	// Returns the live field after lazily replacing null with an empty list. Adding two categories
	// yields two Category elements, written in list order.
	public List<CapabilityCategory> getCategory() {
		if (category == null) {
			category = new ArrayList<CapabilityCategory>();
		}
		return this.category;
	}
}
