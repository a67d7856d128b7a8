/*
 * Publishes the Sonos group layout to KNX as text and ignores text received from KNX. When the
 * item value is a Set of GroupInfo, each group's device UID list is collected into a list. That
 * list's toString result goes to the superclass as the datapoint value. Any other value is logged
 * as an error with the group address and datapoint type.
 */
package com.welvera.knxbridge.impl.processor.sonos;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KNXTextToSonosGroupManagerProcessor extends GenericProcessor {

    public KNXTextToSonosGroupManagerProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
    }

    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // The groups are gathered in the order the Set iterates them. List.toString then wraps the
        // elements in brackets separated by commas, each element rendered by its own toString, so
        // the result is one string covering every group.
        List<Set<String>> groupMembers = new ArrayList<>();
        if (fiPropertyValue instanceof Set) {
            // Only the outer Set type was checked, so the element type GroupInfo is assumed, and
            // the cast is unchecked.
            Set<GroupInfo> groupsPropertyValue = (Set<GroupInfo>) fiPropertyValue;
            for (GroupInfo groupInfo : groupsPropertyValue) {
                groupMembers.add(groupInfo.getDeviceUIDList());
            }
            super.setDptValue(groupMembers.toString(), firstEvent);
        } else {
            // The configuration and datapoint fields come from the superclass and identify which
            // KNX address received the bad value.
            logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), new IllegalArgumentException(
                    "Unexpected Functional Item property Value. Expected= " + Set.class.getName() + " .Found= " + fiPropertyValue));
        }
    }

    @Override
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) {
        // not used for this functionality
    }

    @Override
    public boolean skipNewEventsInShortPeriod() {
        // Returns false, so this processor does not ask for events in a short period to be
        // skipped, and each group change is published.
        return Boolean.FALSE;
    }
}
