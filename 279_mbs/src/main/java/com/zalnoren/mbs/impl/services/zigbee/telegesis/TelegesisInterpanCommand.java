/*
 * Turns an outgoing inter-PAN message into the ASCII bytes of an AT+INTERPAN command. The
 * constructor copies the frame, profile and cluster ids from the message and picks the destination
 * address by address mode. It then computes the exact buffer length and writes each field as hex
 * text, comma separated, ending in CR LF. The result goes into the inherited data field.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpan;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

public class TelegesisInterpanCommand extends TelegesisMessage {

  /**
   * The empty default keeps the length calculation and the write valid when the address mode is
   * neither 0, 1 nor 2; the destination field is then blank between its commas.
   */
  private byte[] dstAddress = new byte[0];

  private final int addressMode;

  private final byte[] panAddress;

  public TelegesisInterpanCommand(ZigBeeMessageInterpan message) {
    super(null, message.getFrame().getTransactionId());
    frame = message.getFrame();
    frameData = frame.getFrameData();
    profileId = message.getProfileId();
    clusterId = message.getClusterId();
    addressMode = message.getAddressMode();
    // Modes 0 and 1 send to the 2-byte network address and mode 2 to the IEEE address.
    if (addressMode == 0 || addressMode == 1) {
      dstAddress = message.getNetworkAddress();
    } else if (addressMode == 2) {
      dstAddress = message.getIEEEAddress();
    }
    panAddress = message.getPanAddress();
    // AT+INTERPAN:<AddressMode>,<DestinationAddress>,<DestinationPAN>,<ProfileID>,<ClusterID>,<Payload><CR><LF>
    int totalLength =
      TelegesisConstants.AT_INTERPAN.length + /* AT+INTERPAN */
      1 /* : */ +
      2 /* addr mode */ +
      1 /* , */ +
      (dstAddress.length << 1) /* dstAddress */ +
      1 /* , */ +
      4 /* panAddress */ +
      1 /* , */ +
      4 /* profileId */ +
      1 /* , */ +
      4 /* clusterId */ +
      1 /* , */ +
      (frameData.length << 1) /* frameData */ +
      1 /*<CR>*/ +
      1 /*0xa*/;
    // Each byte becomes two hex characters, hence the shifts: a 2-byte destination takes 4
    // characters and a 10-byte frame takes 20; the PAN field is budgeted at four characters.
    int offset = 0;
    byte[] arr = new byte[totalLength];
    
    System.arraycopy(TelegesisConstants.AT_INTERPAN, 0, arr, offset, TelegesisConstants.AT_INTERPAN.length);
    offset += TelegesisConstants.AT_INTERPAN.length;
    arr[offset++] = (byte) ':';
    
    // Each write helper returns the offset just past what it wrote, so the calls must run in field
    // order.
    offset = TelegesisUtils.writeValueAsHexString(addressMode, 2, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeAddressAsHexString(dstAddress, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeAddressAsHexString(panAddress, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeValueAsHexString(profileId, 4, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeValueAsHexString(clusterId, 4, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeAddressAsHexString(frameData, arr, offset);
    
    arr[offset++] = (byte) 0xd; /* CR */
    arr[offset++] = (byte) 0xa;
    // The finished command is handed to the inherited data field, where the superclass exposes it
    // as the bytes to send.
    data = arr;
  }

  public byte[] getPanAddress() {
    return panAddress;
  }

  public byte[] getDestinationAddress() {
    return dstAddress;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("TelegesisATInterpanCommand:");

    sb.append("\n");
    sb.append("\tAddress Mode: ");
    sb.append(addressMode);

    sb.append("\n");
    sb.append("\tPAN Address: ");
    sb.append(ByteUtils.bytesToHexString(panAddress));

    sb.append("\n");
    sb.append("\tDestination Address: ");
    sb.append(ByteUtils.bytesToHexString(dstAddress));

    sb.append("\n");
    sb.append("\tProfile Id: 0x");
    sb.append(ByteUtils.toHexString(getProfileId()));

    sb.append("\n");
    sb.append("\tCluster Id: ");
    // Cluster names from the ZDO table are added only for profile 0; any other profile shows just
    // the hex id.
    if (getProfileId() == 0) {
      sb.append(ZDOClusterNames.getClusterName(getClusterId()));
    }
    sb.append(" 0x");
    sb.append(ByteUtils.toHexString(getClusterId()));

    sb.append("\n");
    sb.append("\tPayload: ");
    sb.append(ByteUtils.bytesToHexString(getFrame().getFrameData()));
    return sb.toString();
  }
}
