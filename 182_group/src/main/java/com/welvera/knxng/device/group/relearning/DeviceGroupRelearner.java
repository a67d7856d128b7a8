/*
 * Declares a relearning service that attaches a product to one group, or a channel to several
 * groups, both identified by product and channel ids.
 */
package com.welvera.knxng.device.group.relearning;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;

import java.util.Collection;

/**
 * Service to manage groups relearning in OSGi KNX environment.
 *
 */
public interface DeviceGroupRelearner {

	void init();

	DeviceGroup addProductToGroup(Long productId,Long channelId) throws DeviceGroupException;

	Collection<DeviceGroup> addChannelToGroups(Long productId, Long channelId) throws DeviceGroupException;

}
