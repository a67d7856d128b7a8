/*
 * Carries one payload and transaction id for a Telegesis gateway message. The constructor fills
 * only data and id, and the other protected fields keep their defaults (0, null, false) until code
 * in the same package or a subclass sets them.
 */
package com.zalnoren.mbs.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.driver.Message;

/** Implementation of message specifically
 * for Telegesis based zigbee devices.
 */
public class TelegesisMessage implements Message
{

  protected byte[] data;
  protected int id;

  protected int sourceEndpoint;
  protected int destinationEndpoint;
  protected int profileId;
  protected int clusterId;
  protected Frame frame;
  protected byte[] frameData;

  // distinguishes an outgoing broadcast from a multicast
  protected boolean isMultiCastRequest = false;

  /**
   * The array is stored as given, not copied, so later changes to it are visible through getData.
   */
  public TelegesisMessage(byte[] data, int id)
  {
    this.data = data;
    this.id = id;
  }

  @Override
  public byte[] getData()
  {
    return data;
  }

  public int getTransactionId()
  {
    return id;
  }

  public int getSourceEndpoint()
  {
    return sourceEndpoint;
  }

  public int getDestinationEndpoint()
  {
    return destinationEndpoint;
  }

  public int getProfileId()
  {
    return profileId;
  }

  public byte[] getFrameData()
  {
    return frameData;
  }

  public int getClusterId()
  {
    return clusterId;
  }

  public Frame getFrame()
  {
    return frame;
  }

  public boolean isMultiCastRequest()
  {
    return isMultiCastRequest;
  }
}
