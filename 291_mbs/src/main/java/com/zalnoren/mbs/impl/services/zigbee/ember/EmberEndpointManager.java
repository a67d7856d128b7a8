package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.ember.EZSPMessage;
import com.zalnoren.mbs.services.zigbee.ember.EmberUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manager that controls the endpoints of the EM2xx like chips.
 *
 */
public class EmberEndpointManager implements EndpointManager, EndpointManager.EndpointListener {

  /**
   * The coordinator for which the endpoint manager is.
   */
  private final EmberCoordinatorConnection connection;
  
  /**
   * The ID of the disabled endpoint.
   */
  public static final byte EZSP_ENDPOINT_DISABLED = (byte) 0x00;

  /**
   * The ID of the enabled endpoint.
   */
  public static final byte EZSP_ENDPOINT_ENABLED = (byte) 0x01;

  /**
   * The allowed endpoints for the Ember protocol are from 10 to 25, so for this range will be
   * allocated only 16 bits.
   */
  private int mask;

  /**
   * List with all the listeners for changes in the state of the endpoints.
   */
  private final List listeners;

  /**
   * Flag that is used for keeping the status of this object - if it is valid to be used or not. The
   * default value is false, which means that this object is valid.
   */
  private volatile boolean isClosed;

  /**
   * Default constructor for this manager.
   * 
   * @param connection the coordinator connection for which the endpoint manager is for.
   */
  public EmberEndpointManager(final EmberCoordinatorConnection connection) {

    // The mask starts at 0, so all endpoints are seen as inactive until activate is called on this
    // instance; it is not read back from the chip.
    this.connection = connection;

    this.listeners = new ArrayList();
  }

  /**
   * Close the endpoint manager. Sets the flag {@link #isClosed} to true and also clears registered
   * endpoint listeners.
   */
  public void close() {

    // After close every method that calls check throws IllegalStateException; listeners are
    // dropped so none are notified later.
    this.isClosed = true;

    if (this.listeners != null) {

      this.listeners.clear();
    }
  }

  /**
   * Checks if the current endpoint manager is closed.
   * 
   * @return true if the endpoint manager is closed and false if not.
   */
  public boolean isClosed() {

    return this.isClosed;
  }

  /**
   * Get all the currently active endpoints on this coordinator.
   * 
   * @return the active endpoints from 10 to 25 as an array of numbers.
   */
  public int[] getActivedEndpoints() throws IllegalStateException {

    this.check();

    int count = 0;

    // At most 16 endpoints fit the mask, so the buffer has 16 slots and is trimmed to the real
    // count below.
    int[] buff = new int[16];

    for (int i = 0; i < 16; i++) {

      // bit i of the mask corresponds to endpoint i + 10
      if (((this.mask >> i) & 1) == 1) {

        buff[count++] = i + 10;

      }
    }

    int[] active = new int[count];

    System.arraycopy(buff, 0, active, 0, count);

    return active;
  }

  /**
   * Checks if the specified endpoint is active or inactive.
   * 
   * @param endpoint the id of the endpoint that will be checked.
   * 
   * @return <code>true</code> if the endpoint is active and false otherwise.

   * @throws IllegalArgumentException if the endpoint id is out of range [10, 25].
   */
  public boolean isActive(final int endpoint) throws IllegalStateException, IllegalArgumentException {

    this.check();

    // The range is checked first; for example endpoint 12 gives bit 1 << 2 = 4.
    int bit = 1 << this.getEndpointId(endpoint);

    return (this.mask & bit) == bit;
  }

  /**
   * Activates an IEEE 802.15.4/ZigBee endpoint on the local device; but only, if the endpoint is
   * currently not active on that device.
   * 
   * @param endpoint the endpoint that needs to be activated.
   * @throws IOException if the activation of the endpoint is impossible.
   * @throws IllegalArgumentException in case of endpoint is out of range [10, 25].
   * @throws IllegalStateException if the endpoint is already activated.
   */
  public void activate(final int endpoint) throws IllegalStateException, IllegalArgumentException, IOException {

    this.check();

    // setEndpointsMask returns false when the mask does not change, so activating an already
    // active endpoint throws here and sends nothing.
    if (!this.setEndpointsMask(this.mask | (1 << this.getEndpointId(endpoint)))) {

      throw new IllegalStateException("Endpoint " + endpoint + " is already activated!");

    }

    this.onEndpointChange(endpoint, true);
  }

