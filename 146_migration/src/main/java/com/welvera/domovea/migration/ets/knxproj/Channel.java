/*
 * Binds a channel by Id and Name, together with its ComObjectRefRef children, each of which
 * carries only a RefId.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Channel extends AbstractJAXBIdName {

	@XmlElement(name = "ComObjectRefRef")
	private List<ComObjectRefRef> comObjectRefRefs;

	public List<ComObjectRefRef> getComObjectRefRefs() {
		return ObjectUtils.clone(comObjectRefRefs);
	}

}
