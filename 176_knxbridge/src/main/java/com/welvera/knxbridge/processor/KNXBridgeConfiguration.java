/*
 * Validates and holds one bridge mapping: a KNX group address, a datapoint type, the functional
 * item UIDs, the item property to drive, and optional property arguments. The dictionary
 * constructor reads the five keys from ConfigProperty and hands them to the typed constructor.
 * That constructor's setters check each value in turn and throw a ConfigurationException naming
 * the first bad property. The group address is parsed once into an int and the datapoint type into
 * a KNXDatapoint, so processors reuse both. Equality and hashing cover all five settings.
 */
package com.welvera.knxbridge.processor;

import com.welvera.knxbridge.KNXBridgeConfigurationConstants;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;

public class KNXBridgeConfiguration {

  private int knxGroupAddress;

  private String knxGroupAddressString;

  private KNXDatapoint knxDatapoint;

  private Set<String> functionalItemUIDList;

  private String functionalItemProperty;

  private String[] functionalItemPropertyArg;

  /**
   * Values are cast directly: the address, type and property must be Strings, and the UID list and
   * arguments String arrays. The UID array is copied into a HashSet, which drops duplicates.
   */
  public KNXBridgeConfiguration(Dictionary<String, ?> props) throws ConfigurationException {
    this(
        (String) props
            .get(KNXBridgeConfigurationConstants.ConfigProperty.GROUP_ADDRESS.getName()),
        (String) props
            .get(KNXBridgeConfigurationConstants.ConfigProperty.DATAPOINT_TYPE.getName()),
        new HashSet<String>(Arrays.asList(
            (String[]) props
                .get(KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_UID_LIST
                    .getName()))),
        (String) props.get(
            KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY.getName()),
        (String[]) props.get(
            KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY_ARG.getName()));
  }

  public KNXBridgeConfiguration(String knxGroupAddress, String knxDatapointType,
      Set<String> functionalItemUIDList, String functionalItemProperty,
      String[] functionalItemPropertyArg) throws ConfigurationException {
    super();
    // The order decides which error is reported first: the address is checked before the datapoint
    // type, then the UIDs, then the property.
    setKnxGroupAddress(knxGroupAddress);
    setKnxDatapoint(knxDatapointType);
    setFunctionalItemUIDList(functionalItemUIDList);
    setFunctionalItemProperty(functionalItemProperty);
    setFunctionalItemPropertyArg(functionalItemPropertyArg);
  }

  private void setKnxGroupAddress(String knxGroupAddress) throws ConfigurationException {
    assertNotNullOrEmpty(KNXBridgeConfigurationConstants.ConfigProperty.GROUP_ADDRESS.getName(),
        knxGroupAddress);
    try {
      // The text form is kept for logs and toString; the parsed int is the address that write
      // frames are sent to.
      this.knxGroupAddressString = knxGroupAddress;
      // Parses slash-separated notation such as "1/2/3"; any IllegalArgumentException is rewrapped
      // with the property name and the original message.
      this.knxGroupAddress = KnxUtil.toAddress(knxGroupAddress, '/');
    } catch (IllegalArgumentException iae) {
      throw new ConfigurationException(
          KNXBridgeConfigurationConstants.ConfigProperty.GROUP_ADDRESS.getName(),
          iae.getClass().getSimpleName() + ":" + iae.getMessage(), iae);
    }
  }

  private void setKnxDatapoint(String knxDatapointType) throws ConfigurationException {
    assertNotNullOrEmpty(KNXBridgeConfigurationConstants.ConfigProperty.DATAPOINT_TYPE.getName(),
        knxDatapointType);
    try {
      // Any Throwable is caught because KNXDatapoint can fail in several ways. "5" has no dot, so
      // substring throws StringIndexOutOfBoundsException; "a.1" fails Integer.parseInt; and the
      // DPT factory may throw DPTException.
      this.knxDatapoint = new KNXDatapoint(knxDatapointType);
    } catch (Throwable cause) {
      throw new ConfigurationException(
          KNXBridgeConfigurationConstants.ConfigProperty.DATAPOINT_TYPE.getName(),
          "Could not create KNX KNXDatapoint Type. Unknown DatapointType or Format: Expected format '<major>.<minor>', Actual: "
              + knxDatapointType,
          cause);
    }
  }

