/*
 * Resolves one attribute's ZCL description from the cluster metadata at construction. Name, type,
 * optionality and reportability are then answered from it, and it supplies the type for a default
 * reporting configuration. Missing metadata leaves the description null: most getters then fall
 * back, but getType throws.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;

/**
 * Entity that stores most commonly used information in relation to
 * a data model attribute, e.g. an attribute got
 * from a device class object.
 */
 
public class AttributeIdentifier extends AbstractIdentifier {
    
    /* 
       Default values used for the default attribute reporting configuration.
    */      
    protected static final int DEFAULT_MAXIMUM_REPORTING_INTERVAL = 540; 
    /**
     * Together with the 540 maximum, this is placed in every configuration built by
     * getDefaultReportingConfiguration.
     */
    protected static final int DEFAULT_MINIMUM_REPORTING_INTERVAL = 0;
    
    /**
     * Assigned by init while the super constructor runs; it has no initializer, so that assignment
     * is not overwritten.
     */
    private AttributeDescription description;

    public AttributeIdentifier(int id, int clusterId, boolean isServerCluster,
                               int profileId, boolean isManufacturerSpecific, 
                               int manCode, ZCLMetaDataService zclMetaData) {
        // Attributes are never general, so isGeneral is always passed as false.
        super(id, clusterId, false, isServerCluster, profileId, isManufacturerSpecific, 
              manCode, zclMetaData);
    }
    
    @Override
    protected void init(ZCLMetaDataService zclMetaData) {
        ClusterSectionDescription section = getClusterSectionDescription(zclMetaData);
        if (section != null) {
            description = section.getAttributeDescription(id); 
        }
    }

    @Override
    public String getName() {
        if (description != null) {
            return description.getName();
        }
        return "(Missing ZCL metadata - clusterId " + clusterId + ", attributeId " + id + ")";
    }
    
    public AttributeDescription getDescription() {
        return description;
    }
    
    public int getType() {
        if (description != null) {
            return description.getType();
        }

        // Unlike getName there is no fallback here, so callers need real metadata or must handle
        // this exception.
        throw new IllegalArgumentException(
            "Unknown ZCL metadata attribute type - profileId " + profileId + 
            ", clusterId " + clusterId + ", attributeId " + id);
    }
    
    public boolean isOptional() {
        return description != null && description.isOptional();
    }
    
    /**
     * For example, access 5 gives 5 & 4 = 4, so the attribute is reportable; access 3 gives 0, so
     * it is not. No metadata gives false.
     */
    public boolean isEventable() {
        // access bit 4 marks a reportable attribute
        return description != null && (description.getAccess() & 4) == 4;
    }

    /**
     * Returns a "default" attribute reporting configuration for the given
     * attribute
     */
    public  AttributeReportingConfiguration getDefaultReportingConfiguration() {
        // Builds a new object on each call with direction 0 and intervals 0 to 540. The data type
        // is set only when metadata is known.
        AttributeReportingConfiguration defReportingConfiguration = new AttributeReportingConfiguration();

        defReportingConfiguration.setAttributeId(id);
        defReportingConfiguration.setDirection(0);
        defReportingConfiguration.setMinReportingInterval( DEFAULT_MINIMUM_REPORTING_INTERVAL );
        defReportingConfiguration.setMaxReportingInterval(DEFAULT_MAXIMUM_REPORTING_INTERVAL);

        if ( description != null ) {
            defReportingConfiguration.setAttributeDataType( description.getType() );
        }

        return defReportingConfiguration;
    }

}
