package com.welvera.knxng.domovea.mapping;

import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.Group;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.hg.osgi.fwk.services.topology.Location;

import java.util.List;
import java.util.Map;

/**
 * Builds domovea groups from locations; the group count is bounded by the value set through
 * setMaxGroups.
 */
public interface GroupMapper {
    /**
     * Creates group out of the list of locations passed in parameters and a list of devices.
     *
     * @param locations        the list of locations to export.
     * @param devicesById      the devices to place in the groups.
     * @param allDevicesNodeId node Id which will be used to name the group that contains all of the devices in the project.
     */
    List<Group> convert(List<Location> locations, Map<Integer, List<Device>> devicesById, String allDevicesNodeId) throws DomoveaMappingException;

    /**
     * Caps how many groups convert may create; compare with PROP_MAX_GROUPS_DEFAULT_VALUE, which
     * is 100.
     */
    void setMaxGroups(int maxGroups);

    int getMaxGroups();
}
