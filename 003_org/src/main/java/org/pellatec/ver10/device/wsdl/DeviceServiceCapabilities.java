/*
 * Named complex type that groups four capability blocks: network, security, system and misc. It
 * has no root element annotation, so it is marshalled only when nested inside another element.
 * propOrder fixes the XML element order to Network, Security, System, Misc, whatever order the
 * setters are called in.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceServiceCapabilities", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {
		"network", "security", "system", "misc" })
public class DeviceServiceCapabilities {

	// Network, Security and System are flagged required in the schema mapping, but the setters
	// accept null and nothing here checks them.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Network", required = true)
	protected NetworkCapabilities network;
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Security", required = true)
	protected SecurityCapabilities security;
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "System", required = true)
	protected SystemCapabilities system;
	// Misc is the only block not marked required. When it is left null, no Misc element is
	// written.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Misc")
	protected MiscCapabilities misc;

	public NetworkCapabilities getNetwork() {
		return network;
	}

	public void setNetwork(NetworkCapabilities value) {
		this.network = value;
	}

	public SecurityCapabilities getSecurity() {
		return security;
	}

	public void setSecurity(SecurityCapabilities value) {
		this.security = value;
	}

	public SystemCapabilities getSystem() {
		return system;
	}

	public void setSystem(SystemCapabilities value) {
		this.system = value;
	}

	public MiscCapabilities getMisc() {
		return misc;
	}

	public void setMisc(MiscCapabilities value) {
		this.misc = value;
	}
}
