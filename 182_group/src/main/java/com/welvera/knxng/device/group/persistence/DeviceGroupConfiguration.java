package com.welvera.knxng.device.group.persistence;

import com.welvera.knxng.device.group.model.DeviceGroup;
import com.hg.osgi.fwk.persistence.service.Configuration;

import java.util.List;

/**
 * Configuration interface for group configuration.
 */
public interface DeviceGroupConfiguration extends Configuration<DeviceGroup> {

    /**
     * Returns all groups about application devices.
     *
     * @return a list of designated groups.
     */
    List<DeviceGroup> getAll();
}
