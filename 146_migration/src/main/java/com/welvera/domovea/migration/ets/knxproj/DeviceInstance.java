/*
 * Binds one installed device. It keeps Address, ProductRefId and Hardware2ProgramRefId as strings,
 * plus parameter and communication object instance references taken out of their container
 * elements.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class DeviceInstance extends AbstractJAXBIdNameDescription {

	/**
	 * Unlike Area and GroupAddress, this Address is bound as a string rather than an int.
	 */
	@XmlAttribute(name = "Address")
	private String address;

	@XmlAttribute(name = "ProductRefId")
	private String productRefId;

	@XmlAttribute(name = "Hardware2ProgramRefId")
	private String hardware2ProgramRefId;

	/**
	 * The XML holds one ParameterInstanceRefs container whose ParameterInstanceRef children fill
	 * this list. Without the wrapper annotation, JAXB would look for those children directly under
	 * the device.
	 */
	@XmlElementWrapper(name = "ParameterInstanceRefs")
	@XmlElement(name = "ParameterInstanceRef")
	private List<ParameterInstanceRef> parameterInstanceRefs;

	@XmlElementWrapper(name = "ComObjectInstanceRefs")
	@XmlElement(name = "ComObjectInstanceRef")
	private List<ComObjectInstanceRef> comObjectInstanceRefs;

	public String getAddress() {
		return address;
	}

	public String getProductRefId() {
		return productRefId;
	}

	public String getHardware2ProgramRefId() {
		return hardware2ProgramRefId;
	}

	public List<ParameterInstanceRef> getParameterInstanceRefs() {
		return ObjectUtils.clone(parameterInstanceRefs);
	}

	public List<ComObjectInstanceRef> getComObjectInstanceRefs() {
		return ObjectUtils.clone(comObjectInstanceRefs);
	}

}
