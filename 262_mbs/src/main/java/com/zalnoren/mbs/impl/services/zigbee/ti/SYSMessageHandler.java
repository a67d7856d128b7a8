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
 * Message handler for sending and receiving SYS (System Interface) Messages to
 * an Message Communicator (MessageSender and MessageReceiver).
 */
public class SYSMessageHandler
    extends MessageHandler
{
  public static final byte SUCCESS_SET_EXT_ADDR = 1;

  public SYSMessageHandler(Communicator communicator,
      BasicTracker serviceTracker, Log log) {
    super(communicator, serviceTracker, log);
  }

  protected Message getMessage(byte[] packet) {
    // Only subsystem 1 packets, from the low 5 bits of byte 2, are decoded by this handler.
    if ((packet[2] & 0x1F) == 1) {
      return new TIMessage(packet);
    }
    return null;
  }

  /**
   * Sends SYS_PING command to coordinator. The command is for confirmation that
   * the coordinator is working properly. The command has a response.
   *
   * @return code for the coordinator capabilities.
   * @throws ZigBeeException
   *           General ZigBee exception.
   */
  public int sendSYSPing()
    throws ZigBeeException
  {
    TIMessage msg = new TIMessage(32, 1, 1, null);
    TIMessage rsp = sendRequestBlocking(msg);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SYS_PING command!");
    }
    byte[] rspData = rsp.getPayload();
    // Two little-endian bytes form the capability value; bytes 0x59 0x01 give 0x0159.
    return (rspData[0] & 0xFF) | ((rspData[1] & 0xFF) << 8);
  }

  /**
   * Send SYS_RESET_REQ command to the coordinator. The command immediately
   * resets the coordinator. For type 2 it also waits for the coordinator to
   * come back to the coordinator state.
   *
   * @param type
   *          Reset type
   * @throws ZigBeeException
   *           General ZigBee exception.
   */
  public void sendSYSResetRequest(int type, ZDOStateManager zdoStateManager)
    throws ZigBeeException
  {
    // Send the command and wait 90 seconds for indication from coordinator
    TIMessage msg = new TIMessage(64, 1, 0, new byte[] { (byte) type });
    // A reset takes longer than ordinary commands, so the wait is 90 seconds instead of 10.
    final long timeout = 90000L;
    SysResetIndicationCallback callback = new SysResetIndicationCallback();
    // Holding the monitor during the send prevents missing a reset indication that arrives first.
    synchronized (callback) {
      try {
        sendMessage(msg, callback, timeout);
      } catch (IOException ioe) {
        throw new ZigBeeException(-3,
            "Error when sending SYS message: " + msg);
      }
      // The indication is not checked for null, so a timed-out reset is not reported as an error.
      callback.waitForResponse(timeout);
    }
    // Only type 2 waits for the coordinator states 8 and then 9, each for up to 5 seconds.
    if (type == 2) {
      // Wait 5sec for coordinator to go to the ready state and then wait to
      // successfully form the network
      zdoStateManager.waitForState(8, 5000L);
      zdoStateManager.waitForState(9, 5000L);
    }
  }

  /**
   * Sends SYS_VERSION command to TI coordinator. Returns the version bytes of
   * the TI coordinator.
   *
   * @return Response message.
   * @throws ZigBeeException
   *           General ZigBee exception.
   */
  public int[] sendSYSVersion()
    throws ZigBeeException
  {
    // Send the command and wait for the response
    TIMessage msg = new TIMessage(32, 1, 2, null);
    TIMessage rsp = sendRequestBlocking(msg);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SYS_VERSION command!");
    }
    // Parse the response to get all bytes of the version
    byte[] rspData = rsp.getPayload();
    int[] result = new int[rspData.length];
    for (int i = 0; i < rspData.length; i++) {
      // Masking with 0xFF keeps each version byte in 0 to 255 instead of a negative int.
      result[i] = 0xFF & rspData[i];
    }
    return result;
  }

  /**
   * Send SYS_OSAL_NV_READ request in order to receive response with value from
   * the given position of NV item identified by id.
   *
   * @param id
   *          The NV item ID. Valid values are from 0x0000 - 0xFFFF.
   * @param offset
   *          The byte offset into the data.
   * @return The data read from non-volatile memory.
   * @throws ZigBeeException
   *           General ZigBee exception.
   */
  public byte[] sendSYSOSALNonVolatileRead(int id, int offset)
    throws ZigBeeException
  {
    // Prepare the parameters of the SYS_OSAL_NV_READ command
    byte[] payload = new byte[3];
    // The id is written little-endian into bytes 0 and 1; id 0x0123 becomes 0x23 0x01.
    ByteUtils._16BitsToLittleEndian(id, payload, 0);
    // The offset is truncated to one byte, so offsets above 255 wrap.
    payload[2] = (byte) offset;
    // Send the command and wait for the response
    TIMessage msg = new TIMessage(32, 1, 8, payload);
    TIMessage rsp = sendRequestBlocking(msg);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SYS_OSAL_NV_READ command!");
    }
    // Parse the response parameters
    byte[] rspData = rsp.getPayload();
    if (rspData[0] != 0) {
      throw new ZigBeeException(
          "Coordinator return unsuccessful status of SYS_OSAL_NV_READ "
              + "command (status: " + rspData[0] + ")!");
    }
    // The length byte is masked to stay in 0 to 255 before allocating.
    byte[] result = new byte[rspData[1] & 0xFF];
    System.arraycopy(rspData, 2, result, 0, result.length);
    return result;
  }

  /**
   * Send SYS_OSAL_NV_WRITE request in order to write the value to the given
   * position of NV item identified by id.
   *
   * @param id
   *          The NV item ID. Valid values are from 0x0000 - 0xFFFF.
   * @param offset
   *          The byte offset into the data.
   * @param bytes
   *          Bytes which will be written to the NV.
   * @throws ZigBeeException
   *           General ZigBee exception.
   */
  public void sendSYSOSALNonVolatileWrite(int id, int offset, byte[] bytes)
    throws ZigBeeException
  {
    // Prepare the parameters of the SYS_OSAL_NV_WRITE command
    byte[] payload = new byte[4 + bytes.length];
    ByteUtils._16BitsToLittleEndian(id, payload, 0);
    payload[2] = (byte) offset;
    // Only the low 8 bits of the length are sent, so more than 255 bytes would be described
    // wrongly.
    payload[3] = (byte) (bytes.length & 0xFF);
    System.arraycopy(bytes, 0, payload, 4, bytes.length);
    // Send the command and wait for the response
    TIMessage msg = new TIMessage(32, 1, 9, payload);
    TIMessage rsp = sendRequestBlocking(msg);
    if (rsp == null) {
      throw new ZigBeeException(
          "Coordinator didn't respond to SYS_OSAL_NV_WRITE command!");
    }
    // Parse the response parameters
    byte[] rspData = rsp.getPayload();
    if (rspData[0] != 0) {
      throw new ZigBeeException(
          "Coordinator return unsuccessful status of SYS_OSAL_NV_WRITE "
              + "command!");
    }
  }

  /**
   * Sends a request to TI coordinator and wait its response Used for commands
   * which waits response from the coordinator
   *
   * @param message
   *          SYS command.
   * @return Response message.
   * @throws ZigBeeException
   */
  public TIMessage sendRequestBlocking(TIMessage message)
    throws ZigBeeException
  {
    final long timeout = 10000L;

    SysMessageCallback callback = new SysMessageCallback(message);
    // The monitor is held over the send so a fast response cannot be lost before the wait begins.
    synchronized (callback) {
      try {
        sendMessage(message, callback, timeout);
      } catch (IOException ioe) {
        throw new ZigBeeException(-3,
            "Error when sending SYS message: " + message);
      }
      return (TIMessage) callback.waitForResponse(timeout);
    }
  }
}
