/*
 * Holds five integers identifying a product, from manufacturer through application sub-version, as
 * information item type 1, with value equality and hashing over all five.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public final class ProductId extends InformationType {
  private final int manufacturerID;
  private final int productType;
  /**
   * The equals method names its local productId1 so that it does not shadow this field.
   */
  private final int productId;
  private final int applicationVersion;
  private final int applicationSubVersion;

  @Constructor({"manufacturerID", "productType", "productId", "applicationVersion", "applicationSubVersion"})
  public ProductId(int manufacturerID, int productType, int productId, int applicationVersion, int applicationSubVersion) {
    super(PRODUCT_ID);
    this.manufacturerID = manufacturerID;
    this.productType = productType;
    this.productId = productId;
    this.applicationVersion = applicationVersion;
    this.applicationSubVersion = applicationSubVersion;
  }

  public int getManufacturerID() {
    return manufacturerID;
  }

  public int getProductType() {
    return productType;
  }

  public int getProductId() {
    return productId;
  }

  public int getApplicationVersion() {
    return applicationVersion;
  }

  public int getApplicationSubVersion() {
    return applicationSubVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProductId productId1 = (ProductId) o;
    // Fields are compared in declaration order and the first mismatch returns false.
    if (manufacturerID != productId1.manufacturerID) return false;
    if (productType != productId1.productType) return false;
    if (productId != productId1.productId) return false;
    if (applicationVersion != productId1.applicationVersion) return false;
    return applicationSubVersion == productId1.applicationSubVersion;
  }

  @Override
  public int hashCode() {
    // For (1, 2, 3, 4, 5) the hash runs 1, then 31 + 2 = 33, 1023 + 3 = 1026, 31806 + 4 = 31810
    // and 986110 + 5 = 986115; larger inputs wrap on int overflow.
    int result = manufacturerID;
    result = 31 * result + productType;
    result = 31 * result + productId;
    result = 31 * result + applicationVersion;
    result = 31 * result + applicationSubVersion;
    return result;
  }

  @Override
  public String toString() {
    // Prints every field in declaration order.
    return "ProductId{" +
           "manufacturerID=" + manufacturerID +
           ", productType=" + productType +
           ", productId=" + productId +
           ", applicationVersion=" + applicationVersion +
           ", applicationSubVersion=" + applicationSubVersion +
           '}';
  }
}
