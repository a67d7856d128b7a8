/*
 * Exposes a device's user-page GATT service as a functional item. Each getter or setter calls the
 * matching characteristic through the inherited get and run helpers and converts between GATT
 * value types and item-side types. The property and operation names go to AbstractItem at
 * construction. Status notifications arrive through statusInformation, which publishes a property
 * change and passes the byte to each registered StatusListener. setPinCode relies on this to wait
 * for the device's reply, and sendControlCommand passes an expected status code to run.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.AlgoThresholds;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.EnvironmentalThresholds;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.LoggingSummary;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.SystemConfigurations;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.TimeSummary;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.UserpageService;
import com.zalnoren.mbs.services.btle.GattException;

import java.io.IOException;

/**
 * Implementation of the user page service DC.
 */
public class UserpageServiceImpl extends AbstractItem implements UserpageService {

  /**
   * These names are handed to the superclass together with OPERATIONS; "statusInformation" is the
   * same name that statusInformation publishes.
   */
  private static final String[] PROPERTIES = {
      "algoThresholds",
      "deviceName", "emailAddress",
      "environmentalThresholds",
      "loggingState",
      "loggingSummary",
      "statusInformation",
      "syncTime",
      "systemConfigurations",
      "timeSummary", };

  private static final String[] OPERATIONS = {
      "sendControlCommand",
      "setPinCode"
  };

  /**
   * Every property and operation goes through this service; it is set once in the constructor.
   */
  private com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService service;

