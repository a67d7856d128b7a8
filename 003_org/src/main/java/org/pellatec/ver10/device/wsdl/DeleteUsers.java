/*
 * Request body that lists the user names to delete from the device. Field access binds the
 * username list directly, and with no setter the getter is the only way to fill it.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Delete the specified users from the device.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "username" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteUsers")
public class DeleteUsers {

	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Username", required = true)
	protected List<String> username;

	/**
	 * 
	 * @return The value of the username property.
	 */
	public List<String> getUsername() {
		// Lazily creates the list, so the getter never returns null. Because the caller gets the
		// field itself, adding "alice" to the result puts one Username element in the request.
		if (username == null) {
			username = new ArrayList<String>();
		}
		return this.username;

	}

}
