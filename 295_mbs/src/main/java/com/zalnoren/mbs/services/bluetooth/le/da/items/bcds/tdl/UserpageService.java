/*
 * Declares the functional item for a device's userpage service. It offers typed getters and
 * setters for logging state, system configurations, thresholds, sync time, email address and
 * device name; read-only status information and summaries; and two operations, one for the PIN
 * code and one for raw command bytes. Setters take whole value objects, so to update one
 * threshold, read the current object, copy its other fields into a new one and write that back.
 * Every method declares IOException.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/** Configures the UserpageService GATT Service. */
@Item
@Name("UserpageService")
@Version("1.0.0")
@Description("Configures the UserpageService GATT Service.")
@ProviderType
public interface UserpageService extends FunctionalItem {

  /**
   * Each RW property below has a matching getter and setter, while the RE and R properties have
   * getters only.
   */
  @Property(access = "RW")
  @Description("The logging state.")
  String PROPERTY_LOGGING_STATE = "loggingState";

  /**
   * Status information comes back as a single raw byte, and this interface gives no meaning to its
   * bits.
   */
  @Property(access = "RE")
  @Description("The real-time status information.")
  String PROPERTY_STATUS_INFORMATION = "statusInformation";

  @Property(access = "RW")
  @Description("The device system configurations.")
  String PROPERTY_SYSTEM_CONFIGURATIONS = "systemConfigurations";

  @Property(access = "RW")
  @Description("The environmental thresholds.")
  String PROPERTY_ENVIRONMENTAL_THRESHOLDS = "environmentalThresholds";

  @Property(access = "RW")
  @Description("The algo thresholds.")
  String PROPERTY_ALGO_THRESHOLDS = "algoThresholds";

  @Property(access = "R")
  @Description("The logging summary.")
  String PROPERTY_LOGGING_SUMMARY = "loggingSummary";

  @Property(access = "R")
  @Description("The time summary.")
  String PROPERTY_TIME_SUMMARY = "timeSummary";

  /**
   * Sync time is a long read through getSyncTime and written through setSyncTime, and its unit is
   * not fixed here.
   */
  @Property(access = "RW")
  @Description("The device system time.")
  String PROPERTY_SYNC_TIME = "syncTime";

  @Property(access = "RW")
  @Description("The email address.")
  String PROPERTY_EMAIL_ADDRESS = "emailAddress";

  @Property(access = "RW")
  @Description("The device name.")
  String PROPERTY_DEVICE_NAME = "deviceName";

  /**
   * The operation constants equal the names of setPinCode and sendControlCommand, the two
   * Operation-annotated methods.
   */
  String OPERATION_SET_PIN_CODE = "setPinCode";

  String OPERATION_SEND_CONTROL_COMMAND = "sendControlCommand";

  public boolean getLoggingState() throws IOException;

  public void setLoggingState(boolean loggingState) throws IOException;

  public byte getStatusInformation() throws IOException;

  public SystemConfigurations getSystemConfigurations() throws IOException;

  public void setSystemConfigurations(SystemConfigurations systemConfigurations)
      throws IOException;

  public EnvironmentalThresholds getEnvironmentalThresholds() throws IOException;

  public void setEnvironmentalThresholds(EnvironmentalThresholds environmentalThresholds)
      throws IOException;

  public AlgoThresholds getAlgoThresholds() throws IOException;

  public void setAlgoThresholds(AlgoThresholds algoThresholds) throws IOException;

  public LoggingSummary getLoggingSummary() throws IOException;

  public TimeSummary getTimeSummary() throws IOException;

  public long getSyncTime() throws IOException;

  public void setSyncTime(long syncTime) throws IOException;

  public String getEmailAddress() throws IOException;

  public void setEmailAddress(String emailAddress) throws IOException;

  public String getDeviceName() throws IOException;

  public void setDeviceName(String deviceName) throws IOException;

  /**
   * Returns a boolean result, unlike the void setters, and the interface does not define what true
   * means.
   */
  @Operation
  @Description("Set PIN code.")
  public boolean setPinCode(String pinCode) throws IOException;

  /**
   * Sends one raw byte, and this interface defines no command values.
   */
  @Operation
  @Description("Sends a command code to the device.")
  public void sendControlCommand(byte command) throws IOException;
}
