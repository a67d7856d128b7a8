/*
 * Binds a Translation element's AttributeName and Text attributes as plain strings.
 */
package com.welvera.domovea.migration.ets.knxproj;

import javax.xml.bind.annotation.XmlAttribute;

public class Translation {
	@XmlAttribute(name = "AttributeName")
	private String attributeName;
	@XmlAttribute(name = "Text")
	private String text;
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public String getText() {
		return text;
	}
}
