/*
 * Builds a GroupLink either from collections of source and subscriber ids, or from an id plus a
 * string-keyed map.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.link.model.GroupLink;

import java.util.Collection;
import java.util.Map;

public interface GroupLinkFactory {
	GroupLink create(Collection<Long> IdsSources, Collection<Long> IdsSubscribe);
	
	GroupLink create(Long id, Map<String, Object> glDAO);
}