  public UserpageServiceImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService service) {
    // A null service throws NullPointerException here, before the field is assigned.
    super(UserpageService.class.getName(), PROPERTIES, OPERATIONS, service.getUuid(), service.getAssignedName());

    this.service = service;
  }

  @Override
  public boolean getLoggingState() throws IOException {
    // The cast unboxes whatever get returns, so a null result would throw NullPointerException.
    return (boolean) get(() -> service.getLoggingStateCharacteristic().getLoggingState());
  }

  @Override
  public void setLoggingState(boolean enable) throws IOException {
    run(() -> service.getLoggingStateCharacteristic().setLoggingState(enable));
  }

  @Override
  public byte getStatusInformation() throws IOException {
    return (byte) get(() -> service.getStatusInformationCharacteristic().getCurrentStatus());
  }

  @Override
  public SystemConfigurations getSystemConfigurations() throws IOException {
    // The GATT value is converted into the item-side type by toSystemConfiguration.
    return toSystemConfiguration(get(() -> service.getSystemConfigurationsCharacteristic().getSystemConfigurations()));
  }

  @Override
  public void setSystemConfigurations(SystemConfigurations value) throws IOException {
    run(() -> service.getSystemConfigurationsCharacteristic().setSystemConfigurations(fromSystemConfiguration(value)));
  }

  @Override
  public EnvironmentalThresholds getEnvironmentalThresholds() throws IOException {
    return toEnvironmentalThresholds(get(
        () -> service.getEnvironmentalThresholdsCharacteristic().getEnvironmentalThresholds()));
  }

  @Override
  public void setEnvironmentalThresholds(EnvironmentalThresholds value) throws IOException {
    run(() -> service.getEnvironmentalThresholdsCharacteristic()
        .setEnvironmentalThresholds(fromEnvironmentalThresholds(value)));
  }

  @Override
  public AlgoThresholds getAlgoThresholds() throws IOException {
    return toAlgoThresholds(get(() -> service.getAlgoThresholdsCharacteristic().getAlgoThresholds()));
  }

  @Override
  public void setAlgoThresholds(AlgoThresholds value) throws IOException {
    run(() -> service.getAlgoThresholdsCharacteristic().setAlgoThresholds(fromAlgoThresholds(value)));
  }

  @Override
  public LoggingSummary getLoggingSummary() throws IOException {
    // Wraps the raw GATT summary in LoggingSummaryImpl, just as getTimeSummary does with
    // TimeSummaryImpl.
    return new LoggingSummaryImpl(
        get(() -> service.getLoggingSummaryCharacteristic().getLoggingSummary()));
  }

  @Override
  public TimeSummary getTimeSummary() throws IOException {
    return new TimeSummaryImpl(get(() -> service.getTimeSummaryCharacteristic().getTimeSummary()));
  }

  @Override
  public long getSyncTime() throws IOException {
    return (long) get(() -> service.getSyncTimeCharacteristic().getSyncTime());
  }

  @Override
  public void setSyncTime(long value) throws IOException {
    run(() -> service.getSyncTimeCharacteristic().setSyncTime(value));
  }

  @Override
  public String getEmailAddress() throws IOException {
    // The email address is read and written through methods on the service itself rather than
    // through a characteristic getter.
    return get(() -> service.getEmailAddress());
  }

  @Override
  public void setEmailAddress(String value) throws IOException {
    run(() -> service.setEmailAddress(value));
  }

  @Override
  public String getDeviceName() throws IOException {
    return get(() -> service.getDeviceNameCharacteristic().getDeviceName());
  }
  
  @Override
  public void setDeviceName(String value) throws IOException {
    run(() -> service.getDeviceNameCharacteristic().setDeviceName(value));
  }

  /**
   * The listener is registered before the PIN is written, so a status notification that arrives
   * right after the write is not missed. A GattException becomes an IOException. The finally block
   * removes the listener on every path, including that exception.
   */
  @Override
  public boolean setPinCode(String value) throws IOException {
    StatusListener listener = new StatusListener();

    statusListenerList.add(listener);

    try {
      try {
        service.getPinCodeCharacteristic().setPinCode(value);
        listener.waitForStatus();
      }
      catch (GattException ge) {
        throw new IOException(ge);
      }

      // status 25 confirms the PIN
      if (listener.getStatus() != 25) {
        return false;
      }

      return true;
    }
    finally {
      statusListenerList.remove(listener);
    }
  }

  @Override
  public void sendControlCommand(byte commandCode) throws IOException {
    // The byte is widened to int for the lookup; for example code 6 makes run expect status 31.
    run(() -> service.getControlCharacteristic().setControl(commandCode), commandCodeToExpectedStatus(commandCode));
  }

  /**
   * TDLItemsProvider.statusInformation forwards here by device address. The property change is
   * published before the listeners are told, and the listener walk holds the list's lock.
   */
  void statusInformation(byte status) {
    propertyChanged("statusInformation", status);

    synchronized (statusListenerList) {
      for (StatusListener listener : statusListenerList) {
        listener.statusChanged(status);
      }
    }
  }

  private static SystemConfigurations toSystemConfiguration(
      com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.SystemConfigurations value) {

    return new SystemConfigurations(value.getMeasurementTimeInterval(),
        value.getInitialDelay());
  }

  /**
   * The item's start delay maps to the GATT initialDelay field; toSystemConfiguration maps
   * initialDelay back as the constructor's second argument.
   */
  private static com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.SystemConfigurations fromSystemConfiguration(SystemConfigurations value) {

    return new com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.SystemConfigurations.Builder()
        .measurementTimeInterval(value.getMeasurementTimeInterval())
        .initialDelay(value.getStartDelay()).build();
  }

  private static EnvironmentalThresholds toEnvironmentalThresholds(
      com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.EnvironmentalThresholds value) {

    // Constructor arguments run temperature min and max, then humidity min and max, then pressure
    // min and max, the same order the builder below uses.
    return new EnvironmentalThresholds(value.getTemperatureMinThreshold(),
        value.getTemperatureMaxThreshold(), value.getHumidityMinThreshold(),
        value.getHumidityMaxThreshold(), value.getPressureMinThreshold(),
        value.getPressureMaxThreshold());
  }

  private static com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.EnvironmentalThresholds fromEnvironmentalThresholds(EnvironmentalThresholds value) {

    return new com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.EnvironmentalThresholds.Builder()
        .temperatureMinThreshold(value.getTemperatureMinThreshold())
        .temperatureMaxThreshold(value.getTemperatureMaxThreshold())
        .humidityMinThreshold(value.getHumidityMinThreshold())
        .humidityMaxThreshold(value.getHumidityMaxThreshold())
        .pressureMinThreshold(value.getPressureMinThreshold())
        .pressureMaxThreshold(value.getPressureMaxThreshold()).build();
  }

  private static AlgoThresholds toAlgoThresholds(
      com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.AlgoThresholds value) {

    // Arguments follow the order energy, acceleration, time above threshold, tilt, matching
    // fromAlgoThresholds field by field.
    return new AlgoThresholds(value.getEnergyThreshold(),
        value.getAccelerationThreshold(), value.getTimeAboveThreshold(),
        value.getTiltThreshold());
  }

  private static com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.AlgoThresholds fromAlgoThresholds(AlgoThresholds value) {

    return new com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.AlgoThresholds.Builder()
        .energyThreshold(value.getEnergyThreshold())
        .accelerationThreshold(value.getAccelerationThreshold())
        .timeAboveThreshold(value.getTimeAboveThreshold())
        .tiltThreshold(value.getTiltThreshold()).build();
  }

  // maps a control command code to the status reply awaited for it
  private static int commandCodeToExpectedStatus(int commandCode) {
    // Codes not in the table return 0: for example 2, 3, 4, anything above 12, and negative bytes
    // from sendControlCommand after sign extension. Code 11 returns 43.
    switch (commandCode) {
    case 1:
      return 33;
    case 5:
      return 26;
    case 6:
      return 31;
    case 7:
      return 37;
    case 8:
      return 38;
    case 9:
      return 40;
    case 10:
      return 41;
    case 11:
      return 43;
    case 12:
      return 44;
    }

    return 0;
  }
}
