/*
 * Discovers SEC-profile products on the TP medium by matching requests to replies.
 * initializeDiscovery builds one property-read request, keeps its data bytes in expectedFields,
 * and returns the frame with an LDAP-style filter on source address and APCI 982. treatKnxEvent
 * then reads a serial number only from replies whose data begins with those bytes, so
 * initializeDiscovery must run first.
 */
package com.welvera.easy.services.productdiscovery.profile.impl;

import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.productdiscovery.impl.InitializeDiscoveryResult;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * discovery manager for TP end products.
 */
public class TpSecDiscovery extends AbstractSecDiscovery {

    /** The expected fields. */
    private byte[] expectedFields = null;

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

        final int srcAdress = 0x02FF; // 0.2.255

        // Building property read frame
        final L_Data_cEMI frame = P2PService.A_PropertyValue_Read(srcAdress, 1, 0, 11, 1, 1, true);
        // The reply check compares against this request's own data, so a reply must start with
        // exactly these bytes.
        frames.add(frame);
        // Assigning expected static bytes
        this.expectedFields = frame.getDataLong();

        // preparing event filter
        final String eventFilter = "(&(source=" + srcAdress + ")" + "(" + "apci" + "="
                + 982 + ")" + ")";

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
        // Arrays.equals compares whole arrays, so a match needs expectedFields to be four bytes
        // long; while it is still null, nothing matches.
        if ((frame.getAPCI() == 982)
                && Arrays.equals(this.expectedFields, Arrays.copyOfRange(frame.getDataLong(), 0, 4))) {
            // Bytes 4 to 9 form a six-byte serial; copyOfRange pads with zeros when the data is
            // shorter than ten bytes.
            serialNumber = new SerialNumber(Arrays.copyOfRange(frame.getDataLong(), 4, 10));
        }
        return serialNumber;
    }
}
