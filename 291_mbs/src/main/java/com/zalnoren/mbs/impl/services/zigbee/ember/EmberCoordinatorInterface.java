package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.AbstractCoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberConstants;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;

/**
 * Ember implementation of the coordinator interface; it sends EZSP frames through the connection's
 * general command handler and keeps the network update id needed for channel change requests.
 */
public class EmberCoordinatorInterface extends AbstractCoordinatorInterface {

  /**
   * The Ember coordinator connection for which this interface is provided.
   */
  private final EmberCoordinatorConnection cc;

  /**
   * The coordinator connection manager that is used for managing the different connections.
   */
  private final CoordinatorConnectionManager ccManager;

  /**
   * The manager that is used for keeping track of different types of Services, Listeners and so on.
   */
  private final BasicTracker basicTracker;

  /**
   * The network update id read from the coordinator, sent with the network update requests.
   */
  private byte nwkUpdateId;

  /**
   * Creates a new instance of this object, that provides coordinator interface for Ember protocol.
   * 
   * @param coordinatorConnection the Ember specific implementation of coordinator connection.
   * @param ccManager the coordinator connection manager that is used for managing the different
   *          connections.
   * @param basicTracker the manager that is used for keeping track of different types of Services,
   *          Listeners and so on.
   * @param log the log service that is used for logging.
   */
  public EmberCoordinatorInterface(final EmberCoordinatorConnection coordinatorConnection,
                                   final CoordinatorConnectionManager ccManager,
                                   final BasicTracker basicTracker, final Log log) {

    super(coordinatorConnection, log);

    this.cc = coordinatorConnection;
    this.ccManager = ccManager;
    this.basicTracker = basicTracker;
  }

  /**
   * Reads the network parameters of the coordinator and, if its channel mask differs from the
   * specified one, sends a network update request with the specified channel mask.
   * 
   * @param channelMask the channel mask that should be used.
   * @throws IOException if the network parameters could not be read from the coordinator.
   */
  void checkNetworkParameters(int channelMask) throws IOException {

    // Frame id 40 is used as the network parameters request; a reply is accepted only when it is
    // exactly 22 bytes and starts with status 0.
    EZSPMessage response = this.cc.generalCommandHandler.sendGeneralCommand(
                                                          new EZSPMessage(EmberUtils.generateSeqNumber(),
                                                                          0,
                                                                          40,
                                                                          null, this.cc.getProtocolVersion()),
                                                          40,
                                                          false);

    if ((response != null) && (response.getPayload() != null) && (response.getPayload().length == 22)
        && ((response.getPayload()[0] & 0xff) == 0)) {

      byte[] responsePayload = response.getPayload();

      // The byte just before the trailing 4-byte channel mask is the network update id; with 22
      // bytes that is index 17, and the mask occupies indices 18 to 21.
      nwkUpdateId = responsePayload[responsePayload.length - 1 - 4];
      int coordinatorChannelMask = EmberUtils.read32BitLittleEndian(responsePayload, responsePayload.length - 4);

      // The coordinator is only asked to change channels when the masks differ, so repeated calls
      // with the same mask send nothing.
      if (channelMask != coordinatorChannelMask ) {
        byte seqNumber = EmberUtils.generateSeqNumber();
        // Payload layout: sequence number, 4-byte little-endian channel mask, a duration byte of
        // 255, then the current update id unchanged, since this request does not switch channel.
        byte[] dataPayload = new byte[7];
        dataPayload[0] = seqNumber;
        ByteUtils._32BitsToLittleEndian(channelMask, dataPayload, 1);
        dataPayload[5] = (byte) 255;
        dataPayload[6] = nwkUpdateId;
        UnicastCommand request = new UnicastCommand(seqNumber,
                                                    (byte) 0,
                                                    (short) 0,
                                                    (byte) 0,
                                                    (byte) 0,
                                                    (short) 56,
                                                    (short) 0,
                                                    (short) 0,
                                                    new ZDOFrameImpl(dataPayload),
                                                    cc.getProtocolVersion());

        // A failed or missing answer to the update request is only logged; the method still
        // returns normally.
        response = this.cc.generalCommandHandler.sendGeneralCommand(request,
                             52,
                             false, 1000L);
        if ((response == null) || (response.getPayload() == null) || (response.getPayload().length != 1)
          || ((response.getPayload()[0] & 0xff) != 0)) {
          this.log.info("No response from sendUnicast(NetworkManagementServices.MGMT_NWK_UPDATE_REQ) while setChannelsMask!");
        }
      }

    } else {

      // A wrong length or a non-zero status on the parameters read is treated the same as no
      // answer.
      throw new IOException("Error while making getNetworkParameters command!");

    }
  }

