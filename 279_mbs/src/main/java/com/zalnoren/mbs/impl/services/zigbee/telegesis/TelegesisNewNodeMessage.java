/*
 * Parses a +NEWNODE notification into the joining node's network address, its IEEE address and its
 * parent's network address, and exposes them as a ZigBeeMessageNewNodeImpl. Parsing runs in the
 * constructor. Input without the NEWNODE prefix keeps only the raw bytes and leaves the addresses
 * null. A wrong field count or a field of the wrong length throws IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageNewNodeImpl;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.StringTokenizer;

public class TelegesisNewNodeMessage implements Message {
  private final byte[] data;

  private byte[] nwkAddress;

  private byte[] ieeeAddress;
  
  private byte[] parentNwkAddress;

  /**
   * Parses a new node notification:
   * <pre>
   * +NEWNODE:&lt;nodeId&gt;,&lt;nodeIEEE&gt;,&lt;parentId&gt;
   * </pre>
   * The fields are defined as follows:
   * nodeId - the network address of the node that has joined (in hexadecimal format).
   * nodeIEEE - the IEEE address of the node that has joined (in hexadecimal format).
   * parentId - the parent node's network address (in hexadecimal format).*/
  public TelegesisNewNodeMessage(byte[] data) {
    this.data = data;
    if(isNewNodeMessage(data)){
      // Skips the prefix and the one separator byte after it, so the first token is the node id.
      int offset = TelegesisConstants.NEWNODE.length + 1;
      String packet = new String(data, offset, data.length - offset);
      StringTokenizer tokenizer = new StringTokenizer(packet, ",");
      int cnt = tokenizer.countTokens();
      // Exactly three comma-separated fields are required; any other count is rejected.
      if(cnt == 3){
        // Lengths are in hex characters: 4 gives a 2-byte address and 16 gives an 8-byte one.
        nwkAddress = readAddress(tokenizer.nextToken(), 4);
        ieeeAddress = readAddress(tokenizer.nextToken(), 16);
        parentNwkAddress = readAddress(tokenizer.nextToken(), 4);
      }
      else{
        throw new IllegalArgumentException("Invalid NewNode message format: " + ByteUtils.bytesToHexString(data));
      }
    }
  }

  private byte[] readAddress(String addr, int length) {
    // For example, "1A2B" with length 4 is accepted, while "1A2" is rejected.
    if(addr.length() == length){
      return TelegesisUtils.packetToByteArray(addr.getBytes());
    }
    // The error message shows the whole raw packet, not just the bad field.
    throw new IllegalArgumentException("Invalid NewNode message format: " + ByteUtils.bytesToHexString(data));
  }

  private boolean isNewNodeMessage(byte[] packet) {
    int ln = TelegesisConstants.NEWNODE.length;
    if(packet.length > ln){
      for(int i = 0; i < ln; i++){
        if(packet[i] != TelegesisConstants.NEWNODE[i]){
          return false;
        }
      }
      // Matches only when the bytes start with the NEWNODE prefix and the byte after the separator
      // is not another ':'.
      return packet[ln + 1] != (byte) ':';
    }
    return false;
  }

  public byte[] getData() {
    return data;
  }

  public byte[] getNetworkAddress() {
    return nwkAddress;
  }

  public byte[] getIEEEAddress() {
    return ieeeAddress;
  }
  
  public byte[] getParentNetworkAddress() {
    return parentNwkAddress;
  }

  public ZigBeeMessage toZigBeeMessage() {
    return new ZigBeeMessageNewNodeImpl(getNetworkAddress(), getIEEEAddress(), getParentNetworkAddress());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("TelegesisMessageNewNode:");

    sb.append("\n");
    sb.append("\tIEEE Address: ");
    sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));

    sb.append("\n");
    sb.append("\tNWK Address: ");
    sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
    
    sb.append("\n");
    sb.append("\tParent NWK Address: ");
    sb.append(ByteUtils.bytesToHexString(getParentNetworkAddress()));
    sb.append("\n");
    return sb.toString();
  }
}
