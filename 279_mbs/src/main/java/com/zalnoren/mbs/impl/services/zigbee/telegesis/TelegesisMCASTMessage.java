/*
 * Builds the bytes of an AT+SENDMCASTB command that multicasts a frame to a group address. When a
 * nonzero main function mask is given, a register-write command comes first in the same buffer.
 * The constructor copies the frame's fields into the inherited message fields and writes the
 * header as hex text. The payload follows as raw bytes and the buffer ends with CR LF. It then
 * stores the buffer in data and marks the message as a multicast request.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisMessage;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

public class TelegesisMCASTMessage extends TelegesisMessage {

  private byte[] grpAddress;

  public TelegesisMCASTMessage(byte[] grpAddress, Frame frame, int sourceEndpoint, int destinationEndpoint, int profileId, int clusterId) {
    // A mask of 0 means no register-write command is put in front of the send command.
    this(grpAddress, frame, sourceEndpoint, destinationEndpoint, profileId, clusterId, 0);
  }

  public TelegesisMCASTMessage(byte[] grpAddress, Frame frame, int sourceEndpoint, int destinationEndpoint, int profileId, int clusterId,
      int mainFunctionMask) {
    super(null, frame.getTransactionId());
    this.grpAddress = grpAddress;
    this.frame = frame;
    this.frameData = frame.getFrameData();
    this.sourceEndpoint = sourceEndpoint;
    this.destinationEndpoint = destinationEndpoint;
    this.profileId  = profileId;
    this.clusterId = clusterId;
    
    // Optional main function register set, followed by:
    // AT+SENDMCASTB<PayloadLen>,<TXOptions>,<GroupAddress>,<SourceEP>,,<ProfileID>,<ClusterID><CR><Payload><CR><LF>
    byte[] arr = null;
    int frameLength = frameData.length;

    byte[] mainFunctionRegSet = null;
    if(mainFunctionMask != 0){
      // Register 10 is set to the mask written as four hex characters, and the returned command
      // bytes are copied in front of the multicast command.
      mainFunctionRegSet = ATCommandsManager.getSetRegisterPayload(10, TelegesisUtils.toHexString(mainFunctionMask, 4), true);
    }
    int totalLength = 0;
    if (mainFunctionRegSet != null) {
      totalLength += mainFunctionRegSet.length;
    }
    // command header and separators, assuming a 2 byte group address
    totalLength += 41;
    totalLength += frameLength;
    arr = new byte[totalLength];
    int offset = 0;
    if (mainFunctionRegSet != null) {
      System.arraycopy(mainFunctionRegSet, 0, arr, offset, mainFunctionRegSet.length);
      offset += mainFunctionRegSet.length;
    }
    System.arraycopy(TelegesisConstants.AT_SENDMCASTB, 0, arr, offset, TelegesisConstants.AT_SENDMCASTB.length);
    offset += TelegesisConstants.AT_SENDMCASTB.length;
    
    offset = TelegesisUtils.writeValueAsHexString(frameLength, 2, arr, offset);
    arr[offset++] = (byte) ',';
    
    // TX options are always written as the fixed value 15, in two hex digits.
    offset = TelegesisUtils.writeValueAsHexString(15, 2, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeAddressAsHexString(grpAddress, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeValueAsHexString(sourceEndpoint, 2, arr, offset);
    arr[offset++] = (byte) ',';
    
    // The second comma leaves the destination endpoint field empty; the stored destinationEndpoint
    // is used only by toString.
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeValueAsHexString(profileId, 4, arr, offset);
    arr[offset++] = (byte) ',';
    
    offset = TelegesisUtils.writeValueAsHexString(clusterId, 4, arr, offset);
    arr[offset++] = (byte) 0xd; 
    // The payload length was written as two hex digits, so anything over 255 cannot be expressed;
    // the exception comes before data is set.
    if(frameLength > 255){
      throw new IllegalArgumentException("Payload size cannot exceed 255 bytes: " + frameLength);
    }
    // The raw payload follows the CR that ends the header line.
    System.arraycopy(frameData, 0, arr, offset, frameLength);
    offset += frameLength;
    
    arr[offset++] = (byte) 0xd;
    arr[offset++] = (byte) 0xa;
    this.data = arr;
    this.isMultiCastRequest = true;
  }

  public byte[] getGroupAddress() {
    return grpAddress;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("TelegesisMCASTMessage:");

    sb.append("\n");
    sb.append("\tGroup Address: ");
    sb.append(ByteUtils.bytesToHexString(getGroupAddress()));
    
    sb.append("\n");
    sb.append("\tDestination Endpoint: ");
    sb.append(getDestinationEndpoint());
    
    sb.append("\n");
    sb.append("\tSource Endpoint: ");
    sb.append(getSourceEndpoint());
    
    sb.append("\n");
    sb.append("\tProfile Id: 0x");
    sb.append(ByteUtils.toHexString(getProfileId()));

    sb.append("\n");
    sb.append("\tCluster Id: ");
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
