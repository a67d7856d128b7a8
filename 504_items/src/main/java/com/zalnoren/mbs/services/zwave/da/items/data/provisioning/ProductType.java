/*
 * Holds the generic and specific device class and the installer icon type as information item type
 * 0; the three ints together decide equality and hash.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public final class ProductType extends InformationType {
  private final int genericDeviceClass;
  private final int specificDeviceClass;
  private final int installerIconType;

  @Constructor({"genericDeviceClass", "specificDeviceClass", "installerIconType"})
  public ProductType(int genericDeviceClass, int specificDeviceClass, int installerIconType) {
    // PRODUCT_TYPE is 0, so getType on any instance returns 0.
    super(PRODUCT_TYPE);
    this.genericDeviceClass = genericDeviceClass;
    this.specificDeviceClass = specificDeviceClass;
    this.installerIconType = installerIconType;
  }

  public int getGenericDeviceClass() {
    return genericDeviceClass;
  }

  public int getSpecificDeviceClass() {
    return specificDeviceClass;
  }

  public int getInstallerIconType() {
    return installerIconType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProductType that = (ProductType) o;
    // Fields are compared one at a time and the first difference returns false.
    if (genericDeviceClass != that.genericDeviceClass) return false;
    if (specificDeviceClass != that.specificDeviceClass) return false;
    return installerIconType == that.installerIconType;
  }

  @Override
  public int hashCode() {
    // For (1, 2, 3) the hash is 1, then 31 * 1 + 2 = 33, then 31 * 33 + 3 = 1026; field order
    // matters, so (3, 2, 1) gives 3, 95 and finally 2946.
    int result = genericDeviceClass;
    result = 31 * result + specificDeviceClass;
    result = 31 * result + installerIconType;
    return result;
  }

  @Override
  public String toString() {
    return "ProductType{" +
           "genericDeviceClass=" + genericDeviceClass +
           ", specificDeviceClass=" + specificDeviceClass +
           ", installerIconType=" + installerIconType +
           '}';
  }
}
