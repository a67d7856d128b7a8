/*
 * Request body that lists the location entries to remove from the unit, as LocationEntity objects
 * in the device namespace. The list is bound by field, and with no setter callers add entries
 * through the getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.LocationEntity;

/*
 * Delete given location entries from the unit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "location" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteGeoLocation")
public class DeleteGeoLocation {

	// required = true marks Location as mandatory in the schema mapping, but nothing in this class
	// rejects an empty list.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Location", required = true)
	protected List<LocationEntity> location;

	// Creates an empty list when the field is null, so callers can add entries at once. The
	// returned list is the live field.
	public List<LocationEntity> getLocation() {
		if (location == null) {
			location = new ArrayList<LocationEntity>();
		}
		return this.location;
	}
}
