package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents the composite PnP ID type. It contains 4 fields values and their
 * corresponding int values of this type.
 */
public class PnPID {

  private static final short VALUE_VENDOR_SOURCE_BLUETOOTH = 1;
  public static final Source VENDOR_SOURCE_BLUETOOTH = new Source(VALUE_VENDOR_SOURCE_BLUETOOTH,
      "Bluetooth SIG assigned Company Identifier value from the Assigned Numbers document");

  private static final short VALUE_VENDOR_SOURCE_USB = 2;
  public static final Source VENDOR_SOURCE_USB = new Source(VALUE_VENDOR_SOURCE_USB,
      "USB Implementer's Forum assigned Vendor ID value");

  /**
   * Lookup table from source value to its shared instance. It is filled once in the static block
   * below.
   */
  private static final Map<Short, Source> INSTANCES = new HashMap<Short, Source>();
  static {
    INSTANCES.put(Short.valueOf(VALUE_VENDOR_SOURCE_BLUETOOTH), VENDOR_SOURCE_BLUETOOTH);
    INSTANCES.put(Short.valueOf(VALUE_VENDOR_SOURCE_USB), VENDOR_SOURCE_USB);
  }

  // PnP ID type fields

  private final Source vendorIDSource;
  private final int vendorID;
  private final int productID;
  private final int productVersion;

  // byte array that initialize this PnPID object
  private final byte[] data;

  /**
   * Constructor that creates <code>PnPID</code> object. It parses the PnP ID characteristic value.
   * 
   * @param bytesData input PnP ID data in byte array
   */
  public PnPID(byte[] bytesData) {
    // There is no null or length check. The source takes one byte at offset 0 and the three
    // two-byte fields follow it, requiring seven bytes.
    this.data = bytesData;
    // A source byte other than 1 or 2 leaves vendorIDSource null.
    this.vendorIDSource = getSource((short) BtUtils.characteristicGetIntValue(bytesData,
        17, 0));
    this.vendorID = BtUtils.characteristicGetIntValue(bytesData,
        18, 1);
    this.productID = BtUtils.characteristicGetIntValue(bytesData,
        18, 3);
    this.productVersion = BtUtils.characteristicGetIntValue(bytesData,
        18, 5);
  }

  /**
   * Static inner class that represents a PnP ID vendor ID source.
   */
  public static final class Source {
    private final short value;
    private final String info;

    Source(short value, String info) {
      this.value = value;
      this.info = info;
    }

    /**
     * Returns the value, as <code>short</code>, of this PnPID Source object.
     * 
     * @return the value of this PnP ID source type object
     */
    public short getValue() {
      return value;
    }

    /**
     * Returns the information about this PnPID Source object.
     * 
     * @return the information about this PnP ID source type object
     */
    public String getInformation() {
      return info;
    }
  }

  /**
   * Returns the corresponding <code>Source</code> object to <code>value</code>.
   * 
   * @param value the PnP ID Source value
   * @return the corresponding Source object to <code>value</code>
   */
  private static Source getSource(short value) {
    // Returns null when the value has no registered Source.
    return INSTANCES.get(Short.valueOf(value));
  }

  /**
   * Returns the VendorIDSource
   * 
   * @return the <code>Source</code> object
   */

  public Source getVendorIDSource() {
    return this.vendorIDSource;
  }

  /**
   * Returns the vendor ID as int value.
   * 
   * @return the vendor ID's int value
   */
  public int getVendorID() {
    return this.vendorID;
  }

  /**
   * Returns the product ID as int value.
   * 
   * @return the product ID's int value
   */
  public int getProductID() {
    return this.productID;
  }

  /**
   * Returns the product version as int value.
   * 
   * @return the product version's int value
   */
  public int getProductVersion() {
    return this.productVersion;
  }

  /**
   * Returns the byte array that this PnP ID object is initialized with.
   * 
   * 
   * @return the byte array
   */
  public byte[] getBytesData() {
    return this.data;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    // Reads vendorIDSource directly, so an unregistered source makes toString throw
    // NullPointerException.
    sb.append("[PnPID] ").append("vendorIDSource value: ").append(this.vendorIDSource.value)
        .append(" info: ").append(this.vendorIDSource.info).append(", vendorID: ").append(
            this.vendorID).append(", productID: ").append(this.productID).append(
            ", productVersion: ").append(this.productVersion);
    return sb.toString();
  }
}
