package com.welvera.domovea.system.application.services;

import com.welvera.domovea.system.application.configurations.DeviceConfiguration;
import com.welvera.domovea.system.application.configurations.HomeItemConfiguration;
import com.welvera.domovea.system.application.configurations.HomeStatusConfiguration;
import com.welvera.domovea.system.application.configurations.MeasureConfiguration;
import com.welvera.domovea.system.application.configurations.NotificationConfiguration;
import com.welvera.domovea.system.application.configurations.SequenceConfiguration;
import com.welvera.domovea.system.application.configurations.TariffScheduledConfiguration;
import com.welvera.domovea.system.application.configurations.VariableConfiguration;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Exposes engine state and per category limits as read only functional item properties; the
 * version and Swagger prefix shape the published operation identifiers, so renaming them changes
 * the external interface.
 */
@Item
@Name("Domovea Service")
@Description("Service to obtain various information from the domovea application, such as configurations.")
@Version("1.0.3")
@SwaggerUID(value = DomoveaService.DOMOVEA_SERVICE_UID, prefixOperationId = "domoveaService")
public interface DomoveaService extends FunctionalItem {

  // * UID of the service. */
  String DOMOVEA_SERVICE_UID = "fim:system:DomoveaService";

  // * status property */
  @Property(access = "RE")
  @Description("Determines the status.")
  public static final String PROPERTY_STATUS = "status";

  // * isReady property */
  @Property(access = "RE")
  @Description("Determines if domovea is ready.")
  public static final String PROPERTY_IS_READY = "isReady";

  // * lastResetTimestamp property */
  @Property(access = "RE")
  @Description("Determines the last reset timestamp.")
  public static final String PROPERTY_LAST_RESET_TIMESTAMP = "lastResetTimestamp";

  // * installationType property */
  @Property(access = "RE")
  @Description("Determines the installation type.")
  public static final String PROPERTY_INSTALLATION_TYPE = "installationType";

  // * installationId property */
  @Property(access = "RE")
  @Description("The installation unique ID (in ETS case, it's the project GUID).")
  public static final String PROPERTY_INSTALLATION_ID = "installationId";

  // * importTimestamp property */
  @Property(access = "RE")
  @Description("Determines the import timestamp.")
  public static final String PROPERTY_IMPORT_TIMESTAMP = "importTimestamp";

  // * homeStatusConfiguration property */
  @Property(access = "RE")
  @Description("Determines the HomeStatus configuration.")
  public static final String PROPERTY_HOMESTATUS_CONFIGURATION = "homeStatusConfiguration";

  // * sequenceConfiguration property */
  @Property(access = "RE")
  @Description("Determines the Sequence configuration.")
  public static final String PROPERTY_SEQUENCE_CONFIGURATION = "sequenceConfiguration";

  // * tariffScheduledConfiguration property */
  @Property(access = "RE")
  @Description("Determines the TariffScheduled configuration.")
  public static final String PROPERTY_TARIFF_SCHEDULED_CONFIGURATION = "tariffScheduledConfiguration";

  // * variableConfiguration property */
  @Property(access = "RE")
  @Description("Determines the Variable configuration.")
  public static final String PROPERTY_VARIABLE_CONFIGURATION = "variableConfiguration";

  // * deviceConfiguration property */
  @Property(access = "RE")
  @Description("Determines the Device configuration.")
  public static final String PROPERTY_DEVICE_CONFIGURATION = "deviceConfiguration";

  // * homeItemConfiguration property */
  @Property(access = "RE")
  @Description("Determines the HomeItem configuration.")
  public static final String PROPERTY_HOME_ITEM_CONFIGURATION = "homeItemConfiguration";

  // * measureConfiguration property */
  @Property(access = "RE")
  @Description("Determines the Measure configuration.")
  public static final String PROPERTY_MEASURE_CONFIGURATION = "measureConfiguration";

  // * notificationConfiguration property */
  @Property(access = "RE")
  @Description("Determines the Notification configuration.")
  public static final String PROPERTY_NOTIFICATION_CONFIGURATION = "notificationConfiguration";

  /**
   * Set the status of the domovea engine.
   *
   * @param status The status.
   */
  void setStatus(final DomoveaStatus status);

  /**
   * Returns the status of the domovea engine.
   *
   * @return The status.
   */
  @Getter(PROPERTY_STATUS)
  DomoveaStatus getStatus();

  /**
   * Returns true if domovea is ready.
   *
   * @return isReady.
   */
  @Getter(PROPERTY_IS_READY)
  boolean getIsReady();

  /**
   * Sets if domovea is ready.
   *
   * @param isReady : if it's ready.
   */
  void setIsReady(final boolean isReady);

  /**
   * Returns the last reset execution timestamp.
   *
   * @return time.
   */
  @Getter(PROPERTY_LAST_RESET_TIMESTAMP)
  Long getLastResetTimestamp();

  /**
   * Returns the installation type.
   *
   * @return installationType.
   */
  @Getter(PROPERTY_INSTALLATION_TYPE)
  InstallationType getInstallationType();

  /**
   * Sets the installation type.
   *
   * @param installationType : normal, ETS etc...
   */
  void setInstallationType(InstallationType installationType);

  /**
   * Returns the installation unique ID.
   *
   * @return installationId.
   */
  @Getter(PROPERTY_INSTALLATION_ID)
  String getInstallationId();

  /**
   * Sets the installation unique ID.
   *
   * @param internaInstallationId unique ID.
   */
  void setInstallationId(final String internaInstallationId);

  /**
   * Returns the Timestamp of the last executed import.
   *
   * @return time.
   */
  @Getter(PROPERTY_IMPORT_TIMESTAMP)
  Long getImportTimestamp();

  /**
   * @return the configuration of HomeStatus.
   */
  @Getter(PROPERTY_HOMESTATUS_CONFIGURATION)
  public HomeStatusConfiguration getHomeStatusConfiguration();

  /**
   * @return the configuration of Sequence.
   */
  @Getter(PROPERTY_SEQUENCE_CONFIGURATION)
  public SequenceConfiguration getSequenceConfiguration();

  /**
   * @return the configuration of TariffScheduled.
   */
  @Getter(PROPERTY_TARIFF_SCHEDULED_CONFIGURATION)
  public TariffScheduledConfiguration getTariffScheduledConfiguration();

  /**
   * @return the configuration of Variable.
   */
  @Getter(PROPERTY_VARIABLE_CONFIGURATION)
  public VariableConfiguration getVariableConfiguration();

  /**
   * @return the configuration of Device.
   */
  @Getter(PROPERTY_DEVICE_CONFIGURATION)
  public DeviceConfiguration getDeviceConfiguration();

  /**
   * @return the configuration of HomeItem.
   */
  @Getter(PROPERTY_HOME_ITEM_CONFIGURATION)
  public HomeItemConfiguration getHomeItemConfiguration();

  /**
   * @return the configuration of the Measure.
   */
  @Getter(PROPERTY_MEASURE_CONFIGURATION)
  public MeasureConfiguration getMeasureConfiguration();

  /**
   * @return the configuration of the Notification.
   */
  @Getter(PROPERTY_NOTIFICATION_CONFIGURATION)
  public NotificationConfiguration getNotificationConfiguration();

  /**
   * Reset all items in all categories.
   *
   */
  @Operation
  @Description("Reset all items in all categories.")
  public void reset();

  /**
   * Reset all items in all categories but do it synchronously.
   *
   */
  @Description("Reset synchronously all items in all categories.")
  public void resetSync();
}
