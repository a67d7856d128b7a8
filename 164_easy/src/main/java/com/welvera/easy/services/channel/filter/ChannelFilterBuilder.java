package com.welvera.easy.services.channel.filter;

import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.common.AbstractFilterBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class used to build filters to query mistral datbase. Those filters are used to found data in mistral db persistence.
 * 
 * <p>
 * Example of utilisation (with product ids) :
 * 
 * <code>
 * ChannelFilterBuilder builder = new ChannelFilterBuilder(); 
 * Map<String, Object> filter = builder.withProductIds(productIds).build();
 * </code>
 * 
 * </p>
 * 
 */
public class ChannelFilterBuilder extends AbstractFilterBuilder {
    /**
     * List criteria accumulate across repeated calls; each with* method appends rather than
     * replaces, so calling withChannelIds twice keeps both id lists.
     */
    private final List<Long>            channelIds                  = new ArrayList<Long>();
    private final List<Long>            productIds                  = new ArrayList<Long>();
    private final List<Long>            channelParameterIds         = new ArrayList<Long>();
    /**
     * Single-value criteria stay null until set, and null ones are left out of the built map.
     */
    private Integer                     individualAddress;
    private final List<String>          locations                   = new ArrayList<String>();
    private final List<String>          references                  = new ArrayList<String>();
    private Class<?>                    instanceChannel;
    /**
     * isInput has no setter, so it stays null and its "IsInput" key is never put in the filter.
     */
    private Boolean                     isDevice                    = null;
    private Boolean                     isInput                     = null;
    private final List<Integer>         indexes                     = new ArrayList<Integer>();
    private ProductProfile              productProfile;
    private Boolean                     isGenericChannel            = null;
    private Boolean                     isInputOrOutputOrDevice     = null;
    private Boolean                     linkableChannel             = null;

    /**
     * Add collection of channel ids to filter
     * 
     * @param channelIds
     *            collection of channel ids to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withChannelIds( final List<Long> channelIds ) {
        // A null list is ignored, leaving earlier criteria as they were.
        if ( channelIds == null ) {
            return this;
        }
        this.channelIds.addAll( channelIds );

        return this;
    }

    /**
     * Add collection of product ids to filter
     * 
     * @param productIds
     *            collection of product ids to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withProductIds( final List<Long> productIds ) {
        if ( productIds == null ) {
            return this;
        }
        this.productIds.addAll( productIds );

        return this;
    }

    /**
     * Add collection of channel parameter ids to filter
     * 
     * @param channelParameterIds
     *            collection of channel parameter ids to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withChannelParameterIds( final List<Long> channelParameterIds ) {
        if ( channelParameterIds == null ) {
            return this;
        }
        this.channelParameterIds.addAll( channelParameterIds );

        return this;
    }

    /**
     * Add individual address to filter
     * 
     * @param individualAddress
     *            individual address to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withIndividualAddress( final Integer individualAddress ) {
        // Passing null clears an address set earlier, because this setter does not guard against
        // null.
        this.individualAddress = individualAddress;

        return this;
    }

    /**
     * Add collection of locations to filter
     * 
     * @param locations
     *            collection of locations to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withLocations( final List<String> locations ) {
        if ( locations == null ) {
            return this;
        }
        this.locations.addAll( locations );

        return this;
    }

    /**
     * Add collection of references to filter
     * 
     * @param references
     *            collection of references to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withReferences( final List<String> references ) {
        if ( references == null ) {
            return this;
        }
        this.references.addAll( references );

        return this;
    }

    /**
     * @param instance
     *            type/class instance
     * @return this instance
     */
    public ChannelFilterBuilder withoutInstanceChannel( final Class<?> instance ) {
        // The class is stored under the "channelInstance" key; how the persistence layer treats it
        // is not decided here.
        this.instanceChannel = instance;

        return this;
    }

    /**
     * Add device flag to filter
     * 
     * @param isDevice
     *            device flag to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withIsDevice( final boolean isDevice ) {
        // Once set, the flag is always added to the filter, even when false, so false filters
        // differently from never calling this.
        this.isDevice = isDevice;

        return this;
    }

    /**
     * Add collection of indexes to filter
     * 
     * @param indexes
     *            collection of indexes to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withIndexes( final List<Integer> indexes ) {
        if ( indexes == null ) {
            return this;
        }
        this.indexes.addAll( indexes );

        return this;
    }

    /**
     * Add linkable channel flag to filter, ignored if null
     * 
     * @param linkableChannel
     *            linkable channel flag to add to the filter
     * @return this instance
     */
    public ChannelFilterBuilder withLinkableChannel( Boolean linkableChannel ) {
        // Unlike the boolean setters, a null here leaves any earlier value in place instead of
        // clearing it.
        if ( linkableChannel == null ) {
            return this;
        }
        this.linkableChannel = linkableChannel;

        return this;
    }

    /**
     * Add product profile to filter
     * 
     * @param productProfile
     *            product profile to add to filter
     * @return this instance
     */
    public ChannelFilterBuilder withProductProfile( final ProductProfile productProfile ) {
        this.productProfile = productProfile;

        return this;
    }

    /**
     * The value is boxed into a Boolean, so false is still put in the filter as a criterion.
     */
    public ChannelFilterBuilder withIsGenericChannel( final boolean isGenericChannel ) {
        this.isGenericChannel = isGenericChannel;

        return this;
    }

    public ChannelFilterBuilder withIsInputOrOutputOrDeviceChannel( final boolean isInputOrOutputOrDevice ) {
        this.isInputOrOutputOrDevice = isInputOrOutputOrDevice;

        return this;
    }

    /**
     * Build the filter
     * 
     * @return the filter
     */
    public Map<String, Object> build() {
        // Only non-null values and non-empty lists become keys, so an unconfigured builder yields
        // an empty map.
        Map<String, Object> filter = new HashMap<String, Object>();

        // Key strings must match the names the persistence query expects; mixed casing such as
        // "Location" and "IsInput" must be kept as is.
        addCollectionToFilter( filter, "channel.id", channelIds );
        addCollectionToFilter( filter, "product.id", productIds );
        addCollectionToFilter( filter, "channel.parameters.id", channelParameterIds );

        addElementToFilter( filter, "channelProductIndividualAddressFilter", individualAddress );
        addCollectionToFilter( filter, "Location", locations );
        addCollectionToFilter( filter, "channelCatalogReference", references );

        addElementToFilter( filter, "channelInstance", instanceChannel );
        addElementToFilter( filter, "isDevice", isDevice );
        addElementToFilter( filter, "linkableChannel", linkableChannel );
        addElementToFilter( filter, "IsInput", isInput );
        addCollectionToFilter( filter, "Index", indexes );

        addElementToFilter( filter, "product.profile", productProfile );

        addElementToFilter( filter, "isGenericChannel", isGenericChannel );
        addElementToFilter( filter, "isInputOrOutputOrDevice", isInputOrOutputOrDevice );

        return filter;
    }
}
