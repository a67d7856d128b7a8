/*
 * Translates between raw Freescale packets and the general ZigBee message types in both
 * directions, and picks the callback that matches replies to a sent request. Incoming bytes are
 * dispatched by group and operation code into a confirm or an indication object. Indications then
 * become ZigBeeMessage objects and confirms become ZigBeeConfirmation objects. Outgoing messages
 * with a ZCL frame become APSDE-Data.Request packets, and the transmission mode chooses a
 * single-response or multiple-responses callback.
 */
package com.zalnoren.mbs.impl.services.zigbee.freescale;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmationImpl;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageCallback;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceAccess;
import com.zalnoren.mbs.services.zigbee.driver.TransmitServiceHelper;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.util.ref.Log;

/**
 * Converts freescale messages to and from the general ZigBee messages.
 * <p>
 * <li>Converts ZigBeeMessage to APSDE-Data.Request
 * <li>Converts APSDE-Data.Indication to ZigBeeMessage
 * <li>Converts APSDE-Data.Confirm to ZigBeeConfirmation
 */
public class APSDEMessageHandler extends TransmitServiceHelper
{
    // ////////////////////////////
    // Group Code transmit codes //
    // ////////////////////////////
    public static final int GROUP_CODE_9C = 0x9C,
                            GROUP_CODE_9D = 0x9D;

    // /////////////////
    // Operation codes //
    // /////////////////
    public static final int APSDE_DATA_REQ    = 0x00,
                            APSDE_DATA_CONFIRM    = 0x00,
                            APSDE_DATA_INDICATION = 0x01;

