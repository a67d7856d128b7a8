/*
 * Creates or dissolves a Sonos group from a KNX switch. The configured property argument is a list
 * of device identifiers. On TRUE, the first identifier is passed to createGroup on its own and the
 * rest as an array. On FALSE, the group UID derived from the first identifier is deleted. Nothing
 * is sent back to KNX. Fewer than two identifiers, or an item that is not a GroupManagerControl,
 * is logged as an error.
 */
package com.welvera.knxbridge.impl.processor.sonos;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KNXSwitchToSonosGroupManagerProcessor extends GenericProcessor {

    /**
     * Device identifiers read once from the configuration at construction; they are never
     * modified, because each event works on a copy.
     */
    private final String[] functionalItemPropertyArg;

    public KNXSwitchToSonosGroupManagerProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
        super(configuration, knxDriver, functionalItemAdminSpi);
        this.functionalItemPropertyArg = configuration.getFunctionalItemPropertyArg();
    }

    @Override
    protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
        // no dptValue in this configuration
    }

    @Override
    protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem, String functionalItemProperty, boolean firstEvent) throws IOException {
        if (functionalItem instanceof GroupManagerControl) {
            GroupManagerControl groupManagerControl = (GroupManagerControl) functionalItem;
            // Two or more entries are required, so a single identifier is rejected even for a
            // delete, which only uses the first entry.
            if (functionalItemPropertyArg != null && functionalItemPropertyArg.length > 1) {
                // A mutable copy is needed because remove(0) below is unsupported on the
                // fixed-size list from Arrays.asList, and the configured array must stay intact
                // for later events.
                List<String> groupMembers = new ArrayList<>(Arrays.asList(functionalItemPropertyArg));
                if (DPTUtility.equals(dptValue, Boolean.TRUE)) {
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, groupMembers);
                    // Java evaluates arguments left to right, so remove(0) runs before toArray.
                    // With entries [A, B, C] the call becomes createGroup(A, [B, C]).
                    groupManagerControl.createGroup(groupMembers.remove(0), groupMembers.toArray(new String[groupMembers.size()]));
                } else if (DPTUtility.equals(dptValue, Boolean.FALSE)) {
                    // Only the first entry matters for a delete: GroupInfo.toGroupUID turns it
                    // into the UID that is logged and deleted. Values other than TRUE or FALSE do
                    // nothing.
                    String groupUID = GroupInfo.toGroupUID(groupMembers.remove(0));
                    logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue, groupUID);
                    groupManagerControl.deleteGroup(groupUID);
                }
            } else {
                logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue,
                        new IllegalArgumentException("Configuration Functional Property argument for creating Sonos Groups cannot be null or empty and its size should be > 1"));
            }
        } else {
            logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, new IllegalArgumentException(
                    "Unexpected Functional Item instance. Expected= " + GroupManagerControl.class.getName() + " .Found= " + functionalItem));
        }
    }
}
