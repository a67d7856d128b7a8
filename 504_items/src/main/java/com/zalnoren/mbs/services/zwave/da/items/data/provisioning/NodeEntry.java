/*
 * Gathers everything known about one provisioned node: a DSK held as an int array, at most one
 * item per information type, and a set of extra QR-compatible items. The constructor sets every
 * field once and the getters hand them back with no checks, so any of them may be null. Equality,
 * hashing and toString cover every field, and the DSK is compared by content through Arrays rather
 * than by array identity.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;
import java.util.Set;

@Version("1.0.0")
public final class NodeEntry {
  /**
   * Stored and returned as the same reference, so a holder who writes into it changes this entry's
   * equality and hash.
   */
  private final int[] dsk;
  private final ProductType productType;
  private final ProductId productId;
  private final MaxInclusionRequestInterval maxInclusionRequestInterval;
  private final UUID16 uuid16;
  private final Name name;
  private final Location location;
  private final SmartStartInclusionSetting smartStartInclusionSetting;
  private final AdvancedJoining advancedJoining;
  private final BootstrappingMode bootstrappingMode;
  private final NetworkStatus networkStatus;
  /**
   * Compared with Set.equals, so element order does not matter but each element's own equality
   * does.
   */
  private final Set<QRCompatible> qrCompatibleInfos;

  /**
   * Lists the property names in the same order as the constructor parameters; keep the two in step
   * when adding or reordering a field.
   */
  @Constructor({"dsk", "productType", "productId", "maxInclusionRequestInterval", "uuid16",
                "name", "location", "smartStartInclusionSetting", "advancedJoining", "bootstrappingMode",
                "networkStatus", "qrCompatibleInfos"})
  public NodeEntry(int[] dsk, ProductType productType, ProductId productId,
                   MaxInclusionRequestInterval maxInclusionRequestInterval, UUID16 uuid16,
                   Name name, Location location,
                   SmartStartInclusionSetting smartStartInclusionSetting, AdvancedJoining advancedJoining,
                   BootstrappingMode bootstrappingMode, NetworkStatus networkStatus,
                   Set<QRCompatible> qrCompatibleInfos) {
    // No copies are made and every argument may be null.
    this.dsk = dsk;
    this.productType = productType;
    this.productId = productId;
    this.maxInclusionRequestInterval = maxInclusionRequestInterval;
    this.uuid16 = uuid16;
    this.name = name;
    this.location = location;
    this.smartStartInclusionSetting = smartStartInclusionSetting;
    this.advancedJoining = advancedJoining;
    this.bootstrappingMode = bootstrappingMode;
    this.networkStatus = networkStatus;
    this.qrCompatibleInfos = qrCompatibleInfos;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public int[] getDsk() {
    return dsk;
  }

  public ProductType getProductType() {
    return productType;
  }

  public ProductId getProductId() {
    return productId;
  }

  public MaxInclusionRequestInterval getMaxInclusionRequestInterval() {
    return maxInclusionRequestInterval;
  }

  public UUID16 getUuid16() {
    return uuid16;
  }

  public Name getName() {
    return name;
  }

  public Location getLocation() {
    return location;
  }

  public SmartStartInclusionSetting getSmartStartInclusionSetting() {
    return smartStartInclusionSetting;
  }

  public AdvancedJoining getAdvancedJoining() {
    return advancedJoining;
  }

  public BootstrappingMode getBootstrappingMode() {
    return bootstrappingMode;
  }

  public NetworkStatus getNetworkStatus() {
    return networkStatus;
  }

  /**
   * Returns the stored set itself, so callers that change it change this entry.
   */
  public Set<QRCompatible> getQrCompatibleInfos() {
    return qrCompatibleInfos;
  }

  @Override
  public String toString() {
    // Each nested item prints through its own toString and a null field prints as null; the DSK
    // prints its elements through Arrays.toString.
    return "NodeEntry{" +
           "dsk=" + Arrays.toString(dsk) +
           ", productType=" + productType +
           ", productId=" + productId +
           ", maxInclusionRequestInterval=" + maxInclusionRequestInterval +
           ", uuid16=" + uuid16 +
           ", name=" + name +
           ", location=" + location +
           ", smartStartInclusionSetting=" + smartStartInclusionSetting +
           ", advancedJoining=" + advancedJoining +
           ", bootstrappingMode=" + bootstrappingMode +
           ", networkStatus=" + networkStatus +
           ", qrCompatibleInfos=" + qrCompatibleInfos +
           '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NodeEntry nodeEntry = (NodeEntry) o;
    // Arrays.equals treats two null DSKs as equal and a null against a non-null array as unequal.
    if (!Arrays.equals(dsk, nodeEntry.dsk)) return false;
    // Each optional field follows one pattern: both null is a match, exactly one null is a
    // mismatch, otherwise the item's own equals decides.
    if (productType != null ? !productType.equals(nodeEntry.productType) : nodeEntry.productType != null)
      return false;
    if (productId != null ? !productId.equals(nodeEntry.productId) : nodeEntry.productId != null) return false;
    if (maxInclusionRequestInterval != null ? !maxInclusionRequestInterval.equals(nodeEntry.maxInclusionRequestInterval) : nodeEntry.maxInclusionRequestInterval != null)
      return false;
    if (uuid16 != null ? !uuid16.equals(nodeEntry.uuid16) : nodeEntry.uuid16 != null) return false;
    if (name != null ? !name.equals(nodeEntry.name) : nodeEntry.name != null) return false;
    if (location != null ? !location.equals(nodeEntry.location) : nodeEntry.location != null) return false;
    if (smartStartInclusionSetting != null ? !smartStartInclusionSetting.equals(nodeEntry.smartStartInclusionSetting) : nodeEntry.smartStartInclusionSetting != null)
      return false;
    if (advancedJoining != null ? !advancedJoining.equals(nodeEntry.advancedJoining) : nodeEntry.advancedJoining != null)
      return false;
    if (bootstrappingMode != null ? !bootstrappingMode.equals(nodeEntry.bootstrappingMode) : nodeEntry.bootstrappingMode != null)
      return false;
    if (networkStatus != null ? !networkStatus.equals(nodeEntry.networkStatus) : nodeEntry.networkStatus != null)
      return false;
    // Fields are checked in declaration order and the first difference stops the comparison.
    return qrCompatibleInfos != null ? qrCompatibleInfos.equals(nodeEntry.qrCompatibleInfos) : nodeEntry.qrCompatibleInfos == null;
  }

  @Override
  public int hashCode() {
    // Starts from the DSK content hash, then folds in each field in declaration order as 31 *
    // result plus the field hash, with null adding 0, so entries that are equal always hash alike.
    int result = Arrays.hashCode(dsk);
    result = 31 * result + (productType != null ? productType.hashCode() : 0);
    result = 31 * result + (productId != null ? productId.hashCode() : 0);
    result = 31 * result + (maxInclusionRequestInterval != null ? maxInclusionRequestInterval.hashCode() : 0);
    result = 31 * result + (uuid16 != null ? uuid16.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (smartStartInclusionSetting != null ? smartStartInclusionSetting.hashCode() : 0);
    result = 31 * result + (advancedJoining != null ? advancedJoining.hashCode() : 0);
    result = 31 * result + (bootstrappingMode != null ? bootstrappingMode.hashCode() : 0);
    result = 31 * result + (networkStatus != null ? networkStatus.hashCode() : 0);
    // With a null DSK, all items null and an empty set, every step yields 0, so the whole hash is
    // 0.
    result = 31 * result + (qrCompatibleInfos != null ? qrCompatibleInfos.hashCode() : 0);
    return result;
  }
}
