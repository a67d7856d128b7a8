package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.BroadcastService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class FecDiscovery.
 */
public class FecDiscovery extends AbstractProfileDiscovery {

    /** The expected fields. */
    private byte[] expectedFields = null;

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery#getproductProfile()
     */
    @Override
    public ProductProfile getproductProfile() {
        return ProductProfile.FEC;
    }

    /* (non-Javadoc)
     * @see com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery#getMediaType()
     */
    @Override
    public MediaType getMediaType() {
        return MediaType.TP;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.productdiscovery.profile.impl.AbstractProfileDiscovery
     * #initializeDiscovery()
     */
    @Override
    public InitializeDiscoveryResult initializeDiscovery() {
        final ArrayList<cEMI> frames = new ArrayList<cEMI>();

        // All discovery frames use this source and replies are filtered on it.
        final int srcAdress = 0x02FF; // 0.2.255

        // building frame to read sn of FEC
        final L_Data_cEMI request = BroadcastService.A_SystemNetworkParameter_Read(1, 0, 11, new byte[] { 0x02, 0x0A },
                true);
        // The request's own data bytes become the prefix a valid reply must echo, so they are
        // stored here and treatKnxEvent depends on initializeDiscovery having run first.
        frames.add(request);
        // assigning expected static fields
        this.expectedFields = request.getDataLong();
        // expected fields are on 6 Bytes
        assert (this.expectedFields.length == 6);

        // preparing event filter
        final String eventFilter = "(&(source=" + srcAdress + ")" + "(" + "apci" + "="
                + 457 + ")" + ")";

        // The LDAP-style filter keeps only events from the source above whose APCI is 457, e.g.
        // "(&(source=767)(apci=457))".
        return new InitializeDiscoveryResult(frames, eventFilter);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.welvera.easy.services.productdiscovery.profile.ProfileDiscovery
     * #treatKnxEvent(com.zalnoren.mbs.services.knx.cemi.cEMI)
     */
    @Override
    public SerialNumber treatKnxEvent(final cEMI event) {
        final L_Data_cEMI frame = (L_Data_cEMI) event;
        SerialNumber serialNumber = null;
        // A reply matches when its APCI is 457 and its first 6 data bytes equal the stored request
        // data; bytes 6 to 11 are then taken as the serial number. Non-matching frames yield null,
        // and data shorter than 12 bytes is padded with zeros by copyOfRange.
        if ((frame.getAPCI() == 457)
                && Arrays.equals(this.expectedFields, Arrays.copyOfRange(frame.getDataLong(), 0, 6))) {
            serialNumber = new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 6, 12));
        }
        return serialNumber;
    }

    /**
     * Gets the list of cEMI frames to be sent on the bus for the proper end of
     * the discovery process.
     *
     * @return the list of cEMI frames to be sent on the bus for the proper end
     *         of the discovery process
     */
    @Override
    public List<cEMI> finalizeDiscovery() {
        final ArrayList<cEMI> frames = new ArrayList<cEMI>();

        // Sends the same network parameter read as at start but with the second byte 0xFF to end
        // the discovery on the bus.
        final L_Data_cEMI cEMI = BroadcastService.A_SystemNetworkParameter_Read(1, 0, 11, new byte[] { 0x02, (byte) 0xFF },
                true);
        frames.add(cEMI);

        return frames;
    }
}