  /**
   * Disactivates an active IEEE 802.15.4/ZigBee endpoint on the local device. Nothing happens if
   * the endpoint is not active.
   * 
   * @param endpoint the endpoint that needs to be deactivated.
   * @throws IOException if the deactivation of the endpoint is impossible.
   * @throws IllegalArgumentException in case of endpoint is out of range [10, 25].
   * @throws IllegalStateException if the manager is closed.
   */
  public void deactivate(final int endpoint) throws IllegalStateException, IllegalArgumentException, IOException {

    this.check();

    // Deactivating an inactive endpoint leaves the mask as it is, so nothing is sent and no
    // listener is notified.
    if (this.setEndpointsMask(this.mask & (~(1 << this.getEndpointId(endpoint))))) {
      
      this.onEndpointChange(endpoint, false);
    }
  }

  /**
   * Adds an <code>EndpointListener</code> that is notified when an active endpoint on the local node
   * changes its status.
   * 
   * @param listener the endpoint listener that needs to be added.
   * 
   * @see com.zalnoren.mbs.services.zigbee.EndpointManager#addEndpointListener(com.zalnoren.mbs.services.zigbee.EndpointManager.EndpointListener)
   */
  public synchronized void addEndpointListener(EndpointListener listener) {
    
    if (this.listeners != null && listener != null) {
      
      this.listeners.add(listener);
    }
  }

  /**
   * Removes an <code>EndpointListener</code> that is notified when an active endpoint on the local
   * node changes its status.
   * 
   * @param listener the endpoint listener that needs to be removed.
   * 
   * @see com.zalnoren.mbs.services.zigbee.EndpointManager#removeEndpointListener(com.zalnoren.mbs.services.zigbee.EndpointManager.EndpointListener)
   */
  public synchronized void removeEndpointListener(EndpointListener listener) {
    
    if (this.listeners != null && listener != null) {
      
      this.listeners.remove(listener);
    }

  }

  /**
   * Will be notified when an endpoint changes his state - activate or deactivate. Will notify only
   * the registered listeners from this object.
   *
   * @param endpoint the endpoint which state is changed.
   * @param active the new state of the endpoint.
   */
  @Override
  public synchronized void onEndpointChange(int endpoint, boolean active) {

    if (this.listeners != null) {

      // Listeners are called while this object's monitor is held; a copy is iterated, so a
      // listener that adds or removes listeners on this manager from the same thread is safe.
      for (Iterator i = new ArrayList(this.listeners).iterator(); i.hasNext();) {

        ((EndpointListener) i.next()).onEndpointChange(endpoint, active);
      }
    }
  }

  /**
   * Broadcasts a {@link ZigBeeMessage} with the device announce of the coordinator node.
   * 
   * @throws ZigBeeException in case of problems with the communication with coordinator device.
   */
  public void sendCoordinatorAnnounce() throws IllegalStateException, ZigBeeException {

    // the main service is needed everywhere, but it is possible endpoint management to be used
    // before
    // node discovery services
    NodeDiscoveryService nds = this.connection.getNodeDiscoveryService();

    // Both the discovery service and the coordinator device must be present, because the announce
    // is built from the coordinator's own addresses.
    if (nds == null) {

      throw new IllegalStateException("Node discovery service are not available at the moment!");
    }

    ZigBeeDevice device = nds.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);

    if (device == null) {

      throw new IllegalStateException("Coordinator device are not available at the moment!");
    }

    // The device announce is created with his address and short address, and also with the
    // capability bit information.
    byte[] payload = new byte[2 + 8 + 1];
    // Both addresses are written with their byte order reversed; the payload is 2 bytes of network
    // address, 8 bytes of IEEE address and 1 capability byte, 11 bytes in total.
    ByteUtils.invert(device.getNetworkAddress(), 0, payload, 0, 2);
    ByteUtils.invert(device.getIEEEAddress(), 0, payload, 2, 8);
    // The capability information.
    payload[10] = (byte) 0x8F;

