/*
 * Parses an incoming +INTERPAN notification from the Telegesis module into profile and cluster
 * ids, transmission and address modes, PAN address, source address and a ZCL frame.
 * toZigBeeMessage then rebuilds these values as a ZigBeeMessageInterpanImpl. All parsing happens
 * in the constructor. Input that does not start with the INTERPAN prefix keeps only the raw bytes
 * and leaves every parsed field null or zero. Malformed notifications throw
 * IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageInterpanImpl;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOClusterNames;

import java.util.StringTokenizer;

public class TelegesisInterpanMessage implements Message {

  private final byte[] data;

  private byte[] panAddress;

  private byte[] nwkAddress;

  private byte[] ieeeAddress;

  private Frame frame;

  private int transmissionMode;

  private int addressMode;

  private int profileId;

  private int clusterId;

  public TelegesisInterpanMessage(byte[] data) {
    this.data = data;
    if (isInterpanMessage(data)) {
      // +INTERPAN:<ProfileID>,<ClusterID>,<Mode>,<AddressMode>,[<extra field>,]<PAN>,<Address>,<PayloadLen>:<Payload>
      int offset = TelegesisConstants.INTERPAN.length + 1;
      String packet = new String(data, offset, data.length - offset);
      StringTokenizer tokenizer = new StringTokenizer(packet, ",");
      int cnt = tokenizer.countTokens();
      // Splitting on commas gives 7 tokens, or 8 when the optional extra field is present; the
      // last token still holds "<PayloadLen>:<Payload>".
      if (cnt == 7 || cnt == 8) {
        profileId = Integer.parseInt(tokenizer.nextToken(), 16);
        clusterId = Integer.parseInt(tokenizer.nextToken(), 16);
        // Module mode 0 maps to transmission mode 1 with address mode 2, mode 8 to 4 with 1, and
        // mode 12 to 2 with 1; any other value leaves both at 0.
        switch(Integer.parseInt(tokenizer.nextToken(), 16)) {
        case 0:
          transmissionMode = 1;
          addressMode = 2;
          break;

        case 8:
          transmissionMode = 4;
          addressMode = 1;
          break;

        case 12:
          transmissionMode = 2;
          addressMode = 1;
          break;

        default:
          break;
        }
        
        // A value of 2 in the address mode field means a 16-hex-character IEEE address is
        // expected.
        boolean isLongAddress = Integer.parseInt(tokenizer.nextToken(), 16) == 2;
        if(cnt == 8){
          tokenizer.nextToken(); // skip the extra field
        }
        
        String addr = tokenizer.nextToken();
        panAddress = TelegesisUtils.packetToByteArray(addr.getBytes());
        
        addr = tokenizer.nextToken();
        // A 16-character address is stored as IEEE only when the long mode was flagged; otherwise
        // only a 4-character address is accepted, and it is stored as a network address.
        if(isLongAddress && addr.length() == 16){
          ieeeAddress = TelegesisUtils.packetToByteArray(addr.getBytes());
        }           
        else if(addr.length() == 4) {
          nwkAddress = TelegesisUtils.packetToByteArray(addr.getBytes());
        }
        else{
          throw new IllegalArgumentException("Invalid Inter-PAN message format: " + ByteUtils.bytesToHexString(data));
        }
        
        // Changing the delimiter to ':' returns the rest up to the colon, which still starts with
        // the comma left after the address, so substring(1) drops it before the hex length is
        // parsed.
        int frameLength = Integer.parseInt(tokenizer.nextToken(":").substring(1), 16);
        String buf = tokenizer.nextToken();
        // The declared length counts bytes and the payload is hex text, so a length of 0A must
        // come with 20 characters.
        if (frameLength != (buf.length() >> 1)) {
          throw new IllegalArgumentException("Invalid Inter-PAN message format (specified length was "
              + frameLength + ", actual length was " + (buf.length() >> 1) + "): " + ByteUtils.bytesToHexString(data));
        }
        // The payload is always wrapped as a ZCL frame, whatever the profile id.
        frame = new ZCLFrameImpl(TelegesisUtils.packetToByteArray(buf.getBytes()));
      } else {
        throw new IllegalArgumentException("Invalid Inter-PAN message format: " + ByteUtils.bytesToHexString(data));
      }
    }
  }

  /**
   * Matches only when the bytes start with the INTERPAN prefix and the byte after the separator is
   * not another ':'.
   */
  private boolean isInterpanMessage(byte[] packet) {
    int ln = TelegesisConstants.INTERPAN.length;
    if (packet.length > ln) {
      for (int i = 0; i < ln; i++) {
        if (packet[i] != TelegesisConstants.INTERPAN[i]) {
          return false;
        }
      }
      return packet[ln + 1] != (byte) ':';
    }
    return false;
  }

  public byte[] getData() {
    return data;
  }

  public int getTransmissionMode() {
    return transmissionMode;
  }

  public int getAddressMode() {
    return addressMode;
  }

  public byte[] getDestiantionAddress() {
    // Returns the network address when one was parsed and otherwise the IEEE address, which can
    // also be null.
    return (nwkAddress != null) ? nwkAddress : ieeeAddress;
  }

  public byte[] getNetworkAddress() {
    return nwkAddress;
  }

  public byte[] getIEEEAddress() {
    return ieeeAddress;
  }

  public byte[] getPanAddress() {
    return panAddress;
  }

  public int getProfileId() {
    return profileId;
  }

  public int getClusterId() {
    return clusterId;
  }

  public Frame getFrame() {
    return frame;
  }

  public ZigBeeMessage toZigBeeMessage() {
    return new ZigBeeMessageInterpanImpl(getAddressMode(), getIEEEAddress(), getNetworkAddress(), getPanAddress(), getProfileId(), getClusterId(),
        getFrame(), getTransmissionMode());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("TelegesisInterpanMessage:");

    sb.append("\n");
    sb.append("\tTransmission Mode: ");
    sb.append(getTransmissionMode());

    sb.append("\n");
    sb.append("\tPAN Address: ");
    sb.append(ByteUtils.bytesToHexString(getPanAddress()));

    sb.append("\n");
    sb.append("\tIEEE Address: ");
    sb.append(ByteUtils.bytesToHexString(getIEEEAddress()));

    sb.append("\n");
    sb.append("\tNWK Address: ");
    sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));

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