  /**
   * Returns the currently used PAN channel of this coordinator.
   * 
   * @return the currently used PAN channel of this coordinator.
   * @throws IOException if there was a problem with the communication with the coordinator.
   */
  public int getCurrentChannel() throws IOException {

    try {

      EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
                                            40, null,
                                            this.cc.getProtocolVersion());

      EZSPMessage response = this.cc.generalCommandHandler.sendGeneralCommand(request,
                                       40, false);

      if ((response == null) || (response.getPayload() == null) || (response.getPayload().length == 0)) {

        throw new IOException("Error while making getNetworkParameters command! Response is null!");

      }

      byte[] payload = response.getPayload();

      if ((payload.length != 22) || ((payload[0] & 0xff) != 0)) {

        throw new IOException("Error while making getNetworkParameters command! Status: "
            + (payload[0] & 0xff));

      }

      // The update id is cached here as well, so a later sendSwitchChannel increments the value
      // the coordinator actually reported.
      this.nwkUpdateId = payload[payload.length - 1 - 4];

      // Byte 13 of the 22-byte reply holds the channel; it is widened from a signed byte.
      int currentChannel = payload[13];

      return currentChannel;

    } catch (Exception e) {

      // Every failure, including the IOExceptions thrown above, is logged and rethrown as a new
      // IOException carrying only the message, so the original cause is lost.
      this.log.error(e.getMessage(), e);

      throw new IOException(e.getMessage());
    }

  }

  public void switchChannel(final CoordinatorInterface.CoordinatorCallback callback) throws IOException {

    try {

      int bestChannel = this.findBestChannel();

      // -1 from the noise scan means no channel was found; the callback then gets failure code 2,
      // while any exception gives code 1.
      if (bestChannel != -1) {

        this.log.info("Try to switch to channel with less noise: " + bestChannel);

        super.switchChannelInternal(bestChannel, callback);

      } else if (callback != null) {

        callback.failure(2);

      }

    } catch (Exception e) {

      this.log.error("Failed to switch channel!", e);

      if (callback != null) {

        callback.failure(1);

      }
    }
  }

  /**
   * Start process for finding the channel with less noise on it.
   * 
   * @return the found channel with less noise on it.
   * 
   * @throws IOException if there was a problem with the underlying communication.
   */
  public int findBestChannel() throws IOException {

    Integer channelMaskInt = (Integer) this.cc.getConnectionProperties()
        .get("channelMask");

    if (channelMaskInt == null) {

      // The connection property, when present, overrides the default mask; it must be an Integer
      // or the cast fails.
      channelMaskInt = EmberConstants.DEFAULT_CHANNEL_MASK;

    }

    // The stored mask is shifted left by 11 bits, so its bit 0 maps to bit 11 of the 32-bit mask
    // passed to the noise scan.
    int channelMask = channelMaskInt.intValue() << 11;

    return this.cc.getChannelWithLeastBackgroundNoise(channelMask);
  }

  /**
   * Cleans the binding table for this ZigBee coordinator.
   */
  public void cleanBindingTable() throws IOException {

    EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
                                          42, null, this.cc.getProtocolVersion());

    EZSPMessage response = this.cc.generalCommandHandler.sendGeneralCommand(request,
                                     42, false);

    // The clear binding table reply must be exactly one status byte; any non-zero value, including
    // a negative signed byte, is reported as an error.
    if ((response == null) || (response.getPayload() == null) || (response.getPayload().length != 1)) {

      throw new IOException("Error while binding table of coordinator! Response is null!");

    }

    if (response.getPayload()[0] != 0) {

      throw new IOException(
                            "EZSP_FRAME_ID_CLEAR_BINDING_TABLE command returned status " + response.getPayload()[0]);

    }
  }

  protected void sendSwitchChannel(final int channel, final CoordinatorInterface.CoordinatorCallback callback)
                                                                               throws ZigBeeException,
                                                                                      IOException {
    // Each channel switch increments the update id before sending, so nodes can tell this request
    // from the previous one; the byte wraps from 127 to -128.
    nwkUpdateId++;
    byte seqNumber = EmberUtils.generateSeqNumber();
    byte[] dataPayload = new byte[7];
    dataPayload[0] = seqNumber;
    // The new channel is sent as a single-bit mask; for example channel 15 gives 0x00008000,
    // written little-endian as 00 80 00 00.
    ByteUtils._32BitsToLittleEndian(1 << channel, dataPayload, 1);
    // A duration byte of 254 here, instead of 255 as in checkNetworkParameters, asks for a channel
    // change rather than a mask update.
    dataPayload[5] = (byte) 254;
    dataPayload[6] = nwkUpdateId;
    BroadcastCommand request = new BroadcastCommand(seqNumber,
                                                    (short)0xFFFF,
                                                    (byte) 0,
                                                    (byte) 0,
                                                    (short) 56,
                                                    (short) 0,
                                                    (short) 0,
                                                    (byte) 0,
                                                    dataPayload,
                                                    cc.getProtocolVersion());
    // The broadcast is sent without waiting for a reply; success or failure is reported through
    // successSwitchChannel or failureSwitchChannel.
    this.cc.generalCommandHandler.sendMessage(request, null, 0L);
  }

  protected void successSwitchChannel(final int previousChannel, final int currentChannel) {

    // The stored property is updated so that later readers of the connection properties see the
    // new channel.
    this.ccManager.updateConnectionProperty(this.coordinatorConnection,
                                            "currentChannel",
                                            new Integer(currentChannel));
    this.log.info("Successfully switch ZigBee channel from " + previousChannel + " to " + currentChannel
                  + " of coordinator: \n"
                  + this.coordinatorConnection.getConnectionProperties()
                      .get("controller.id"));

  }

  protected void failureSwitchChannel(final int errorCode, final int previousChannel, final int currentChannel) {

    this.log.error("Error: " + errorCode + ". Failed to switch ZigBee channel from " + previousChannel
                   + " to " + currentChannel + " of coordinator: \n"
                   + this.coordinatorConnection.getConnectionProperties()
                       .get("controller.id"), null);

  }

  protected ThreadPoolManager getThreadPoolManager() {
    return this.basicTracker.getThreadPoolManager();
  }

  public void softReset() throws IOException {

    this.cc.softReset();

    // Holding the lock during the 3 second wait keeps other users of this lock out while the chip
    // restarts; an interrupt ends the wait early and is not passed on.
    synchronized (this.lock) {

      try {

        Thread.sleep(3000);

      } catch (InterruptedException e) {
        // ignored
      }
    }
  }

  public void hardReset(final boolean toStart) throws IOException {

    this.cc.hardReset();

    synchronized (this.lock) {

      try {

        Thread.sleep(3000);

      } catch (InterruptedException e) {
        // ignored
      }
    }

    // The factory reset in the manager runs only after the chip has had time to restart.
    this.ccManager.factoryReset(this.cc, toStart);
  }

  /**
   * Obtains the EUI64 address of the underlaying coordinator. <br>
   * This address is the real IEEE address of the Ember chip.
   *
   * @return the EUI64 address of the underlaying coordinator as byte array.
   * @throws IOException in case of problems with the underlaying communication.
   */
  public byte[] getIEEEAddress() throws IOException {

    // The address is read from the chip once and then cached; the first read resets the chip and
    // sets the protocol version before asking for the EUI64.
    if (this.ieeeAddress != null) {

      return this.ieeeAddress;
    }

    try {

      this.cc.reset();
      this.cc.setVersion();

      return (this.ieeeAddress = this.cc.getCoordinatorEUI64Address());

    } catch (Exception e) {

      this.log.error(e.getMessage(), e);

      throw new IOException(e.getMessage());
    }
  }

  /**
   * Sets the device specific link key for the device with the specified address.
   *
   * @param ieeeAddress the device address for which the key should be set.
   * @param dslk the key that will be set for the device with the specified EUI.
   *
   * @throws IOException if this operation is not successful.
   */
  public void setDeviceSpecificLinkKey(final byte[] ieeeAddress, final byte[] dslk) throws IOException {
  
    // The parameters are checked before any array copy, because the copies below assume 8 bytes of
    // address and 16 bytes of key.
    checkDeviceSpecificLinkKeyParams(ieeeAddress, dslk);
  
    // All the information for the key will be send as a whole payload:
    // 8 + 16 = 24 bytes : [EUI64][DSLK]
    byte[] payload = new byte[24];
  
    // The EUI64 should be first copied.
    // The two addresses have the bytes in reverse order.
    ByteUtils.invert(ieeeAddress, 0, payload, 0, 8);
  
    // Then the DSLK is copied.
    System.arraycopy(dslk, 0, payload, 8, 16);
  
    EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
                                          175, payload,
                                          this.cc.getProtocolVersion());
  
    EZSPMessage response = this.cc.generalCommandHandler.sendGeneralCommand(request,
                                                    175, false);
  
    if ((response == null) || (response.getPayload() == null) || (response.getPayload().length != 1)) {
  
      throw new IOException("Error while setting Device Specific Link Key! There is no response!");
  
    }
  
    // The status is compared as a signed byte, so any non-zero value is reported as a failure.
    if (response.getPayload()[0] != 0) {
  
      throw new IOException("Not successful status after setting Device Specific Link Key: "
                            + response.getPayload()[0]);
  
    }
  }
}
