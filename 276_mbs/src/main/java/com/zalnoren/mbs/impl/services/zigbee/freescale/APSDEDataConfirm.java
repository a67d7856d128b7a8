/*
 * Parses an APSDE-Data.Confirm packet from the Freescale chip into read-only fields and gives
 * names to its status codes. The constructor walks the raw bytes once with a running offset, in
 * this order: destination address mode, addressing block, source endpoint, status, then a one-byte
 * id after four skipped bytes. APSDEMessageHandler builds it for group code 0x9D with operation
 * 0x00. It then reads the destination mode, address, endpoint, status and id to build a
 * ZigBeeConfirmation, and uses statusToString for the status text.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.APSStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleMessage;
import com.zalnoren.mbs.services.zigbee.freescale.FreescaleUtil;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

/**
 * Container for freescale APSDE-Data.Confirm.
 */
public class APSDEDataConfirm extends FreescaleMessage
{
    //---------------------------------------------------------------------------------------------
    // //////////////////////
    // Public constants //
    // //////////////////////

    /**
     * The status values for APSDE-Data.Confirm messages (GROUP_CODE_9D).
     */
    public static final int SUCCESS              = 0x00,
                            PARTIAL_SUCCESS      = 0x05,
                            SECURITY_FAIL        = 0x07,
                            INVALID_PARAMETER    = 0x0A,
                            NOT_ON_NETWORK       = 0x04,
                            APS_ILLEGAL_DEVICE   = 0x01,
                            NO_MEM               = 0x02;

    /**
     * Security-related status values; statusToString maps each one to its name, and any code not
     * listed in this class falls through to APSStatusEnumeration.
     */
    public static final int INVALID_REQUEST        = 0xC3,
                            MAX_FRAME_COUNTER_REACHED = 0xCC,    // Reached the maximum number
                                                                    // of frames sent with the key
                                                                    // (0x7FFFFFFF).
                            NO_KEY                   = 0xCD,    // Could not find an Application
                                                                    // Link Key in the Security Table.
                            BAD_CCM_OUTPUT           = 0xCE;    // A CCM operation failed this may
                                                                    // be due to an inability to validate
                                                                    // the device list.

    public static final int TRANSACTION_OVERFLOW = 0xF1,
                            TRANSACTION_EXPIRED  = 0xF0,    // Transmission of the indirect
                                                            // message timed out.
                            CHANNEL_ACCESS_FAILURE = 0xE1,
                            INVALID_GTS       = 0xE6,
                            UNAVAILABLE_KEY   = 0xF3,
                            FRAME_TOO_LONG    = 0xE5,
                            FAILED_SECURITY_CHECK = 0xE4,
                            INVALID_PARAMETER_1   = 0xE8,
                            NO_ACK                = 0xE9;

    //---------------------------------------------------------------------------------------------
    // ///////////////////
    // Message payload //
    // ///////////////////
    private final int     destAddressMode,
                          destEndpoint,
                          sourceEndpoint,
                          status,
                          id;
    /**
     * May be null; toString prints none in that case.
     */
    private final byte[]  destAddress;

    public APSDEDataConfirm(byte[] data)
    {
        super(data);

        // Starts at index 4 because bytes 1 and 2 hold the group and operation codes that
        // APSDEMessageHandler already used to choose this class, and the payload begins after
        // index 3.
        int offset = 4;

        // Destination addressing
        this.destAddressMode = data[offset++] & 0xFF;
        this.destAddress     = FreescaleUtil.getAddress(data, offset, destAddressMode);
        // Address and endpoint are both read from the same starting offset, and the offset is not
        // advanced between the two reads; FreescaleUtil reads the block according to the mode.
        this.destEndpoint    = FreescaleUtil.getEndpoint(data, offset, destAddressMode);

        // Skips the whole addressing block at once, so the size reported for the mode decides
        // where the source endpoint and status are read; a wrong size would shift every later
        // field.
        offset += FreescaleUtil.getTotalAddressingBytes(destAddressMode);

        // Source endpoint
        this.sourceEndpoint = data[offset++] & 0xFF;

        // Status
        this.status = data[offset++] & 0xFF;

        // The four bytes between status and id are not stored; if status sits at position s, the
        // id is read from s + 5.
        offset += 4;

        // Read as an unsigned byte, so an id byte of 0x80 or above stays positive, for example
        // 0xFF gives 255.
        this.id = data[offset] & 0xFF;
    }

