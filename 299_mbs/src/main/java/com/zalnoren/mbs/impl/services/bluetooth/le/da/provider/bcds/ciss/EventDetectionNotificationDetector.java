/*
 * Implements a detector item for one sensor type of the event detection service, with a single
 * "detected" property and no operations. The state comes either from reading the notification
 * characteristic in isDetected, or from a notification pushed in through modified. Both paths
 * decode the type's notification field into UNCHANGED, OVERSHOT or UNDERSHOT, and only OVERSHOT
 * counts as detected. modified reports each result through propertyChanged, so the device SPI must
 * be set before notifications arrive.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.attributes.BluetoothLEAttributes;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionService;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionNotification;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.da.items.Detector;

import java.io.IOException;
import java.util.Map;

public class EventDetectionNotificationDetector extends AbstractSensor implements Detector, BluetoothLEAttributes {
  private final static String[] PROPERTIES = new String[]{
      "detected"
  };

  private final static String[] OPERATIONS = new String[] {
      
  };

  /**
   * The same characteristic is also passed to the superclass, which keeps it for attributes; this
   * field is what isDetected reads.
   */
  final EventDetectionNotificationCharacteristic notificationChar;
  
  enum State {UNCHANGED, OVERSHOT, UNDERSHOT}
  
  /**
   * Holds the last decoded state, overwritten by each isDetected call and each successful modified
   * call.
   */
  State state;

  public EventDetectionNotificationDetector(EventDetectionService service, EventDetectionNotificationCharacteristic notificationChar, AbstractSensor.SensorType type) {
    super(Detector.class.getName(), PROPERTIES, OPERATIONS, service, notificationChar, type);
    this.notificationChar = notificationChar;
  }

  @Override
  void setAttributes(Map<String, String>  attributes) {
    super.setAttributes(attributes);
    
    attributes.put("da.detector.detects", "alarm");
    attributes.put("da.characteristic", "above-threshold");
  }

  // Detector methods
  
  @Override
  public boolean isDetected() throws IOException {
    try {
      // Reads the characteristic, decodes the field for this sensor type, stores the state and
      // returns true only for OVERSHOT. A field value of 3 gives UNDERSHOT and returns false.
      return (state = getState(notificationChar.getEventDetectionNotification())) == State.OVERSHOT;
    }
    catch (GattException ge) {
      throw new IOException("Can't read Event Detection Notification Characteristic for " + getUID(), ge);
    }
  }
  
  /**
   * Accepts only 0, 1 and 3. Any other value, such as 2, raises IOException instead of returning a
   * state.
   */
  State getState(int charValue) throws IOException {
    if (charValue == 0x0) {
      return State.UNCHANGED;
    } else { 
      if (charValue == 0x1) {
        return State.OVERSHOT;
      } else {
        if (charValue == 0x3) {
          return State.UNDERSHOT;
        }
      }
    }
    throw new IOException("Invalid EventDetectionNotification char value read! Expected threshold values are: 0, 1 and 3 but got " + charValue);
  }

  State getState(EventDetectionNotification notification) throws IOException {
    // Illuminance reads the light field and noise level reads the acoustic field. Every constant
    // has a case, so UNCHANGED by default applies only to constants added later.
    switch (type) {
      case ACCELEROMETER:
        return getState(notification.getNotificationAcceleration());
      case GYROSCOPE:
        return getState(notification.getNotificationGyroscope());
      case MAGNETOMETER:
        return getState(notification.getNotificationMagnetic());
      case TEMPERATURE:
        return getState(notification.getNotificationTemperature());
      case HUMIDITY:
        return getState(notification.getNotificationHumidity());
      case PRESSURE:
        return getState(notification.getNotificationPressure());
      case ILLUMINANCE:
        return getState(notification.getNotificationLight());
      case NOISE_LEVEL:
        return getState(notification.getNotificationAcoustic());
      default:
        return State.UNCHANGED;
    }
  }
  
  void modified(EventDetectionNotification notification) {
    try {
      // If decoding throws, the assignment never happens, so state keeps its previous value and no
      // property change is sent; the raw bytes are logged instead.
      state = getState(notification);
      // Reports a Boolean on every notification, even when the state did not change.
      propertyChanged("detected", state == State.OVERSHOT);
    } catch (IOException e) {
      CissItemsProvider.LOG.error("Error while processing Event Detection Notification state! Event Detection Notificattion value: {}", notification.getBytesData(), e);
    }
  }
}
