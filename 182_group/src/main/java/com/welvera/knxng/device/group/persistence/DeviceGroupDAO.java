/*
 * Declares the storage contract for device groups, covering lifecycle steps, single-group writes
 * and lookups, and channel-keyed creation and removal; most operations report failure with
 * DeviceGroupException.
 */
package com.welvera.knxng.device.group.persistence;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;

import java.util.Collection;

public interface DeviceGroupDAO {
    public void loadFromPersistence();

    public void initialize() throws DeviceGroupException;

    public void clean() throws DeviceGroupException;

    void create(DeviceGroup group) throws DeviceGroupException;

    void update(DeviceGroup group) throws DeviceGroupException;

    DeviceGroup get(Long gid) throws DeviceGroupException;

    /**
     * Unlike the id lookup, this address lookup declares no checked exception.
     */
    DeviceGroup get(GroupAddress address);

    public DeviceGroup create(Long channelId) throws DeviceGroupException;

    public DeviceGroup remove(Long channelId) throws DeviceGroupException;

    public Collection<DeviceGroup> findAll();

    /**
     * Selects groups by a device id rather than a group id.
     */
    public Collection<DeviceGroup> getGroupsWithDevice(Long deviceId);
}
