/*
 * Wraps a node entry with the security keys it requests and an integer version, for which
 * VERSION_S2_ONLY and VERSION_SMART_START are the defined codes. Equality and hashing are built
 * from the node entry and the requested keys; the version is read through its getter and takes no
 * part in either.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.SecurityClass;

import java.util.Set;

@Version("1.0.0")
public final class NodeEntryQR {
  public final static int VERSION_S2_ONLY = 0;
  public final static int VERSION_SMART_START = 1;

  private final NodeEntry nodeEntry;

  private final Set<SecurityClass> requestedKeys;

  /**
   * Stored as given; the constructor does not check it against the two VERSION_ constants.
   */
  private final int version;


  @Constructor({"nodeEntry", "requestedKeys", "version"})
  public NodeEntryQR(NodeEntry nodeEntry, Set<SecurityClass> requestedKeys, int version) {
    this.nodeEntry = nodeEntry;
    this.requestedKeys = requestedKeys;
    this.version = version;
  }

  public NodeEntry getNodeEntry() {
    return nodeEntry;
  }

  public Set<SecurityClass> getRequestedKeys() {
    return requestedKeys;
  }

  public int getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NodeEntryQR that = (NodeEntryQR) o;
    if (nodeEntry != null ? !nodeEntry.equals(that.nodeEntry) : that.nodeEntry != null) return false;
    return requestedKeys != null ? requestedKeys.equals(that.requestedKeys) : that.requestedKeys == null;
  }

  @Override
  public int hashCode() {
    // A null node entry contributes 0, then the key set is folded in as 31 * result plus its hash,
    // with null again giving 0.
    int result = nodeEntry != null ? nodeEntry.hashCode() : 0;
    result = 31 * result + (requestedKeys != null ? requestedKeys.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "NodeEntryQR{" +
           "nodeEntry=" + nodeEntry +
           ", requestedKeys=" + requestedKeys +
           '}';
  }
}
