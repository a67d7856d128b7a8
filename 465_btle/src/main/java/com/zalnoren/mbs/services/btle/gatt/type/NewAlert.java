package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.io.UnsupportedEncodingException;

/**
 * Class that represents the composite New Alert type. It contains the category id, number of
 * new alert, text string information of this type.
 */
public class NewAlert {

  private final AlertCategoryID category;
  private final short count;
  private String info;

  // byte array that initialize this NewAlert object
  private final byte[] data;

  /**
   * Constructor that creates <code>NewAlert</code> object. It parses the New Alert characteristic
   * value, reading the fields from the end of the byte array towards its start.
   * 
   * @param bytesData input New Alert data in byte array
   * @throws IllegalArgumentException if bytesData is null or insufficient
   */
  public NewAlert(byte[] bytesData) {
    if (bytesData == null) {
      throw new IllegalArgumentException("Insufficient data: null");
    }
    int length = bytesData.length;
    // The category is taken from the last byte and the count from the byte before it. Every byte
    // ahead of them is the text.
    int i = length - 1;
    if (i < 0) {
      throw new IllegalArgumentException("Insufficient data: " + length);
    }
    this.category = AlertCategoryID.getAlertCategoryID((short) BtUtils.characteristicGetIntValue(bytesData,
        17, i));

    // This needs at least two bytes, so a one-byte array is rejected here.
    --i; // count of new alert
    if (i < 0) {
      throw new IllegalArgumentException("Insufficient data: " + length);
    }
    this.count = (short) BtUtils.characteristicGetIntValue(bytesData, 17, i);

    // i equals length - 2, so the text covers bytes 0 through i - 1. A two-byte array gives an
    // empty string.
    byte[] infoData = new byte[i];
    System.arraycopy(bytesData, 0, infoData, 0, i);
    // If the charset is unavailable, the exception is swallowed and info stays null.
    try {
      this.info = new String(infoData, "UTF-8");
    } catch (UnsupportedEncodingException e) {

    }
    this.data = bytesData;
  }

  /**
   * Returns the category ID.
   * 
   * @return the category ID
   */
  public AlertCategoryID getCategoryID() {
    return this.category;
  }

  /**
   * Returns the count of new alert.
   * 
   * @return the count of new alert
   */
  public short getNumberOfNewAlert() {
    return this.count;
  }

  /**
   * Returns the string information about the new alert.
   * 
   * @return the string information
   */
  public String getInformation() {
    return this.info;
  }

  /**
   * Returns the byte array that this NewAlert object is initialized with.
   * 
   * @return the byte array
   */
  public byte[] getBytesData() {
    return this.data;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(50);
    sb.append("[NewAlert] ").append("category: ").append(this.category).append(", count: ").append(
        this.count).append(", info: ").append(this.info);
    return sb.toString();
  }
}
