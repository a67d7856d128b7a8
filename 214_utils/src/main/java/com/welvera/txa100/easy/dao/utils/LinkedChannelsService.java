/*
 * Returns the set of channel ids associated with a datapoint id.
 */
package com.welvera.txa100.easy.dao.utils;

import java.util.Set;

public interface LinkedChannelsService {

	public Set<Long> getChannels(Long datapointId);
}
