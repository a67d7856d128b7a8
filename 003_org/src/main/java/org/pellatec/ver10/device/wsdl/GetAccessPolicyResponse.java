/*
 * Reply body that wraps the device's policy file in a BinaryData object. The object is read and
 * written through a plain getter and setter bound by field.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.BinaryData;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "policyFile" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetAccessPolicyResponse")
public class GetAccessPolicyResponse {

	// Required in the schema mapping only. The setter stores null as given, so a missing policy
	// file is not caught here.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "PolicyFile", required = true)
	protected BinaryData policyFile;

	public BinaryData getPolicyFile() {
		return policyFile;
	}

	public void setPolicyFile(BinaryData value) {
		this.policyFile = value;
	}
}
