/*
 * Pairs an assigned node id with a network status code as information item type 55; both ints take
 * part in equality and hashing.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public final class NetworkStatus extends InformationType {
  public final static int NETWORK_STATUS_NOT_IN_NETWORK = 0;
  public final static int NETWORK_STATUS_INCLUDED = 1;
  public final static int NETWORK_STATUS_FAILED = 2;
  private final int assignedNodeId;
  /**
   * Not checked against the NETWORK_STATUS_ constants; any int is stored.
   */
  private final int networkStatus;

  @Constructor({"assignedNodeId", "networkStatus"})
  public NetworkStatus(int assignedNodeId, int networkStatus) {
    super(NETWORK_STATUS);
    this.assignedNodeId = assignedNodeId;
    this.networkStatus = networkStatus;
  }

  public int getAssignedNodeId() {
    return assignedNodeId;
  }

  public int getNetworkStatus() {
    return networkStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class is final and getClass is compared, so both sides always carry the same type code
    // and need no separate check of it.
    if (o == null || getClass() != o.getClass()) return false;
    NetworkStatus that = (NetworkStatus) o;
    if (assignedNodeId != that.assignedNodeId) return false;
    return networkStatus == that.networkStatus;
  }

  @Override
  public int hashCode() {
    // Node id 5 with NETWORK_STATUS_INCLUDED gives 5 * 31 + 1 = 156; larger values wrap on int
    // overflow.
    int result = assignedNodeId;
    result = 31 * result + networkStatus;
    return result;
  }

  @Override
  public String toString() {
    return "NetworkStatus{" +
           "assignedNodeId=" + assignedNodeId +
           ", networkStatus=" + networkStatus +
           '}';
  }
}
