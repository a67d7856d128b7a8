/*
 * Binds a Dynamic element as a flat list of its Channel children.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Dynamic {

	@XmlElement(name = "Channel")
	private List<Channel> channels;

	public List<Channel> getChannels() {
		return ObjectUtils.clone(channels);
	}

}