  private void setFunctionalItemUIDList(Set<String> functionalItemUIDList)
      throws ConfigurationException {
    assertNotNullOrEmpty(
        KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_UID_LIST.getName(),
        functionalItemUIDList);
    // The set is stored without copying, so the caller's set and this configuration share it.
    this.functionalItemUIDList = functionalItemUIDList;
  }

  private void setFunctionalItemProperty(String functionalItemProperty)
      throws ConfigurationException {
    assertNotNullOrEmpty(
        KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY.getName(),
        functionalItemProperty);
    this.functionalItemProperty = functionalItemProperty;
  }

  private void setFunctionalItemPropertyArg(String[] functionalItemPropertyArg) {
    // Optional and not validated: null is accepted, and toString, equals and hashCode all handle
    // it.
    this.functionalItemPropertyArg = functionalItemPropertyArg;
  }

  public int getKnxGroupAddress() {
    return knxGroupAddress;
  }

  public String getKnxGroupAddressString() {
    return knxGroupAddressString;
  }

  public KNXDatapoint getKnxDatapoint() {
    return knxDatapoint;
  }

  public Set<String> getFunctionalItemUIDList() {
    return functionalItemUIDList;
  }

  public String getFunctionalItemProperty() {
    return functionalItemProperty;
  }

  public String[] getFunctionalItemPropertyArg() {
    return functionalItemPropertyArg;
  }

  @SuppressWarnings("unchecked")
  private void assertNotNullOrEmpty(String propertyName, Object propertyValue)
      throws ConfigurationException {
    boolean nullOrEmpty = false;

    if (propertyValue != null) {
      if (propertyValue instanceof String) {
        String valueString = (String) propertyValue;
        if (valueString.length() == 0) {
          nullOrEmpty = true;
        }
      } else if (propertyValue instanceof List) {
        List valueList = (List) propertyValue;
        if (valueList.isEmpty()) {
          nullOrEmpty = true;
        } else {
          Iterator iter = valueList.iterator();
          while (iter.hasNext()) {
            Object singleValue = iter.next();
            assertNotNullOrEmpty(propertyName, singleValue);
          }
        }
      }
    } else {
      nullOrEmpty = true;
    }

    if (nullOrEmpty) {
      throw new ConfigurationException(propertyName,
          "Required Configuration property is null or empty or List contains at least 1 empty entity.");
    }
  }

  public int hashCode() {
    // Seeded with 11 and folded with 17 over the same five fields that equals compares, which
    // keeps the two consistent.
    int result = 11;
    result = 17 * result + this.knxGroupAddress;
    result = 17 * result + this.knxDatapoint.hashCode();
    result = 17 * result + this.functionalItemUIDList.hashCode();
    result = 17 * result + this.functionalItemProperty.hashCode();
    // Arrays.hashCode returns 0 for a null array, so a missing argument list still hashes.
    result = 17 * result + Arrays.hashCode(functionalItemPropertyArg);
    return result;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KNXBridgeConfiguration)) {
      return false;
    }
    KNXBridgeConfiguration other = (KNXBridgeConfiguration) o;
    // The address is compared as the parsed int and the datapoint by its type string. So "1.001"
    // and "1.1" differ here, although parseInt reads both minors as 1.
    return this.knxGroupAddress == other.getKnxGroupAddress()
        && this.knxDatapoint.equals(other.getKnxDatapoint())
        && this.functionalItemUIDList.equals(other.getFunctionalItemUIDList())
        && this.functionalItemProperty.equals(other.getFunctionalItemProperty())
        && Arrays.equals(this.functionalItemPropertyArg, other.getFunctionalItemPropertyArg());
  }

  @Override
  public String toString() {
    StringBuilder strBuilder = new StringBuilder("[KNXBridgeConfiguration] ");
    strBuilder.append(KNXBridgeConfigurationConstants.ConfigProperty.GROUP_ADDRESS.getName())
        .append("= ").append(knxGroupAddressString);
    strBuilder.append(", ")
        .append(KNXBridgeConfigurationConstants.ConfigProperty.DATAPOINT_TYPE.getName())
        .append("= ").append(knxDatapoint);
    strBuilder.append(", ")
        .append(
            KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_UID_LIST.getName())
        .append("= ").append(functionalItemUIDList);
    strBuilder.append(", ")
        .append(KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY.getName())
        .append("= ").append(functionalItemProperty);
    strBuilder
        .append(", ").append(
            KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY_ARG.getName())
        .append("= ").append(
            functionalItemPropertyArg != null ? Arrays.asList(functionalItemPropertyArg) : "[]");

    return strBuilder.toString();
  }

}
