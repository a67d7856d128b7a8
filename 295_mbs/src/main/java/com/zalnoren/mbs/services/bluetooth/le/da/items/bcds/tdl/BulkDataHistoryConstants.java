package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import org.osgi.annotation.versioning.ProviderType;

/** Bulk data constants. */
@ProviderType
public interface BulkDataHistoryConstants {

  /** Namespace */
  String NAMESPACE = "mbs/bluetooth/le/tdl";

  /** Device address */
  String DEVICE_ADDRESS_TOKEN = "deviceAddress";

  /** Periodic data */
  String PERIODIC_MEASUREMENT_NAMESPACE = NAMESPACE + "/measurement";

  /** Periodic data - battery voltage */
  String PERIODIC_MEASUREMENT_BATTERY_VOLTAGE = "batteryVoltage";

  /** Periodic data - pressure */
  String PERIODIC_MEASUREMENT_PRESSURE = "pressure";

  /** Periodic data - humidity */
  String PERIODIC_MEASUREMENT_HUMIDITY = "humidity";

  /** Periodic data - temperature */
  String PERIODIC_MEASUREMENT_TEMPERATURE = "temperature";

  /** Shock events */
  String SHOCK_EVENT_NAMESPACE = NAMESPACE + "/shock";

  /** Shock event - energy */
  String SHOCK_EVENT_ENERGY = "energy";

  /** Shock event - max acceleration */
  String SHOCK_EVENT_MAX_ACCELERATION = "maxAcceleration";

  /** Shock event - samples */
  String SHOCK_EVENT_SAMPLES = "samples";

  /** Shock event - time */
  String SHOCK_EVENT_TIME = "time";

  /** Tilt events */
  String TILT_EVENT_NAMESPACE = NAMESPACE + "/tilt";

  /** Tilt event - x reference */
  String TILT_EVENT_X_REFERENCE = "xReference";

  /** Tilt event - y reference */
  String TILT_EVENT_Y_REFERENCE = "yReference";

  /** Tilt event - z reference */
  String TILT_EVENT_Z_REFERENCE = "zReference";

  /** Tilt event - x after */
  String TILT_EVENT_X_AFTER = "xAfter";

  /** Tilt event - y after */
  String TILT_EVENT_Y_AFTER = "yAfter";

  /** Tilt event - z after */
  String TILT_EVENT_Z_AFTER = "zAfter";

  /** Tilt event - angle */
  String TILT_EVENT_ANGLE = "angle";

  /** Tilt event - quality of estimation */
  String TILT_EVENT_QOE = "qualityOfEstimation";

  /** Offline status events */
  String OFFLINE_STATUS_NAMESPACE = NAMESPACE + "/offline-status";

  /** Firmware version */
  String FIRMWARE_VERSION_NAMESPACE = OFFLINE_STATUS_NAMESPACE + "/firmware-version";

  /** Firmware version - major */
  String OFFLINE_STATUS_MAJOR = "major";

  /** Firmware version - minor */
  String OFFLINE_STATUS_MINOR = "minor";

  /** Firmware version - patch */
  String OFFLINE_STATUS_PATCH = "patch";

  /** Offline status events - TDL v1 */
  String TDL_V1_NAMESPACE = OFFLINE_STATUS_NAMESPACE + "/v1";

  /** Offline status events - TDL v2 */
  String TDL_V2_NAMESPACE = OFFLINE_STATUS_NAMESPACE + "/v2";

  /** Offline status event - module id */
  String OFFLINE_STATUS_MODULE_ID = "moduleId";

  /** Offline status event - severity */
  String OFFLINE_STATUS_SEVERITY = "severity";

  /** Offline status event - code */
  String OFFLINE_STATUS_CODE = "statusCode";
}
