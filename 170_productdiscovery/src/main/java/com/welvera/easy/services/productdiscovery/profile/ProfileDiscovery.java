package com.welvera.easy.services.productdiscovery.profile;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.List;

/**
 * The Interface ProfileDiscovery.
 */
public interface ProfileDiscovery {

    /**
     * Prepare the media for the discovery and returns the result of the
     * operation.
     *
     * @return the initialize discovery result
     */
    InitializeDiscoveryResult initializeDiscovery();

    /**
     * Used to detect if an event corresponds to a device, and if so what is the
     * serial number.
     *
     * @param event
     *            the event
     * @return the serial number
     */
    SerialNumber treatKnxEvent(final cEMI event);

    /**
     * Puts back the media in ready state after the detection process.
     *
     * @return the list of cEMI frames to be sent on the bus
     */
    List<cEMI> finalizeDiscovery();

    /**
     * Gets the media type.
     *
     * @return the media type
     */
    MediaType getMediaType();

    /**
     * Gets the product profile.
     *
     * @return the product profile
     */
    ProductProfile getproductProfile();

}