    public APSDEMessageHandler(TransmitServiceAccess transmitService,
                               Communicator communicator,
                               BasicTracker registry,
                               Log log)
    {
        super(transmitService, communicator, registry, log);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Convert the array of bytes received from the communicator to a zigbee message. //
    // ///////////////////////////////////////////////////////////////////////////////////////
    protected Message getMessage(final byte[] packet)
    {
        // Byte 0 is not examined; byte 1 is the group code and byte 2 the operation code, both
        // read unsigned.
        int groupCode = packet[1] & 0xFF;
        int operationCode = packet[2] & 0xFF;

        if (groupCode == GROUP_CODE_9D)
        {
            // Confirm and request share operation code 0x00; only the group code, 0x9D incoming
            // and 0x9C outgoing, tells them apart.
            if (operationCode == APSDE_DATA_CONFIRM)
            {
                return new APSDEDataConfirm(packet);
            }
            else if (operationCode == APSDE_DATA_INDICATION)
            {
                APSDEDataIndication apsdeDataI = new APSDEDataIndication(packet);

                // The indication constructor leaves the data null for profile 0 unless the cluster
                // is 19, and for packets too short to hold the length, data, status and broadcast
                // flag. Such indications are dropped by returning null, as are unknown group or
                // operation codes.
                if (apsdeDataI.getApsduData() != null)
                {
                    return apsdeDataI;
                }
            }
        }

        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // Convert the ZigbeeCommand to an APSDE-Data.Request that can be sent to the chip. //
    // /////////////////////////////////////////////////////////////////////////////////////
    protected Message getMessage(final ZigBeeMessage message)
    {
        Frame frame = message.getFrame();

        // Only ZCL frames are converted; any other frame type yields null.
        if (frame instanceof ZCLFrame)
        {
            ZCLFrame zclFrame = (ZCLFrame) frame;
            // The frame is passed whole, because APSDEDataRequest reads the transaction id and
            // payload from it.
            return new APSDEDataRequest(message.getIEEEAddress(), message.getNetworkAddress(), message.getSourceEndpoint(),
                    message.getDestinationEndpoint(), message.getClusterId(), message.getProfileId(),
                    message.getTransmissionMode(), zclFrame);
        }

        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Converts the APSDE-Data.Indication to ZigbeeMessage that can be sent to client //
    // //////////////////////////////////////////////////////////////////////////////////
    protected ZigBeeMessage getZigBeeMessage(final Message message)
    {
        if (message instanceof APSDEDataIndication)
        {
            APSDEDataIndication indicatin = (APSDEDataIndication) message;

            byte[] ieeeAddress = null;    // Will be initialized if available
            byte[] networkAddress = null; // Will be initialized if available

            int sourceAddressMode = indicatin.getSourceAddressMode();

            // Modes 1 and 2 carry a short address, mode 3 an IEEE address
            if (sourceAddressMode == 2 || sourceAddressMode == 1)
            {
                // Modes 1 and 2 both store into networkAddress; any other mode except 3 leaves
                // both addresses null.
                networkAddress = indicatin.getSourceAddress();
            }
            else if (sourceAddressMode == 3)
            {
                ieeeAddress = indicatin.getSourceAddress();
            }

            Frame frame = null;

            // Profile 0 data is parsed as a ZDO frame, and every other profile as a ZCL frame.
            if (indicatin.getProfileId() == 0)
            {
                frame = new ZDOFrameImpl(indicatin.getApsduData());
            }
            else
            {
                frame = new ZCLFrameImpl(indicatin.getApsduData());
            }

            // complete the missing address from the known devices
            if (transmitService != null)
            {
                // Fills whichever address is missing from the device list in nodeDiscoveryService;
                // an unknown device leaves the address null.
                if (networkAddress == null && ieeeAddress != null)
                {
                    ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);

                    if (device != null)
                    {
                        networkAddress = device.getNetworkAddress();
                    }
                }

                // The reverse lookup is skipped for mode 1, so a mode-1 short address is never
                // resolved to an IEEE address.
                if (networkAddress != null && ieeeAddress == null && sourceAddressMode != 1)
                {
                    ZigBeeDevice device = transmitService.nodeDiscoveryService.getDeviceByNetworkAddress(networkAddress);

                    if (device != null)
                    {
                        ieeeAddress = device.getIEEEAddress();
                    }
                }
            }

            return new ZigBeeMessageImpl(ieeeAddress, networkAddress,
                                         indicatin.getDestinationEndpoint(),
                                         indicatin.getSourceEndpoint(),
                                         indicatin.getProfileId(), indicatin.getClusterId(), frame, 1);
        }

        return null;
    }

    protected ZigBeeConfirmation getZigBeeConfirmation(Message message)
    {
        if(message instanceof APSDEDataConfirm)
        {
            APSDEDataConfirm confirm = (APSDEDataConfirm)message;

            byte[] remoteIEEEAddress = null;    // Will be initialized if available
            byte[] remoteNWKddress = null; // Will be initialized if available

            int destAddressMode = confirm.getDestinationAddressMode();

            // Only modes 2 and 3 set an address; for any other mode both stay null, and only the
            // endpoint, status, status text and id are passed on.
            if (destAddressMode == 2)
            {
                remoteNWKddress = confirm.getDestinationAddress();
            }
            else if (destAddressMode == 3)
            {
                remoteIEEEAddress = confirm.getDestinationAddress();
            }

            ZigBeeConfirmation confirmation = new ZigBeeConfirmationImpl(remoteIEEEAddress, remoteNWKddress,
                    confirm.getDestinationEndpoint(), confirm.getStatus(), APSDEDataConfirm.statusToString(confirm.getStatus()), confirm.getId());

            return confirmation;
        }

        return null;
    }

    protected MessageCallback getMessageCallback(final Message message, final TransmitCallback callback)
    {
        // The cast requires every message reaching here to be an APSDEDataRequest; anything else
        // throws ClassCastException.
        APSDEDataRequest apsdeMsg = (APSDEDataRequest) message;

        // Transmission modes 2 and 4 may receive several responses
        if (apsdeMsg.getTransmitMode() == 2
                || apsdeMsg.getTransmitMode() == 4)
        {
            // APSDEDataRequest also writes a 30-hop radius for these same two modes.
            return new APSDEMultipleResponsesMessageCallback(apsdeMsg, callback, this, log);
        }
        else
        {
            return new APSDEMessageCallback(apsdeMsg, callback, this, log);
        }
    }

}// end APSDEMessageHandler
