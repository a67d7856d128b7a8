package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Handles <i>UTIL message</i>s.
 */
public class UTILMessageHandler extends MessageHandler {

  /**
   * Constructor for {@link UTILMessageHandler}.
   *
   * @param comm
   * @param tracker
   * @param log
   */
  public UTILMessageHandler(Communicator comm, BasicTracker tracker,
      Log log) {
    super(comm, tracker, log);
  }

  /**
   * Gets a new instance of the object that handles messages. Returns a
   * TIMessage object.
   *
   * @param data
   * @return Message instance
   */
  protected Message getMessage(byte[] data) {
    return new TIMessage(data);
  }


  /**
  * Sends a UTIL_SET_CHANNELS command to set the preferred channels used on the
  * device's primary channel page during network discovery (before
  * the device joins a network). This does not impact
  * non-beaconing networks.
  *
  * @param channelMask
  * @return boolean
  * @throws ZigBeeException
  */

  public boolean sendSetChannels(int channelMask) throws ZigBeeException {
    validateChannelMask(channelMask);
    // Type 32 is a synchronous request to subsystem 7, command 3; the mask is sent as four
    // little-endian bytes.
    TIMessage msg = new TIMessage(32,
                                7,
                                3,
            new byte[] { (byte)(channelMask & 0xff),
                         (byte)((channelMask >> 8) & 0xff),
                         (byte)((channelMask >> 16) & 0xff),
                         (byte)((channelMask >> 24) & 0xff) });

    TIMessage rsp = sendRequestBlocking(msg);

    // A timeout is reported as false with a warning rather than an exception.
    if (rsp == null) {
    log.warning("Coordinator didn't respond to UTIL_SET_CHANNELS command!", null);
    return false;
    }

    byte[] rspData = rsp.getPayload();
    // Status byte 0 means success; an empty payload would throw ArrayIndexOutOfBoundsException
    // here.
    return (rspData[0] == 0);
  }

  /**
   * Sets the default channel mask on page (<i>primary</i>) channel page. <br/>
   * The channel mask is ignored if {@code primary} parameter is set to {@code false}
   *
   * @param primary if {@code true} sets the channels on the primary channel page,
   *                otherwise the channel mask is ignored and only secondary page
   *                will be taken into account
   *
   * @param channelMask the new channel mask that will be set for the primary channel
   *                    page (shifted by 11 bits)
   *
   * @throws ZigBeeException
   */
  public void sendSetChannelMask(boolean primary, int channelMask) throws ZigBeeException {
    // Payload layout: byte 0 is the primary flag, bytes 1-4 are the mask in little-endian order.
    byte[] payload = new byte[5];
    payload[0] = (byte) (primary ? 0x01 : 0x00);
    ByteUtils._32BitsToLittleEndian(channelMask, payload, 1);

    TIMessage msg = new TIMessage(32,
              15,
              8,
              payload
        );

    TIMessage rsp = sendRequestBlocking(msg);

      if (rsp == null) {
      throw new ZigBeeException("Coordinator didn't respond to APP_CNF_BDB_SET_CHANNEL command!");
      }

      byte[] rspData = rsp.getPayload();

      // Unlike sendSetChannels, both a timeout and a nonzero status raise an exception here.
      if (rspData[0] != 0) {
        throw new ZigBeeException(
        "Coordinator returns unsuccessful status of APP_CNF_BDB_SET_CHANNEL command! Status: " + (0x00FF & rspData[0]));
      }
  }

  /**
   * Sends a UTIL_GET_NV_INFO command.
   *
   * @return the non-volatile information if successful
   * @throws ZigBeeException
  */

  public byte[] sendGetNVInfo() throws ZigBeeException {
    TIMessage msg = new TIMessage(32,
                                7,
                                1, null);
    TIMessage rsp = sendRequestBlocking(msg);

    if (rsp == null) {
      throw new ZigBeeException("Coordinator didn't respond to UTIL_GET_NV_INFO command!", null);
    }

    // Any payload other than exactly 32 bytes is rejected.
    if ( (rsp.getPayload() == null) || (rsp.getPayload().length != 32) ) {
      throw new ZigBeeException("Coordinator responded with incorrect format of UTIL_GET_NV_INFO command!", null);
    }
    return rsp.getPayload();
  }

  /**
   * Validates the channel mask given. Only the preferred HA channels
   * 11, 14, 15, 19, 20, 24 and 25 are allowed.
   *
   * @param channelMask
   * @throws ZigBeeException
   */
  private static void validateChannelMask(int channelMask) throws ZigBeeException {
      // check if mask contains channel 11
      if ( (channelMask & (1 << 11)) == (1 << 11) ) {
          // Clears each allowed bit in turn; any bit left set afterward marks a disallowed
          // channel. Example: (1<<11)|(1<<12) leaves 1<<12 and fails. A zero mask passes.
          channelMask -= (1 << 11);
      }
      // check if mask contains channel 14
      if ( (channelMask & (1 << 14)) == (1 << 14) ) {
          channelMask -= (1 << 14);
      }
      // check if mask contains channel 15
      if ( (channelMask & (1 << 15)) == (1 << 15) ) {
          channelMask -= (1 << 15);
      }
      // check if mask contains channel 19
      if ( (channelMask & (1 << 19)) == (1 << 19) ) {
          channelMask -= (1 << 19);
      }
      // check if mask contains channel 20
      if ( (channelMask & (1 << 20)) == (1 << 20) ) {
          channelMask -= (1 << 20);
      }
      // check if mask contains channel 24
      if ( (channelMask & (1 << 24)) == (1 << 24) ) {
          channelMask -= (1 << 24);
      }
      // check if mask contains channel 25
      if ( (channelMask & (1 << 25)) == (1 << 25) ) {
          channelMask -= (1 << 25);
      }
      if (channelMask != 0) {
          throw new ZigBeeException(
      "Channel mask contains a channel that is not among the preferred HA channels. Command will not be sent!");
      }
  }

  /**
   * Sends a request and waits for the response synchronously.
   *
   * @param message
   * @return null if timeout occurs
   */
  public TIMessage sendRequestBlocking(TIMessage message) throws ZigBeeException {
    long timeout = 10000;
    UTILMessageCallback callback = new UTILMessageCallback(message);
    // Locking the callback before sending keeps receivedMessage from calling notifyAll before this
    // thread starts waiting, so a fast reply is not lost.
    synchronized (callback) {
      try {
        sendMessage(message, callback, timeout);
      } catch (IOException ioe) {
        // Error code -3 covers send failures; the text says SYS although this handler sends UTIL
        // and APP_CNF messages.
        throw new ZigBeeException(-3, "Error when sending SYS message: " + message);
      }
      // Waits up to the same 10000 ms and returns null on timeout.
      return (TIMessage) callback.waitForResponse(timeout);
    }
  }

}
