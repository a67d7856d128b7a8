package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery profile is responsible of the proper discovery of devices on a
 * specific medium. It's an abstraction layer which gives access to the service
 * methods for the discovery on a specific medium.
 */
public abstract class AbstractProfileDiscovery implements ProfileDiscovery {

    /**
     * Gets the result of the initialization of the discovery process. Can
     * contain: - a list of cEMI frames to be sent on the bus to correctly
     * initialize the discovery process. - a filter expression to apply on all
     * KNX received events during the discovery process.
     *
     * @return a list of cEMI frames to be sent and a filter expression
     */
    @Override
    public InitializeDiscoveryResult initializeDiscovery() {
        // Default for profiles needing no preparation: an empty result with no frames to send and
        // no event filter.
        return new InitializeDiscoveryResult();
    }

    /**
     * Gets the list of cEMI frames to be sent on the bus to correctly finalize
     * the discovery process.
     *
     * @return a list of cEMI frames to be sent on the bus for the proper end of
     *         the discovery process
     */
    @Override
    public List<cEMI> finalizeDiscovery() {
        // Default: a new empty list each call, so callers may add to it without affecting other
        // calls.
        return new ArrayList<cEMI>();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // No separator is appended between the two fields, so both values run together in the
        // output.
        final StringBuilder strBuf = new StringBuilder();
        strBuf.append("Media Type = ").append(this.getMediaType());
        strBuf.append("Product Profile = ").append(this.getproductProfile());
        return strBuf.toString();
    }
}
