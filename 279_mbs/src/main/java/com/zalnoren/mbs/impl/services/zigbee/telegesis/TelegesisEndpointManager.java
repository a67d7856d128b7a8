/*
 * Keeps the active local endpoints (10 to 25) as a 16-bit mask, writes every change to the
 * coordinator's register 112 and tells registered listeners about it. activate and deactivate
 * first pass check, then turn the endpoint into a bit index with getEndpointId, push the new mask
 * through setEndpointsMask, and only after a real change call onEndpointChange. onEndpointChange
 * gives each listener a copy of the listener list to work from. close sets the mask to -1, which
 * makes the endpoint operations throw IllegalStateException. sendCoordinatorAnnounce is separate:
 * it looks up the coordinator through the connection's node discovery service and broadcasts a
 * device announce for it.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TelegesisEndpointManager implements EndpointManager, EndpointManager.EndpointListener {

  /**
   * Bit i set means endpoint i + 10 is active; -1 marks the manager as closed.
   */
  private int mask = -1;
  
  private final List listeners;

  private final TelegesisCoordinatorConnection connection;

  public TelegesisEndpointManager(int aMask, TelegesisCoordinatorConnection connection) {
    mask = aMask;
    this.connection = connection;
    listeners = new ArrayList();
  }

  protected void close() {
    mask = -1;
    if (listeners != null) {
      listeners.clear();
    }
  }

  public boolean isClosed() {
    return mask < 0;
  }

  public int[] getActivedEndpoints() throws IllegalStateException {
    check();
    int count = 0;
    // Sized for all sixteen possible endpoints; for example, mask 0b101 yields [10, 12].
    int[] buff = new int[16];
    for (int i = 0; i < 16; i++) {
      if ((mask >> i & 1) == 1) {
        buff[count++] = i + 10;
      }
    }
    int[] active = new int[count];
    System.arraycopy(buff, 0, active, 0, count);
    return active;
  }

  public boolean isActive(int endpoint) throws IllegalStateException, IllegalArgumentException {
    check();
    
    // For example, endpoint 12 gives index 2, so the bit tested is 0b100.
    int bit = 1 << getEndpointId(endpoint);
    return (mask & bit) == bit;
  }

  public void activate(int endpoint) throws IllegalStateException, IllegalArgumentException, IOException {
    check();

    // setEndpointsMask returns false when the OR leaves the mask unchanged, so activating an
    // endpoint that is already active throws instead of notifying again.
    if (!setEndpointsMask(mask | 1 << getEndpointId(endpoint))) {
      throw new IllegalStateException("Endpoint " + endpoint + " is already activated!");
    }
    
    onEndpointChange(endpoint, true);
  }

  public void deactivate(int endpoint) throws IllegalStateException, IllegalArgumentException, IOException {
    check();

    // Deactivating an endpoint that is already inactive leaves the mask unchanged, so nothing is
    // written and no listener is called.
    if (setEndpointsMask(mask & ~(1 << getEndpointId(endpoint)))) {
      onEndpointChange(endpoint, false);
    }
  }

  public synchronized void addEndpointListener(EndpointListener listener) {
    if (listeners != null && listener != null) {
      listeners.add(listener);
    }
  }

  public synchronized void removeEndpointListener(EndpointListener listener) {
    if (listeners != null && listener != null) {
      listeners.remove(listener);
    }
  }
  
  public synchronized void onEndpointChange(int endpoint, boolean active) {
    if (listeners != null) {
      // Iterating over a copy lets a listener add or remove listeners during the callback without
      // breaking the iteration.
      Iterator i = new ArrayList(listeners).iterator();
      while (i.hasNext()) {
        ((EndpointListener) i.next()).onEndpointChange(endpoint, active);
      }
    }
  }

  public void sendCoordinatorAnnounce() throws IllegalStateException, ZigBeeException {
    NodeDiscoveryService nds = connection.getNodeDiscoveryService();
    if (nds == null) {
      throw new IllegalStateException("Node discovery service are not available at the moment!");
    }
    ZigBeeDevice device = nds.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
    if (device == null) {
      throw new IllegalStateException("Coordinator device are not available at the moment!");
    }
    // device announce payload: NWK address, IEEE address, capabilities
    byte[] payload = new byte[11];
    // The 2-byte network address fills bytes 0-1 and the 8-byte IEEE address fills bytes 2-9, each
    // passed through ByteUtils.invert.
    ByteUtils.invert(device.getNetworkAddress(), 0, payload, 0, 2);
    ByteUtils.invert(device.getIEEEAddress(), 0, payload, 2, 8);
    payload[10] = (byte) -113;
    // Sent from the coordinator's IEEE address to the broadcast address, carrying the payload in a
    // ZDO frame stamped with the next global frame id.
    ZigBeeMessage request = new ZigBeeMessageImpl(
        device.getIEEEAddress(), Constants._16_BIT_BROADCAST_ADDRESS,
        0, 0,
        0, 19, 
        new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId()), 4
    );
    connection.getTransmitService().sendZigBeeMessage(request);
  }

  // endpoints 10..25 map to bits 0..15 of the mask
  private int getEndpointId(int endpoint) throws IllegalArgumentException {
    if (endpoint >= 10 && endpoint <= 25) {
      return endpoint - 10;
    } else {
      throw new IllegalArgumentException("Endpoint: " + endpoint + " is out of range [10, 25]");
    }
  }

  private boolean setEndpointsMask(int value) throws IOException {
    // The field is updated only after setRegisterInt returns, so an IOException from the write
    // keeps the old mask.
    if (this.mask != value) {
      connection.setRegisterInt(112, new Integer(value), null);
      this.mask = value;
      return true;
    } else {
      return false;
    }
  }

  private void check() throws IllegalStateException {
    // Only the exact value -1 counts as closed here, while isClosed treats any negative mask as
    // closed.
    if (mask == -1) {
      throw new IllegalStateException("Endpoitn management are closed!");
    }
  }
}