    ZigBeeMessage request = new ZigBeeMessageImpl(device.getIEEEAddress(),
                                                  Constants._16_BIT_BROADCAST_ADDRESS,
                                                  0, 0,
                                                  19,
                                                  new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId()),
                                                  4);

    this.connection.getTransmitService().sendZigBeeMessage(request);
  }

  /**
   * Performs a few checks on the specified endpoint id and returns the corresponding index in the
   * endpoint mask - between 0 and 15.
   * 
   * @param endpoint the endpoint id that must be checked and transformed.
   *
   * @return the corresponding index for this endpoint in the endpoint mask ([10, 25] -> [0, 15]).
   *
   * @throws IllegalArgumentException if the endpoint id is not in the correct range.
   */
  private int getEndpointId(final int endpoint) throws IllegalArgumentException {

    // Only 16 endpoints, 10 to 25, fit the mask; for example endpoint 25 maps to index 15.
    if ((endpoint < 10) || (endpoint > 25)) {

      throw new IllegalArgumentException("Endpoint: " + endpoint + " is out of range [10, 25]");
    }

    return endpoint - 10;
  }

  /**
   * Performs enabling ( if the enable flag is set to <code>true</code> ) and disabling ( if the
   * enable flag is set ot <code>false</code> ) of an endpoint.
   *
   * @param endpoint the number of the endpoint that must be enabled.
   * @param enabled if we want to enable endpoint set this flag to true, and if we want to disable it
   *          - to false.
   *
   * @throws IOException in case of some problems with the communication with the coordinator.
   */
  public void setEndpointEnabled(int endpoint, boolean enabled) throws IOException {

    EZSPMessage request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
                                          170, new byte[] {
                                            15
                                          }, this.connection.getProtocolVersion());

    // The reply to this first request is overwritten below without being checked.
    EZSPMessage response = this.connection.generalCommandHandler.sendGeneralCommand(request,
                                     170, false);

    byte[] requestPayload = new byte[5];
    requestPayload[0] = 15;
    requestPayload[1] = 3;
    // The endpoint number is stored in one byte; values above 127 become negative but keep the
    // same bit pattern.
    requestPayload[2] = (byte) endpoint;

    if (enabled) {
      requestPayload[3] = EZSP_ENDPOINT_ENABLED;
      requestPayload[4] = 0;
    } else {
      requestPayload[3] = 0;
      requestPayload[4] = 0;
    }

    request = new EZSPMessage(EmberUtils.generateSeqNumber(), 0,
                              171, requestPayload,
                              this.connection.getProtocolVersion());

    response = this.connection.generalCommandHandler.sendGeneralCommand(request,
                                     171, false);

    if ((response != null) && (response.getPayload() != null) && (response.getPayload().length != 0)) {
      byte[] payload = response.getPayload();

      // A reply of any length other than one byte, or a non-zero status, is an error; an empty or
      // missing reply goes to the else branch.
      if ((payload.length != 1) || ((payload[0] & 0xff) != 0)) {

        throw new IOException("Error while " + (enabled ? "enabled" : "disable") + " endpoint "
            + endpoint + "! Status: " + (payload[0] & 0xff));
      }
    } else {

      throw new IOException("Error while " + (enabled ? "enabled" : "disable") + " endpoint "
          + endpoint + "! Response is null!");

    } 
  }

  /**
   * Sets the endpoint mask for a coordinator.
   *
   * @param value the new mask that must be set. If there is no difference between the old and the
   *          new mask then this method will return false.
   *
   * @return true if the mask is set successfully and false if not.
   *
   * @throws IOException in case of problems with the communication with the coordinator.
   */
  private boolean setEndpointsMask(final int value) throws IOException {

    // The cached mask is the reference: equal values send nothing and return false, which callers
    // take as no change.
    if (this.mask != value) {

      // Each endpoint whose bit changes is enabled or disabled on the chip; a failed request
      // throws IOException before the cache is updated, so the old mask stays in place and
      // callers can tell a communication error from an unchanged mask.
      int changed = this.mask ^ value;
      for (int i = 0; i < 16; i++) {

        if (((changed >> i) & 1) == 1) {

          this.setEndpointEnabled(i + 10, ((value >> i) & 1) == 1);
        }
      }

      this.mask = value;

      return true;

    } else {

      return false;

    }
  }

  /**
   * Performs testing on the current status of this manager. If the manager is closed then throw the
   * exception.
   * 
   * @throws IllegalStateException if the manager is closed.
   */
  private void check() throws IllegalStateException {

    if (this.isClosed) {

      throw new IllegalStateException("Endpoitn management are closed!");
    }
  }
}
