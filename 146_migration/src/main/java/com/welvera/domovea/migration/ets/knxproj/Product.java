/*
 * JAXB binding for a Product element, adding Text and OrderNumber attributes as plain strings to
 * AbstractJAXBIdName's members.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class Product extends AbstractJAXBIdName {
	@XmlAttribute(name = "Text")
	private String text;
	@XmlAttribute(name = "OrderNumber")
	private String orderNumber;

	public String getText() {
		return text;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

}
