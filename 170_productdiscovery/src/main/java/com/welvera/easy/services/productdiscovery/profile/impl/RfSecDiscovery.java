/*
 * Provides SEC-profile discovery on the RF medium. initializeDiscovery returns one property-read
 * request built from the fixed source address, paired with a null event filter, while
 * treatKnxEvent returns null for every frame. Finalization uses the inherited empty frame list,
 * and the SEC profile comes from AbstractSecDiscovery.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;

/**
 * discovery manager for RF end products.
 */
public class RfSecDiscovery extends AbstractSecDiscovery {

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery#getMediaType()
     */
    @Override
    public MediaType getMediaType() {
        return MediaType.RF;
    }

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery#treatKnxEvent(com.zalnoren.mbs.services.knx.cemi.cEMI)
     */
    @Override
    public SerialNumber treatKnxEvent(final cEMI frame) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.impl.AbstractProfileDiscovery#initializeDiscovery()
     */
    @Override
    public InitializeDiscoveryResult initializeDiscovery() {
        final ArrayList<cEMI> frames = new ArrayList<cEMI>();

        final int srcAdress = 0x02FF; // 0.2.255

        // READ_PROPERTIES
        final L_Data_cEMI request = P2PService.A_PropertyValue_Read(srcAdress, 1, 0, 11, 1, 1, true);

        // Only this request is added, so the caller receives a single-frame list.
        frames.add(request);

        // Unlike TpSecDiscovery, no filter string is built here, so the filter argument is null.
        return new InitializeDiscoveryResult(frames, null);
    }
}
