/*
 * Binds a DeviceParameter element: key and value attributes plus any number of nested ValueIf
 * conditions, with getValueIfs returning that list through ObjectUtils.clone.
 */
package com.welvera.domovea.mapping.ets;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DeviceParameter {
	@XmlAttribute(name = "key")
	private String key;

	@XmlAttribute(name = "value")
	private String value;

	@XmlElement(name = "ValueIf")
	private List<ValueIf> valueIfs;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public List<ValueIf> getValueIfs() {
		return ObjectUtils.clone(this.valueIfs);
	}

}
