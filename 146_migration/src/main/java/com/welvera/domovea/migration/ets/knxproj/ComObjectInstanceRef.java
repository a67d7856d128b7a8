/*
 * Binds a communication object instance inside a device: RefId, datapoint type, IsActive, the
 * Links text and the connections listed under Connectors.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * Field access makes JAXB bind the private fields directly rather than through bean properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComObjectInstanceRef extends AbstractJAXBRef {

	@XmlAttribute(name = "DatapointType")
	private String datapointType;

	@XmlAttribute(name = "IsActive")
	private String isActive;

	@XmlAttribute(name = "Links")
	private String links;

	/**
	 * Each Send or Receive child of the Connectors wrapper becomes an instance of that Connector
	 * subclass. Both kinds share one list in document order, so instanceof tells them apart.
	 */
	@XmlElementWrapper(name = "Connectors")
	@XmlElements({ @XmlElement(name = "Send", type = Send.class), @XmlElement(name = "Receive", type = Receive.class) })
	private List<Connector> connectors;

	public String getDatapointType() {
		return datapointType;
	}

	public String getIsActive() {
		return isActive;
	}

	public String getLinks() {
		return links;
	}

	public List<Connector> getConnectors() {
		return ObjectUtils.clone(connectors);
	}

}