    /**
     * Returns APSDE-Data.Confirm destination address mode.
     */
    public int getDestinationAddressMode()
    {
        return destAddressMode;
    }

    /**
     * Returns APSDE-Data.Confirm destination address.
     */
    public byte[] getDestinationAddress()
    {
        return destAddress;
    }

    /**
     * Returns APSDE-Data.Confirm destination endpoint.
     */
    public int getDestinationEndpoint()
    {
        return destEndpoint;
    }

    /**
     * Returns APSDE-Data.Confirm source endpoint.
     */
    public int getSourceEndpoint()
    {
        return sourceEndpoint;
    }

    /**
     * Returns APSDE-Data.Confirm status code.
     */
    int getStatus()
    {
        // Package-private; APSDEMessageHandler in the same package reads it when building the
        // confirmation.
        return status;
    }

    /**
     * Checks the chip-specific codes defined here first and passes any other value to
     * APSStatusEnumeration; for example 0xE9 gives NO_ACK, while an unlisted code such as 0x03
     * gets whatever APSStatusEnumeration returns.
     */
    public static String statusToString(final int status)
    {
        switch (status)
        {
            case SUCCESS :
                return "SUCCESS";
            case APS_ILLEGAL_DEVICE :
                return "APS_ILLEGAL_DEVICE";
            case NO_MEM:
                return "NO_MEM";
            case NOT_ON_NETWORK:
                return "NOT_ON_NETWORK";
            case INVALID_REQUEST :
                return "INVALID_REQUEST";
            case PARTIAL_SUCCESS :
                return "PARTIAL_SUCCESS";
            case SECURITY_FAIL :
                return "SECURITY_FAIL";
            case INVALID_PARAMETER :
                return "SECURITY INVALID_PARAMETER";
            case MAX_FRAME_COUNTER_REACHED :
                return "MAX_FRAME_COUNTER_REACHED";
            case NO_KEY :
                return "NO_KEY";
            case BAD_CCM_OUTPUT :
                return "BAD_CCM_OUTPUT";
            case TRANSACTION_OVERFLOW :
                return "TRANSACTION_OVERFLOW";
            case TRANSACTION_EXPIRED :
                return "TRANSACTION_EXPIRED";
            case CHANNEL_ACCESS_FAILURE:
                return "CHANNEL_ACCESS_FAILURE";
            case INVALID_GTS:
                return "INVALID_GTS";
            case UNAVAILABLE_KEY:
                return "UNAVAILABLE_KEY";
            case FRAME_TOO_LONG:
                return "FRAME_TOO_LONG";
            case FAILED_SECURITY_CHECK:
                return "FAILED_SECURITY_CHECK";
            case INVALID_PARAMETER_1:
                return "INVALID_PARAMETER_1";
            case NO_ACK:
                return "NO_ACK";
            default :
                return APSStatusEnumeration.getString(status);
        }
    }

    /**
     * Writes one tab-indented field per line; the status text comes from
     * FreescaleUtil.toStringAPSDStatus, not statusToString, and the id is not printed.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder("APSDE-Data.Confirm: ");
        sb.append("\n");
        sb.append("\tDestination Address Mode: ");
        sb.append(FreescaleUtil.toStringAPSDAddressMode(destAddressMode));
        sb.append("\n");
        sb.append("\tDestination Address: ");
        sb.append(destAddress == null ? "none" : ByteUtils.bytesToHexString(destAddress));
        sb.append("\n");
        sb.append("\tDestination Endpoint: ");
        // -1 marks an absent endpoint and is printed as none.
        sb.append(destEndpoint == -1 ? "none" : String.valueOf(destEndpoint));
        sb.append("\n");
        sb.append("\tSource Endpoint: ");
        sb.append(String.valueOf(sourceEndpoint));
        sb.append("\n");
        sb.append("\tStatus: ");
        sb.append(FreescaleUtil.toStringAPSDStatus(status));
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Returns the last byte read from the packet, in the range 0 to 255; APSDEMessageHandler
     * passes it into the ZigBeeConfirmation.
     */
    public int getId()
    {
        return id;
    }
}
