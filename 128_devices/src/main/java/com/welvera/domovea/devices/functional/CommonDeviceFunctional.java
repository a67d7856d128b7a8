/*
 * Declares the contract shared by the device items in this package. It is a set of property-name
 * constants, each annotated with an access string and a description, plus accessor methods whose
 * @Getter or @Setter annotation points back at one of those constants, so a property name and its
 * method are linked through the constant. The device configuration can be read, replaced
 * wholesale, merged key by key, re-applied or cleared through annotated members. The internal
 * configuration setter and the lifecycle hooks (sync, pre-removal, value-change notification,
 * interval change) carry no annotation and are not tied to any property or operation.
 */
package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.enums.ReadIndicationStatusIntervalEnum;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.utils.services.FunctionalItemWithExternalId;
import com.welvera.domovea.utils.services.ItemPropertiesUpdater;
import com.hg.osgi.fwk.utils.swagger.SwaggerDescription;
import com.hg.osgi.fwk.utils.swagger.SwaggerTag;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;

@Item
@Name("Device")
@SwaggerTag("Device")
@SwaggerDescription("Common methods for all devices")
@Version("1.0.1")
@Description("Interface to manage a Device")
public interface CommonDeviceFunctional extends FunctionalItemWithExternalId, ItemPropertiesUpdater {

  /**
   * Bounds of the read-indication interval in milliseconds, kept as strings. They equal the
   * smallest ("0") and largest ("86400000", 24 × 3 600 000) values listed for
   * PROPERTY_READ_INDICATION_STATUS_INTERVAL.
   */
  public static final String MIN_READ_INDICATION_STATUS_INTERVAL = "0";
  public static final String MAX_READ_INDICATION_STATUS_INTERVAL = "86400000";

  @Property(access = "R")
  @Description("The family of the device.")
  public static final String PROPERTY_DEVICE_FAMILY = "deviceFamily";

  @Property(access = "RE")
  @Description("The type of the device.")
  public static final String PROPERTY_DEVICE_TYPE = "deviceType";

  @Property(access = "R")
  @Description("The adapter of the device.")
  public static final String PROPERTY_DEVICE_ADAPTER = "deviceAdapter";

  @Property(access = "RWE")
  @Description("The discovery state.")
  public static final String PROPERTY_DEVICE_DISCOVERY_STATE = "discoveryState";

  public static final String PROPERTY_DA_DEVICE_ID = "daDeviceUid";

  /**
   * Status codes 1 to 3 in this list correspond to the DeviceStatusEnum returned by
   * getDeviceStatus().
   */
  @Property(access = "RE")
  @com.zalnoren.mbs.services.fim.annotations.Enum({
    @EnumConst(name = "NOT CONFIGURED", value = "1"),
    @EnumConst(name = "ONLINE", value = "2"),
    @EnumConst(name = "OFFLINE", value = "3")})
  @Description("Device status. Either \"NOT CONFIGURED\", \"ONLINE\" or \"OFFLINE\".")
  public static final String PROPERTY_DEVICE_STATUS = "deviceStatus";

  /**
   * Values are milliseconds, as the labels show: "5 minutes" is 5 × 60 000 = 300000. The value 0
   * means no periodic read, only a read on KNX bus connection.
   */
  @Property(access = "RWE")
  @Attribute(name = "device-config", value = "true")
  @com.zalnoren.mbs.services.fim.annotations.Enum({
    @EnumConst(name = "Only on KNX bus connection", value = "0"),
    @EnumConst(name = "1 minute", value = "60000"),
    @EnumConst(name = "2 minutes", value = "120000"),
    @EnumConst(name = "3 minutes", value = "180000"),
    @EnumConst(name = "5 minutes", value = "300000"),
    @EnumConst(name = "10 minutes", value = "600000"),
    @EnumConst(name = "15 minutes", value = "900000"),
    @EnumConst(name = "30 minutes", value = "1800000"),
    @EnumConst(name = "45 minutes", value = "2700000"),
    @EnumConst(name = "1 hour", value = "3600000"),
    @EnumConst(name = "2 hours", value = "7200000"),
    @EnumConst(name = "3 hours", value = "10800000"),
    @EnumConst(name = "5 hours", value = "18000000"),
    @EnumConst(name = "12 hours", value = "43200000"),
    @EnumConst(name = "24 hours", value = "86400000")})
  @Description("Read Indication Status Interval")
  public static final String PROPERTY_READ_INDICATION_STATUS_INTERVAL = "readIndicationStatusInterval";

