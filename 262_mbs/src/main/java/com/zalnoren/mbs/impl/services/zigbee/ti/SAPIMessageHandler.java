package com.zalnoren.mbs.impl.services.zigbee.ti;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.Message;
import com.zalnoren.mbs.services.zigbee.driver.MessageHandler;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ti.TIMessage;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Message handler for sending and receiving SAPI (System Application Programmer
 * Interface) Messages to an Message Communicator (MessageSender and
 * MessageReceiver).
 */
public class SAPIMessageHandler
    extends MessageHandler
{
  public SAPIMessageHandler(Communicator communicator,
      BasicTracker serviceTracker, Log log) {
    super(communicator, serviceTracker, log);
  }

  /**
   * Only subsystem 6 packets (low 5 bits of byte 2) are decoded here, and packets whose byte 3 is
   * 0x08 are left to other handlers.
   */
  protected Message getMessage(byte[] packet) {
    if (((packet[2] & 0x1F) == 6)
        && (packet[3] != (byte) 0x08)) {
      return new TIMessage(packet);
    }
    return null;
  }

  public boolean writeConfiguration(byte id, byte[] value)
    throws ZigBeeException
  {
    // Prepare the parameters of the SAPI_ZB_WRITE_CONFIGURATION command
    byte[] payload = new byte[value.length + 2];
    payload[0] = id;
    // The length is cast to a byte, so values longer than 255 bytes do not fit.
    payload[1] = (byte) value.length;
    System.arraycopy(value, 0, payload, 2, value.length);
    // Send the command and wait for response
    TIMessage msg = new TIMessage(32, 6, 5, payload);
    TIMessage rsp = sendRequestBlocking(msg, false);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SAPI_ZB_WRITE_CONFIGURATION "
              + "command!");
    }
    // Parse the response parameters
    byte[] rspData = rsp.getPayload();
    if (rspData[0] != 0) {
      throw new ZigBeeException(
          "Coordinator returns unsuccessful status of SAPI_ZB_WRITE_"
              + "CONFIGURATION command!");
    }
    return true;
  }

  public byte[] readConfiguration(byte id)
    throws ZigBeeException
  {
    // Send the command and wait for response
    TIMessage msg = new TIMessage(32, 6, 4, new byte[] { id });
    TIMessage rsp = sendRequestBlocking(msg, false);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SAPI_ZB_READ_CONFIGURATION command!");
    }
    // Parse the response parameters
    byte[] rspData = rsp.getPayload();
    if (rspData[0] != 0) {
      throw new ZigBeeException("Coordinator returns unsuccessful status of "
          + "SAPI_ZB_READ_CONFIGURATION" + " command!");
    }
    // The response must echo the requested id, else the data belongs to another item.
    if (rspData[1] != id) {
      throw new ZigBeeException(
          "Coordinator returns incorrect message of SAPI_ZB_READ_"
              + "CONFIGURATION command!");
    }
    // rspData[2] is signed, so a length above 127 becomes negative and the allocation throws.
    byte[] value = new byte[rspData[2]];
    System.arraycopy(rspData, 3, value, 0, value.length);
    return value;
  }

  public boolean formNetwork(ZDOStateManager zdoStateManager)
    throws ZigBeeException
  {
    // Send the command and wait for response
    TIMessage msg = new TIMessage(32, 6, 0, null);
    TIMessage rsp = sendRequestBlocking(msg, false);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SAPI_ZB_START_REQUEST command!");
    }
    // Wait 60sec to get coordinator to successfully form the network
    zdoStateManager.waitForState(9, 60000L);
    return true;
  }

  public void permitJoin(int duration)
    throws ZigBeeException
  {
    // Prepare the parameters of the SAPI_ZB_PERMIT_JOINING_REQUEST command
    byte[] payload = new byte[3];
    payload[0] = (byte) 0;
    payload[1] = (byte) 0;
    // The duration is truncated to one byte; 300 becomes 44.
    payload[2] = (byte) duration;
    // Send the command and wait for response
    TIMessage msg = new TIMessage(32, 6, 8, payload);
    TIMessage rsp = sendRequestBlocking(msg, false);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SAPI_ZB_PERMIT_JOINING_REQUEST "
              + "command!");
    }
    // Parse the response parameters
    byte[] rspData = rsp.getPayload();
    if (rspData[0] != 0) {
      throw new ZigBeeException("Coordinator returns unsuccessful status of "
          + "SAPI_ZB_PERMIT_JOINING_REQUEST command!");
    }
  }

  /**
   * Sends a request to TI coordinator and wait its response Used for commands
   * which waits response from the coordinator
   *
   * @param message
   *          SAPI command.
   * @param isForm
   *          Set to true if the command is for network forming.
   * @return Response message.
   * @throws ZigBeeException
   */
  public TIMessage sendRequestBlocking(TIMessage message, boolean isForm)
    throws ZigBeeException
  {
    final long timeout = 10000L;

    SAPIMessageCallback callback;
    if (isForm) {
      callback = new FormNetworkCallBack(message);
    } else {
      callback = new SAPIMessageCallback(message);
    }
    // The send happens while holding the callback's monitor, so a response arriving before
    // waitForResponse cannot notify before the waiter is in place.
    synchronized (callback) {
      try {
        sendMessage(message, callback, timeout);
      } catch (IOException ioe) {
        throw new ZigBeeException(-3,
            "Error when sending SAPI message: " + message);
      }
      // Returns null on timeout; callers turn null into a ZigBeeException.
      return (TIMessage) callback.waitForResponse(timeout);
    }
  }
}
