/*
 * Exposes the device's data control settings as an item with one property, "dataControl", and
 * keeps two side effects in step with them: notifications on the inertial and environmental data
 * characteristics, and a periodic timer that polls those characteristics. The constructor reads
 * the current configuration from the device and applies both side effects. setDataControl reads,
 * merges and writes the configuration, then reapplies both. deinitialize removes the timer
 * listener and switches notifications off. The device stores the frequency as a 1-based mode, so
 * each conversion adds or subtracts one against the enum ordinal.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.ciss;

import com.zalnoren.mbs.services.bluetooth.le.da.attributes.BluetoothLEAttributes;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.I40Service;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DataControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.DataControl;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class I40ServiceImpl extends AbstractItem implements I40Service, TimerListener, BluetoothLEAttributes {
    private static final String[] PROPERTIES = new String[] {"dataControl"};
    private static final String[] OPERATIONS = new String[0];

    final DataControlCharacteristic configChar;
    final InertialDataCharacteristic inertialChar;
    final EnvironmentalDataCharacteristic envChar;
    /**
     * Shared timer. This item registers itself as a listener while any sensor is logged over BLE
     * and removes itself otherwise.
     */
    final Timer timer;
    final Map<String, String> attributes;

    /**
     * Reading the characteristics and the initial data control can throw GattException, which
     * propagates, so no item is created for a device whose configuration can't be read.
     */
    public I40ServiceImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service i40,
                          Timer timer) throws GattException {
        super(I40Service.class.getName(), PROPERTIES, OPERATIONS, "7500", "I40 Service");
        this.inertialChar = i40.getInertialDataCharacteristic();
        this.envChar = i40.getEnvironmentalDataCharacteristic();
        this.configChar = i40.getDataControlCharacteristic();
        this.timer = timer;

        this.attributes = new HashMap<String, String>();
        attributes.put("bluetooth.le.service.uuid", "7500");
        attributes.put("bluetooth.le.service.name", "I40 Service");

        DataControl config = configChar.getDataControl();
        com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl dataControl = getDataControl0(config);
        // The initial timer and notification state comes from the device's current configuration,
        // not from defaults.
        checkTimer(dataControl);
        checkNotitifications(config);
    }

    @Override
    public Map<String, ?> getAttributes() {
        return this.attributes;
    }

    @Override
    public void deinitialize() {
        // The listener is removed before notifications are turned off. A GattException from either
        // notification call is logged, and if the inertial call fails the environmental call is
        // skipped.
        timer.removeListener(this, 0);
        try {
            inertialChar.setNotificationEnabled(false);
            envChar.setNotificationEnabled(false);
        } catch (GattException gattExc) {
            CissItemsProvider.LOG.warn("Error setting notifications for {}", configChar.getDevice().getAddress(), gattExc);
        }
    }

    @Override
    public com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl getDataControl() throws IOException {
        try {
            return getDataControl0(configChar.getDataControl());
        } catch (GattException ge) {
            throw new IOException("Can't read Data Control for " + getUID(), ge);
        }
    }

    /**
     * Converts without a device read. Example: mode 1 selects values()[0]. A mode of 0, or one
     * above the number of constants, makes the array index throw ArrayIndexOutOfBoundsException.
     */
    private com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl getDataControl0(DataControl config) {
        // the device frequency mode is 1-based, the enum ordinal 0-based
        return new com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl(
                config.isEnableLogDataOverBle(),
                config.isEnableLogAccelerationData(),
                config.isEnableLogGyroscopeData(),
                config.isEnableLogMagnetometerData(),
                config.isEnableLogEnvironmentalData(),
                com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl.Frequency.values()[config.getFrequencyMode() - 1]
        );
    }

    @Override
    public void setDataControl(com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl dataControl) throws IOException {
        DataControl config = null;
        int frequency;
        try {
            config = configChar.getDataControl();
            frequency = config.getFrequencyMode();
        } catch (GattException ge) {
            throw new IOException("Can't read Data Control for " + getUID(), ge);
        }

        // The Builder starts from the device's current configuration, so any field not set here
        // keeps its device value.
        DataControl.Builder builder = new DataControl.Builder(config)
                .enableLogDataOverBle(dataControl.isSendDataViaBleEnabled())
                .enableLogAccelerationData(dataControl.isLogAccelerationDataEnabled())
                .enableLogGyroscopeData(dataControl.isLogGyroDataEnabled())
                .enableLogMagnetometerData(dataControl.isLogMagnetDataEnabled())
                .enableLogEnvironmentalData(dataControl.isLogEnvironmentalDataEnabled());

        // Example: ordinal 2 becomes mode 3. If the device already reports 3, neither the mode nor
        // the change-streaming-frequency flag is set, so the frequency is written only when it
        // actually changes.
        int new_frequency = dataControl.getFrequency().ordinal() + 1;

        if (new_frequency != frequency) {
            builder.frequencyMode(new_frequency);
            builder.changeStreamingFrequency(true);
        }
        config = builder.build();
        // If writing throws, the property change, the timer update and the notification update are
        // all skipped.
        writeConfig(config);
        propertyChanged("dataControl", dataControl);

        checkTimer(dataControl);
        checkNotitifications(config);
    }

    /**
     * With BLE logging on, each characteristic is enabled when at least one of its sensors is
     * enabled. A characteristic whose sensors are all disabled keeps its current notification
     * state; both characteristics are turned off only when BLE logging itself is off. A
     * GattException stops the remaining calls and is only logged.
     */
    private void checkNotitifications(DataControl config) {
        try {
            if (config.isEnableLogDataOverBle()) {
                if (config.isEnableLogAccelerationData()
                        || config.isEnableLogGyroscopeData()
                        || config.isEnableLogMagnetometerData()) {
                    inertialChar.setNotificationEnabled(true);
                }
                if (config.isEnableLogEnvironmentalData()) {
                    envChar.setNotificationEnabled(true);
                }
            } else {
                inertialChar.setNotificationEnabled(false);
                envChar.setNotificationEnabled(false);
            }
        } catch (GattException gattExc) {
            CissItemsProvider.LOG.warn("Error setting notifications for {}", configChar.getDevice().getAddress(), gattExc);
        }
    }

    /**
     * Writes the configuration, then reads it back only for the debug log. A failure in either
     * step is rethrown as IOException.
     */
    void writeConfig(DataControl config) throws IOException {
        try {
            CissItemsProvider.LOG.debug("Writing ControlData {}", config);
            configChar.setDataControl(config);
            CissItemsProvider.LOG.debug("Reading ControlData {}", configChar.getDataControl());
        } catch (GattException e) {
            throw new IOException("Error setting Control Data", e);
        }
    }

    /**
     * Called at construction and after each successful write, so the registration tracks the
     * latest settings. The period passed to the timer comes from getFrequency.
     */
    void checkTimer(com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl dataControl) {
        if (enabled(dataControl)) {
            timer.addNotifyListener(this, 5, 1, getFrequency(dataControl.getFrequency()), 0);
        } else {
            timer.removeListener(this, 0);
        }
    }

    /**
     * Maps each listed frequency to the millisecond count in its constant name, for example S_30
     * to 30000. A constant not listed falls through to 1000.
     */
    long getFrequency(com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl.Frequency f) {
        switch (f) {
            case MS_10: return 10;
            case MS_100: return 100;
            case S_1: return 1000;
            case S_10: return 10000;
            case S_30: return 30000;
            case M_1: return 60000;
            case M_10: return 600000;
        }
        return 1000;
    }

    /**
     * True only when BLE transfer is on and at least one of the four sensor groups is logged. This
     * is the same condition under which checkNotitifications enables any notification.
     */
    boolean enabled(com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss.DataControl dataControl) {
        return dataControl.isSendDataViaBleEnabled() && (dataControl.isLogAccelerationDataEnabled()
                || dataControl.isLogEnvironmentalDataEnabled()
                || dataControl.isLogGyroDataEnabled()
                || dataControl.isLogMagnetDataEnabled());
    }

    /**
     * Each tick rereads data control from the device, so a change made outside setDataControl is
     * still honoured. If that read fails, the tick is skipped.
     */
    @Override
    public void timer(int event) {
        DataControl config = null;
        try {
            config = configChar.getDataControl();
        } catch (GattException e) {
            CissItemsProvider.LOG.warn("Error reading data control for {}", envChar.getDevice(), e);
            return;
        }

        if (config.isEnableLogDataOverBle()) {
            if (config.isEnableLogEnvironmentalData()) {
                try {
                    // The value read is discarded here. A failure is logged without stopping the
                    // inertial read below.
                    envChar.getValue();
                } catch (GattException e) {
                    CissItemsProvider.LOG.warn("Error reading environmental data for {}", envChar.getDevice(), e);
                }
            }
            if (config.isEnableLogAccelerationData()
                    || config.isEnableLogGyroscopeData()
                    || config.isEnableLogMagnetometerData()) {
                try {
                    inertialChar.getValue();
                } catch (GattException e) {
                    CissItemsProvider.LOG.warn("Error reading inertial data for {}", envChar.getDevice(), e);
                }
            }
        }
    }
}