  /**
   * Also carries device-check-read-only, which is also on updateConfiguration(). Both write paths
   * into the configuration are marked, and both relate to getIsReadOnly().
   */
  @Property(access = "RWE")
  @Attributes(value = {
    @Attribute(name = "device-config", value = "true"),
    @Attribute(name = "device-check-read-only", value = "true")})
  @Description("The configuration of the device.")
  public static final String PROPERTY_CONFIGURATION = "configuration";


  @Property(access = "RE")
  @Description("The configuration version of the device. Increments each time device configuration is modified.")
  public static final String PROPERTY_CONFIGURATION_VERSION = "configurationVersion";


  @Property(access = "R")
  @Description("Are the device configuration properties read only?")
  public static final String PROPERTY_IS_READ_ONLY = "isReadOnly";

  @Getter(PROPERTY_DEVICE_TYPE)
  String getDeviceType();

  @Getter(PROPERTY_DEVICE_FAMILY)
  String getDeviceFamily();

  @Getter(PROPERTY_DEVICE_ADAPTER)
  String getDeviceAdapter();

  @Getter(PROPERTY_DEVICE_DISCOVERY_STATE)
  DeviceDiscoveryStatusEnum getDiscoveryState();

  @Setter(PROPERTY_DEVICE_DISCOVERY_STATE)
  void setDiscoveryState(DeviceDiscoveryStatusEnum discoveryState);

  String getDeviceUid();

  @Getter(PROPERTY_DEVICE_STATUS)
  DeviceStatusEnum getDeviceStatus();

  void setDeviceStatus(DeviceStatusEnum status);

  @Getter(PROPERTY_READ_INDICATION_STATUS_INTERVAL)
  ReadIndicationStatusIntervalEnum getReadIndicationStatusInterval();

  @Setter(PROPERTY_READ_INDICATION_STATUS_INTERVAL)
  void setReadIndicationStatusInterval(ReadIndicationStatusIntervalEnum interval);

  @Getter(PROPERTY_CONFIGURATION)
  @Description("Returns the current configuration for this device.")
  List<DeviceConfigurationBean> getConfiguration();

  /**
   * Annotated as the setter of PROPERTY_CONFIGURATION, so a property write goes here and replaces
   * the whole list. updateConfiguration() merges instead.
   */
  @Setter(PROPERTY_CONFIGURATION)
  @Description("Sets the configuration map, erasing and replacing the existing configuration.")
  public void setConfiguration(List<DeviceConfigurationBean> configuration);

  @Getter(PROPERTY_CONFIGURATION_VERSION)
  @Description("Returns the configuration version for this device.")
  int getConfigurationVersion();

  void setConfigurationInternal(List<DeviceConfigurationBean> configuration);

  @Getter(PROPERTY_IS_READ_ONLY)
  boolean getIsReadOnly();

  /**
   * Exposed as an operation rather than a property getter, so it has no property constant.
   */
  @Operation
  @Description("Returns all device class names used by this device")
  public Collection<String> getDeviceClassNames();

  /**
   * Merges by key into the existing configuration: keys not in the given list keep their values,
   * unlike setConfiguration().
   */
  @Operation
  @Attributes(value = {
    @Attribute(name = "device-config", value = "true"),
    @Attribute(name = "device-check-read-only", value = "true")})
  @Description("Updates the current configuration map with specified key/values, replacing old values with the ones provided.")
  public void updateConfiguration(@Description("Configuration to update.") List<DeviceConfigurationBean> configuration);

  /**
   * Takes no arguments; it rebuilds from the configuration the device already holds.
   */
  @Operation
  @Description("Re-applies configuration, the device will delete its underlying communication systems, and then recreate it")
  void reapplyConfiguration();

  @Operation
  @Description("Clears the current configuration, and resets it to its initial state")
  void clearConfiguration();

  /**
   * This and the following hooks have no annotations. They are called from code only, not exposed
   * as operations.
   */
  void syncDevice();

  void processBeforeRemove();

  <T> void fireUpdatedValue(String property, T oldValue, T newValue);

  /**
   * Has no parameter, so it acts on the interval already stored through
   * setReadIndicationStatusInterval().
   */
  void applyReadIndicationStatusIntervalChange();
}
