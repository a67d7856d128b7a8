/*
 * Exposes the device's event detection configuration as an item with one property,
 * "eventDetectionConfiguration", and translates between the GATT-level configuration type and the
 * item-level type of the same simple name. Each read goes straight to the configuration
 * characteristic. Each write reads the current value first, overlays every field from the caller,
 * writes the result back and then fires a property change. Notifications on the notification
 * characteristic follow the event detection mode flag. The constructor sets them from the initial
 * configuration, a write toggles them only when it flips that flag, and deinitialize switches them
 * off.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.attributes.BluetoothLEAttributes;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionService;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EventDetectionNotificationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.EventDetectionConfiguration;
import com.zalnoren.mbs.services.btle.GattException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EventDetectionServiceImpl extends AbstractItem implements EventDetectionService, BluetoothLEAttributes {
    private static final String[] PROPERTIES = new String[] {"eventDetectionConfiguration"};
    private static final String[] OPERATIONS = new String[0];

    final EventDetectionConfigurationCharacteristic configChar;
    final EventDetectionNotificationCharacteristic notificationChar;
    /**
     * Fixed service metadata returned by getAttributes. It is filled once in the constructor and
     * handed out directly, so every caller sees the same map instance.
     */
    final Map<String, String> attributes;

    public EventDetectionServiceImpl(EventDetectionConfigurationCharacteristic configChar,
                                     EventDetectionNotificationCharacteristic notificationChar,
                                     EventDetectionConfiguration config) {
        super(EventDetectionService.class.getName(), PROPERTIES, OPERATIONS, "7700", "Event Detection Service");
        this.configChar = configChar;
        this.notificationChar = notificationChar;

        this.attributes = new HashMap<String, String>();
        attributes.put("bluetooth.le.service.uuid", "7700");
        attributes.put("bluetooth.le.service.name", "Event Detection Service");

        // Uses the configuration passed in rather than reading the characteristic, so the initial
        // notification state matches what the caller already has. A GATT failure here is only
        // logged, and construction still succeeds.
        setNotifications(config.isEnableEventDetectionMode());
    }

    @Override
    public Map<String, ?> getAttributes() {
        return this.attributes;
    }

    @Override
    public void deinitialize() {
        // A failure to turn notifications off is logged with the device address and swallowed, so
        // deinitialize never throws.
        try {
            notificationChar.setNotificationEnabled(false);
        } catch (GattException e) {
            CissItemsProvider.LOG.warn("Error turning off notifications for the Event Detection Notification Characteristic for {}", configChar.getDevice().getAddress(), e);
        }
    }


    @Override
    public com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionConfiguration getEventDetectionConfiguration() throws IOException {
        try {
            // Each call performs a fresh GATT read, and nothing is cached.
            EventDetectionConfiguration config = configChar.getEventDetectionConfiguration();
            // The notification interface mode is used directly as the enum ordinal, so mode 0
            // gives the first constant. The setter writes ordinal() back, so a value that is read
            // and written unchanged round-trips to the same mode.
            return new com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionConfiguration(
                    config.isEnableAccelerationSensor(),
                    config.isEnableGyroscopeSensor(),
                    config.isEnableMagneticSensor(),
                    config.isEnableTemperatureSensor(),
                    config.isEnableHumiditySensor(),
                    config.isEnablePressureSensor(),
                    config.isEnableLightSensor(),
                    config.isEnableAcousticSensor(),
                    com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionConfiguration.NotificationInterface.values()[config.getNotificationInterfaceMode()],
                    config.isEnableEventDetectionMode(),
                    config.getThresholdAcceleration(),
                    config.getThresholdGyroscope(),
                    config.getThresholdMagnetometer(),
                    config.getThresholdTemperature(),
                    config.getThresholdHumidity(),
                    config.getThresholdPressure(),
                    config.getThresholdLight(),
                    config.getThresholdAcoustic()
            );
        } catch (GattException ge) {
            throw new IOException("Can't read Data Control for " + getUID(), ge);
        }
    }

    @Override
    public void setEventDetectionConfiguration(com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.EventDetectionConfiguration value) throws IOException {
        // The current configuration is read first so the Builder can start from it. A read failure
        // aborts before anything is written.
        EventDetectionConfiguration config = null;
        try {
            config = configChar.getEventDetectionConfiguration();
        } catch (GattException ge) {
            throw new IOException("Can't read Data Control for " + getUID(), ge);
        }
        // Remembered before the rebuild so the old and new mode can be compared after the write.
        boolean isEnableEventDetectionMode = config.isEnableEventDetectionMode();

        config = new EventDetectionConfiguration.Builder(config)
                .enableAccelerationSensor(value.isAccelerationSensorEnabled())
                .enableAcousticSensor(value.isAcousticSensorEnabled())
                .enableEventDetectionMode(value.isEventDetectionModeEnabled())
                .enableGyroscopeSensor(value.isGyroscopeSensorEnabled())
                .enableHumiditySensor(value.isHumiditySensorEnabled())
                .enableLightSensor(value.isLightSensorEnabled())
                .enableMagneticSensor(value.isMagneticSensorEnabled())
                .enablePressureSensor(value.isPressureSensorEnabled())
                .enableTemperatureSensor(value.isTemperatureSensorEnabled())
                .notificationInterfaceMode(value.getNotificationInterfaceMode().ordinal())
                .thresholdAcceleration(value.getAccelerationThreshold())
                .thresholdAcoustic(value.getAcousticThreshold())
                .thresholdGyroscope(value.getGyroscopeThreshold())
                .thresholdHumidity(value.getHumidityThreshold())
                .thresholdLight(value.getLightThreshold())
                .thresholdMagnetometer(value.getMagnetometerThreshold())
                .thresholdPressure(value.getPressureThreshold())
                .thresholdTemperature(value.getTemperatureThreshold())
                .build();
        // Listeners are notified only after writeConfig returns. If writing throws, no property
        // change is fired and the notification state is left as it was.
        writeConfig(config);
        propertyChanged("eventDetectionConfiguration", value);

        // Example: if the old mode is true and the new value is true, the call is skipped; if the
        // old mode is false and the new value is true, notifications are enabled.
        if (isEnableEventDetectionMode != value.isEventDetectionModeEnabled()) {
            setNotifications(value.isEventDetectionModeEnabled());
        }
    }


    private void setNotifications(boolean enable) {
        try {
            notificationChar.setNotificationEnabled(enable);
        } catch (GattException e) {
            CissItemsProvider.LOG.warn("Error turning {} notifications for the Event Detection Notification Characteristic for {}",
                    enable ? "on" : "off", configChar.getDevice().getAddress(), e);
        }
    }

    /**
     * Writes the configuration, then reads it back only for the debug log. A GattException from
     * either the write or the read-back is rethrown as IOException.
     */
    void writeConfig(EventDetectionConfiguration config) throws IOException {
        try {
            CissItemsProvider.LOG.debug("Writing EventDetectionConfiguration {}", config);
            configChar.setEventDetectionConfiguration(config);
            CissItemsProvider.LOG.debug("Reading EventDetectionConfiguration {}", configChar.getEventDetectionConfiguration());
        } catch (GattException e) {
            throw new IOException("Error setting Notification Interface Mode", e);
        }
    }
}
