package com.welvera.knxng.device.group.addressing;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;

/**
 * Class focused on group address management, i.e. the algorithm computing creation of distribution,
 * and removal actions. The final state is up to the underlining device addresser (domovea one,
 * the mapping one)
 *
 */
public interface DeviceGroupAddresser {

   /**
    * Adds a group address to selected group.
   * @param group, a group not empty (with at least one device!)
    * @param groupAddressId any id in the group address ranges
    * @return true if the group address creation is successful
    * @throws DeviceGroupException
    */
   public boolean addGroupAddress(DeviceGroup group, Long groupAddressId) throws DeviceGroupException;

   /**
    * Remove a group address from a group
    * @param group, not null containing at least one commanded subgroup with same connection code
    * @param groupAddressId, the group address to remove, not null. Its related channel IDs and datapoint IDs are removed
    * @throws DeviceGroupException
    */
   public void removeGroupAddress(DeviceGroup group, Long groupAddressId) throws DeviceGroupException;

}
