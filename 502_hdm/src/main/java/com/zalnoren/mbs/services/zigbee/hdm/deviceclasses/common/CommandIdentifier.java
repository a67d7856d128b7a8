package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;

/**
 * Entity that stores most commonly used information in relation to a fragment
 * of the data model, e.g. got from a device class object. This data object
 * models a command definition from the ZigBee metadata.
 */
 
public class CommandIdentifier extends AbstractIdentifier {
    private CommandDescription description;

    public CommandIdentifier(int id, int clusterId, boolean isGeneral,
                             boolean isServerCluster, int profileId,
                             boolean isManufacturerSpecific, int manCode,
                             ZCLMetaDataService zclMetaData) {
        super(id, clusterId, isGeneral, isServerCluster, profileId, isManufacturerSpecific, manCode, zclMetaData);
    }

    @Override
    protected void init(ZCLMetaDataService zclMetaData) {
        ClusterSectionDescription section = getClusterSectionDescription(zclMetaData);
        if (section != null) {
            // Only commands the section receives are looked up. A command id unknown to that
            // section leaves the description null.
            description = section.getReceivedCommandDescription(id);
        }
    }

    @Override
    public String getName() {
        if (description != null) {
            return description.getName();
        }
        // A placeholder name keeps logging usable when metadata lacks the command.
        return "(Missing ZCL metadata - clusterId " + clusterId 
                    + ", commandId " + id + ")";
    }

    public CommandDescription getDescription() {
        return description;
    }
}
