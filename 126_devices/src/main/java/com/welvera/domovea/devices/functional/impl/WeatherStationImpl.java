/*
 * Exposes a weather station as a functional item: boolean readings such as rain or day come from
 * the boolean base class, and numeric readings live in a float map keyed by property name. Device
 * events either carry a prefixed raw float, mapped to a property by getIsOnProperty, or a sensor
 * Quantity whose DCO uid suffix and equipment type select the property. For Netatmo stations the
 * status is derived from the child devices at initialization, and a status change to ONLINE
 * rescans every child sensor to refill the map. Every read and write of the map is synchronized on
 * the instance.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.enums.TemperatureUnitEnum;
import com.welvera.domovea.devices.functional.WeatherStation;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.SI;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

public class WeatherStationImpl extends AbstractBooleanDevice implements WeatherStation {

  static final String PREFIX_DAYNIGHT = "daynight";

  static final String PREFIX_RAIN = "rain";

  static final String PREFIX_TEMPERATURE_ALARM = "temperatureAlarm";

  static final String PREFIX_WIND_SPEED_ALARM = "windSpeedAlarm";


  static final String PREFIX_INSIDE_HUMIDITY = "insideHumidity";

  static final String PREFIX_OUTSIDE_HUMIDITY = "outsideHumidity";

  static final String PREFIX_LUMINOSITY = "luminosity";

  static final String PREFIX_INSIDE_TEMPERATURE = "insideTemperature";

  static final String PREFIX_OUTSIDE_TEMPERATURE = "outsideTemperature";

  static final String PREFIX_WIND_SPEED = "windSpeed";

  static final String PREFIX_ATMOSPHERIC_PRESSURE = "atmosphericPressure";

  static final String PREFIX_NOISE_LEVEL = "noiseLevel";

  static final String PREFIX_CO2_LEVEL = "co2Level";

  /**
   * Latest value per property name, stored in Celsius for temperatures; a null entry means the
   * last update carried no value, and the map itself stays null until initFloatMapIfNull runs.
   */
  @PropertyReset("#PropertyReset.MANY_PROPERTIES#")
  private Map<String, Float> floatMap;

  protected WeatherStationImpl(
      String baseUid,
      Map<String, ?> filterProperties,
      ExtendedFunctionalItemFactory<?> factory
  ) {
    super(baseUid, filterProperties, factory, null);
  }

  @Override
  protected void initializeDeviceFields() {
    super.initializeDeviceFields();
    // Creates the map before events arrive; getFloatState still tolerates a null map in case a
    // read comes first.
    initFloatMapIfNull();
    if (isNetatmoWeatherStation()) {
      // Starts OFFLINE and promotes to ONLINE if any child device is online.
      updateNetatmoDeviceStatusProperty();
    }
  }

  @Override
  protected String createDeviceEventFilterString() {
    // Netatmo stations subscribe to three filters joined by OR: the station's own DCOs, DCOs
    // matching the device uid followed by [MODULE] and a wildcard, and the station's device
    // status; other adapters keep the base filter.
    if (isNetatmoWeatherStation()) {
      final HashSet<String> filterEntries = new HashSet<String>();
      final String dcoLdapString = getDeviceDCOLdapFilter(getDeviceUid());
      filterEntries.add(dcoLdapString);
      final String dcoLdapFilterString = getDeviceDCOLdapFilter(getDeviceUid() + "[MODULE]*");
      filterEntries.add(dcoLdapFilterString);
      final String deviceStatusLdapString = getDAStatusLdapFilter(getDeviceUid());
      filterEntries.add(deviceStatusLdapString);
      return LdapFilterUtils.stringWithOperatorOr(filterEntries);
    }
    return super.createDeviceEventFilterString();
  }

  private synchronized void initFloatMapIfNull() {
    if (floatMap == null) {
      floatMap = new HashMap<>();
    }
  }

  @Override
  public Boolean getIsRaining() {
    // Same key that getIsOnProperty maps PREFIX_RAIN to; the other boolean getters follow the same
    // pattern with their own prefixes.
    final Boolean isRaining = getBooleanState("isRaining");
    logInfo("isRaining : {}", isRaining);
    return isRaining;
  }

  @Override
  public Boolean getIsWindSpeedAlarmRaised() {
    final Boolean isWindSpeedAlarmRaised = getBooleanState("isWindSpeedAlarmRaised");
    logInfo("isWindSpeedAlarmRaised : {}", isWindSpeedAlarmRaised);
    return isWindSpeedAlarmRaised;
  }

  @Override
  public Boolean getIsTemperatureAlarmRaised() {
    final Boolean isTemperatureAlarmRaised = getBooleanState("isTemperatureAlarmRaised");
    logInfo("isTemperatureAlarmRaised : {}", isTemperatureAlarmRaised);
    return isTemperatureAlarmRaised;
  }

  @Override
  public Boolean getIsDay() {
    final Boolean isDay = getBooleanState("isDay");
    logInfo("isDay : {}", isDay);
    return isDay;
  }

  @Override
  public Float getLuminosity() {
    // Float getters read from floatMap and return null when the property was never reported, was
    // reported as null, or the map does not exist yet.
    final Float luminosity = getFloatState("luminosity");
    return luminosity;
  }

  @Override
  public Float getInsideTemperature() {
    final Float temperature = getFloatState("insideTemperature");
    return temperature;
  }

  @Override
  public Float getOutsideTemperature() {
    final Float temperature = getFloatState("outsideTemperature");
    return temperature;
  }

  @Override
  public Float getOutsideHumidity() {
    final Float humidity = getFloatState("outsideHumidity");
    return humidity;
  }

  @Override
  public Float getInsideHumidity() {
    final Float humidity = getFloatState("insideHumidity");
    return humidity;
  }

  @Override
  public Float getWindSpeed() {
    final Float windSpeed = getFloatState("windSpeed");
    return windSpeed;
  }

  @Override
  public Float getAtmosphericPressure() {
    final Float atmosphericPressure = getFloatState("atmosphericPressure");
    return atmosphericPressure;
  }

  @Override
  public Float getNoiseLevel() {
    final Float noiseLevel = getFloatState("noiseLevel");
    return noiseLevel;
  }

  @Override
  public Float getCo2Level() {
    final Float co2Level = getFloatState("co2Level");
    return co2Level;
  }

  private synchronized Float getFloatState(String property) {
    // A null map and a missing key both give null, so callers cannot tell "never reported" from
    // "reported as null".
    final Float propertyValue = floatMap == null ? null : floatMap.get(property);
    logDebug("{} : {}", property, propertyValue);
    return propertyValue;
  }

  @Override
  public void handleDeviceEvent(
      String property,
      String dcoUid,
      String deviceUid,
      String prefix,
      Object newValue,
      Object oldValue
  ) {
    // "sensorFloatValue" events carry a raw Float whose property comes from the event prefix, and
    // a null or unknown prefix makes getIsOnProperty throw out of this method. "value" events
    // carry a Quantity routed by DCO uid instead; every other property goes to the base class.
    switch (property) {
      case "sensorFloatValue":
        final String eventProperty = getIsOnProperty(prefix);
        // newValue must be a Float or null here, unlike the Quantity expected by the "value"
        // branch.
        updateFloatValue((Float) newValue, eventProperty);
        break;
      case "value":
        updateSensorQuantity(dcoUid, newValue);
        break;
      default:
        super.handleDeviceEvent(property, dcoUid, deviceUid, prefix, newValue, oldValue);
        break;
    }
  }

  private boolean isNetatmoWeatherStation() {
    return "Netatmo".equals(getDeviceAdapter());
  }

  private void updateSensorQuantity(final String dcoUid, final Object newValue) {
    // The sensor type is the text after the last colon, e.g. "a:b:temperature" gives
    // "temperature"; without a colon lastIndexOf returns -1 and the whole uid is used.
    final String obixDaType = dcoUid.substring(dcoUid.lastIndexOf(':') + 1);

    // Resolves the owning device through the DCO's device.uid attribute, then that device's
    // da.equipment attribute, which decides both whether the data is accepted and the inside or
    // outside mapping.
    final String deviceUid = getDeviceUidValue(dcoUid);
    final String daEquipment = getDaEquipmentValue(deviceUid);

    if (isEquipmentStationOrNetatmoOrOutdoorModule(daEquipment)) {
      // A null value stays null all the way down, so the property is cleared rather than skipped.
      final Number quantityNumber = newValue == null ? null : ((Quantity) newValue).getValue();
      final Float fValue = quantityNumber == null ? null : quantityNumber.floatValue();
      updateSensorQuantityBasedOnSuffix(dcoUid, newValue, fValue, obixDaType, daEquipment);
    } else {
      logDebug(
          "Updated data coming from an unhandled source {} (da.equipment={})",
          dcoUid,
          daEquipment
      );
    }
  }

  private void updateSensorQuantityBasedOnSuffix(
      final String dcoUid,
      final Object newValue,
      final Float fValue,
      final String obixDaType,
      final String daEquipment
  ) {
    // Outdoor modules feed the outside temperature and humidity, while station or netatmo
    // equipment feeds the inside ones. CO2, pressure and noise are only accepted from station or
    // netatmo equipment, so an outdoor module reporting them is ignored.
    switch (obixDaType) {
      case "temperature":
        updateTemperature(
            fValue,
            (Quantity) newValue,
            isEquipmentOutdoorModule(daEquipment) ? "outsideTemperature" : "insideTemperature"
        );
        break;
      case "humidity":
        updateFloatValue(
            fValue,
            isEquipmentOutdoorModule(daEquipment) ? "outsideHumidity" : "insideHumidity"
        );
        break;
      case "carbon-dioxide":
        updateFloatValueIfIsNetatmoStation(fValue, "co2Level", daEquipment);
        break;
      case "pressure":
        updateFloatValueIfIsNetatmoStation(fValue, "atmosphericPressure", daEquipment);
        break;
      case "noise":
        updateFloatValueIfIsNetatmoStation(fValue, "noiseLevel", daEquipment);
        break;
      default:
        logDebug("updateSensorQuantityBasedOnSuffix did not match any known sensor type : {} [{} = {}]", dcoUid, obixDaType, newValue);
        break;
    }
  }

  /**
   * Stores temperatures in Celsius: Kelvin and Fahrenheit are converted through
   * TemperatureUnitEnum, and any other unit, or a missing unit with a non-null value, is logged
   * and not stored, leaving the previous value in place.
   */
  private void updateTemperature(final Float value, final Quantity<?> quantity, final String property) {
    final Unit<?> unit = quantity == null ? null : quantity.getUnit();
    // The null check comes first so a null reading clears the property even when the quantity or
    // its unit is missing.
    if (value == null || SI.DEGREE_CELSIUS.equals(unit)) {
      updateFloatValue(value, property);
    } else if (SI.KELVIN.equals(unit)) {
      final float convertedValue = TemperatureUnitEnum.KELVIN.toCelsius(value);
      updateFloatValue(convertedValue, property);
    } else if (Imperial.DEGREE_FAHRENHEIT.equals(unit)) {
      final float convertedValue = TemperatureUnitEnum.FAHRENHEIT.toCelsius(value);
      updateFloatValue(convertedValue, property);
    } else {
      logError("Impossible to determine which unit is used in temperature value : {}, unit : {}", value, unit);
    }
  }

  private boolean isEquipmentStationOrNetatmoOrOutdoorModule(final String daEquipment) {
    return isEquipmentStationOrNetatmo(daEquipment) || isEquipmentOutdoorModule(daEquipment);
  }

  private boolean isEquipmentOutdoorModule(final String daEquipment) {
    return "outdoor".equals(daEquipment);
  }

  private boolean isEquipmentStationOrNetatmo(final String daEquipment) {
    return "station".equals(daEquipment) || "netatmo".equals(daEquipment);
  }

  /**
   * Reads the attribute through FIUtils with this bundle's context and casts the result to String.
   */
  private String getDeviceUidValue(final String uid) {
    return (String) FIUtils.getAttribute(uid, "device.uid", getBundleContext());
  }

  private String getDaEquipmentValue(final String uid) {
    return (String) FIUtils.getAttribute(uid, "da.equipment", getBundleContext());
  }

  /**
   * Maps an event prefix to the property name used both for boolean states and as the floatMap
   * key.
   */
  @Override
  protected String getIsOnProperty(String prefix) {
    // Checked before the switch because switching on a null String would throw
    // NullPointerException instead of this message.
    if (prefix == null) {
      throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
    }

    String property;
    switch (prefix) {
      case PREFIX_DAYNIGHT:
        property = "isDay";
        break;
      case PREFIX_RAIN:
        property = "isRaining";
        break;
      case PREFIX_TEMPERATURE_ALARM:
        property = "isTemperatureAlarmRaised";
        break;
      case PREFIX_WIND_SPEED_ALARM:
        property = "isWindSpeedAlarmRaised";
        break;
      case PREFIX_LUMINOSITY:
        property = "luminosity";
        break;
      case PREFIX_OUTSIDE_TEMPERATURE:
        property = "outsideTemperature";
        break;
      case PREFIX_WIND_SPEED:
        property = "windSpeed";
        break;
      case PREFIX_OUTSIDE_HUMIDITY:
        property = "outsideHumidity";
        break;
      case PREFIX_INSIDE_HUMIDITY:
        property = "insideHumidity";
        break;
      case PREFIX_INSIDE_TEMPERATURE:
        property = "insideTemperature";
        break;
      case PREFIX_ATMOSPHERIC_PRESSURE:
        property = "atmosphericPressure";
        break;
      case PREFIX_NOISE_LEVEL:
        property = "noiseLevel";
        break;
      case PREFIX_CO2_LEVEL:
        property = "co2Level";
        break;
      default:
        throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
    }

    return property;
  }

  private void updateFloatValueIfIsNetatmoStation(final Float newValue, final String property, final String daEquipment) {
    if (isEquipmentStationOrNetatmo(daEquipment)) {
      updateFloatValue(newValue, property);
    }
  }

  /**
   * Reads the old value before writing so the update event carries both. An event is fired even
   * when the value did not change, and fireUpdatedValue runs while this instance's monitor is
   * held.
   */
  private synchronized void updateFloatValue(final Float newValue, final String property) {
    logInfo("updateFloatValue : {}", newValue);
    final Float oldValue = getFloatState(property);
    initFloatMapIfNull();
    floatMap.put(property, newValue);
    fireUpdatedValue(property, newValue, oldValue);
  }

  private void updateNetatmoDeviceStatusProperty() {
    // Reset first so a station whose devices are all offline, or which has none, ends up OFFLINE.
    setDeviceStatus(DeviceStatusEnum.OFFLINE);
    try {
      // The station is online as soon as one of its devices reports online
      FIUtils.forEachServiceByFilter("(uid=" + getDeviceUid() + "*)", Device.class, getBundleContext(), (service) -> {
        // Once ONLINE is set, later devices cannot change it; the trailing wildcard in the uid
        // filter matches the station itself as well as its modules.
        if (!DeviceStatusEnum.ONLINE.equals(getDeviceStatus()) && DeviceStatus.ONLINE.equals(service.getStatus())) {
          setDeviceStatus(DeviceStatusEnum.ONLINE);
        }
      });
    } catch (InvalidSyntaxException e) {
      logError("Impossible to read initial statuses for Netatmo WEATHER_STATION", e);
    }
  }

  private void searchForSensorsAndUpdateProperties() {
    try {
      // Visits every device whose uid starts with the station uid and pulls current values from
      // each of its sensors, filling floatMap without waiting for change events.
      FIUtils.forEachServiceByFilter("(uid=" + getDeviceUid() + "*)", Device.class, getBundleContext(), (device) -> {
        updatePropertiesFromNetatmoDevice(device);
      });
    } catch (InvalidSyntaxException e) {
      logError("Impossible to read initial statuses for Netatmo WEATHER_STATION", e);
    }
  }

  @Override
  protected void afterDeviceStatusUpdate(final DeviceStatusEnum oldValue, final DeviceStatusEnum newValue) {
    // Other adapters, and status changes to anything but ONLINE, trigger no rescan.
    if (isNetatmoWeatherStation() && DeviceStatusEnum.ONLINE.equals(newValue)) {
      searchForSensorsAndUpdateProperties();
    }
  }

  private void updatePropertiesFromNetatmoDevice(final Device device) {
    try {
      // Sensors are selected by their device.uid attribute equalling this device's UID.
      FIUtils.forEachServiceByFilter("(device.uid=" + device.getUID() + ")", Sensor.class, getBundleContext(), (sensor) -> {
        updateSensorQuantityBasedOnSensor(sensor);
      });
    } catch (InvalidSyntaxException e) {
      logError("Impossible to read initial status for Netatmo WEATHER_STATION, in device [" + device.getUID() + "]", e);
    }
  }

  private void updateSensorQuantityBasedOnSensor(final Sensor<?> sensor) {
    try {
      // Goes through the same path as a live "value" event, so equipment and suffix filtering
      // apply. An IOException from one sensor is logged and the scan continues with the others.
      final Object newValue = sensor.getValue();
      updateSensorQuantity(sensor.getUID(), newValue);
    } catch (IOException e) {
      logError("Impossible to get value for sensor [" + sensor.getUID() + "]", e);
    }
  }

  @Override
  public void upgradeVersion(final int toVersion) throws UpgradeDowngradeException {
    // Version 1 only runs recalculateDptTypeInfoForIoT for Netatmo stations; any other target
    // version is delegated to the base class.
    switch (toVersion) {
      case 1:
        if ("Netatmo".equals(getDeviceAdapter())) {
          recalculateDptTypeInfoForIoT();
        }
        break;
      default:
        super.upgradeVersion(toVersion);
        break;
    }
  }

}
