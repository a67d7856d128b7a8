/*
 * Keeps a synchronized map from a txa100 Long id to a Domovea String id. The map is built on
 * activation and discarded on deactivation, so put, getDomoveaId and remove work only while the
 * component is active. put replaces any earlier mapping for the same id, and getDomoveaId returns
 * null for an unknown id.
 */
package com.welvera.knxng.domovea.communication.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class GroupIdMatcherImpl implements GroupIdMatcher{

	private Map<Long, String> txa100DomoveaIds;
	
	@Activate
	protected void activate() {
		this.txa100DomoveaIds = Collections.synchronizedMap(new HashMap<Long, String>());
	}
	
	@Deactivate
	protected void deactivate() {
		this.txa100DomoveaIds = null;
	}
	
	@Override
	public void put(Long txa100Id, String domoveaId) {
		txa100DomoveaIds.put(txa100Id, domoveaId);
	}

	@Override
	public String getDomoveaId(Long txa100Id) {
		return txa100DomoveaIds.get(txa100Id);
	}

	@Override
	public void remove(Long txa100Id) {
		txa100DomoveaIds.remove(txa100Id);
	}

}
