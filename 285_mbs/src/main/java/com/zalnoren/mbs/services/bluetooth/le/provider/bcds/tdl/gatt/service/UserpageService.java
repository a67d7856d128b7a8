package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.AlgoThresholdsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.ControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.DeviceNameCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId1Characteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId2Characteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId3Characteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId4Characteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EnvironmentalThresholdsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingStateCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingSummaryCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.PinCodeCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.StatusInformationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SyncTimeCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SystemConfigurationsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.TimeSummaryCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents UserPage Service.
 */
@ProviderType
public interface UserpageService extends GattService {
    /** The UUID of the UserPage service */
    static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA84F";
    /** The assigned name of the UserPage service */
    static final String ASSIGNED_NAME = "Userpage Service";

    /**
     * Returns the LoggingStateCharacteristic.
     * @return the LoggingStateCharacteristic
     */
    LoggingStateCharacteristic getLoggingStateCharacteristic();

    /**
     * Returns the StatusInformationCharacteristic.
     * @return the StatusInformationCharacteristic
     */
    StatusInformationCharacteristic getStatusInformationCharacteristic();

    /**
     * Returns the SystemConfigurationsCharacteristic.
     * @return the SystemConfigurationsCharacteristic
     */
    SystemConfigurationsCharacteristic getSystemConfigurationsCharacteristic();

    /**
     * Returns the EnvironmentalThresholdsCharacteristic.
     * @return the EnvironmentalThresholdsCharacteristic
     */
    EnvironmentalThresholdsCharacteristic getEnvironmentalThresholdsCharacteristic();

    /**
     * Returns the AlgoThresholdsCharacteristic.
     * @return the AlgoThresholdsCharacteristic
     */
    AlgoThresholdsCharacteristic getAlgoThresholdsCharacteristic();

    /**
     * Returns the SyncTimeCharacteristic.
     * @return the SyncTimeCharacteristic
     */
    SyncTimeCharacteristic getSyncTimeCharacteristic();

    /**
     * Returns the LoggingSummaryCharacteristic.
     * @return the LoggingSummaryCharacteristic
     */
    LoggingSummaryCharacteristic getLoggingSummaryCharacteristic();

    /**
     * Returns the TimeSummaryCharacteristic.
     * @return the TimeSummaryCharacteristic
     */
    TimeSummaryCharacteristic getTimeSummaryCharacteristic();

    /**
     * Returns the EmailId1Characteristic.
     * @return the EmailId1Characteristic
     */
    EmailId1Characteristic getEmailId1Characteristic();

    /**
     * Returns the EmailId2Characteristic.
     * @return the EmailId2Characteristic
     */
    EmailId2Characteristic getEmailId2Characteristic();

    /**
     * Returns the EmailId3Characteristic.
     * @return the EmailId3Characteristic
     */
    EmailId3Characteristic getEmailId3Characteristic();

    /**
     * Returns the EmailId4Characteristic.
     * @return the EmailId4Characteristic
     */
    EmailId4Characteristic getEmailId4Characteristic();

    /**
     * Returns the DeviceNameCharacteristic.
     * @return the DeviceNameCharacteristic
     */
    DeviceNameCharacteristic getDeviceNameCharacteristic();

    /**
     * Returns the PinCodeCharacteristic.
     * @return the PinCodeCharacteristic
     */
    PinCodeCharacteristic getPinCodeCharacteristic();

    /**
     * Returns the ControlCharacteristic.
     * @return the ControlCharacteristic
     */
    ControlCharacteristic getControlCharacteristic();

    /**
     * Returns the email address of the four EmailID characteristics
     * @return the email address of the four EmailID characteristics. Might be empty String
     * @throws GattException
     *      if the value could not be read
     */
    String getEmailAddress() throws GattException;

    /**
     * Sets the email address to the four EmailID charactersitics.
     *
     * @param emailAddress the new value
     * @throws GattException
     *      if the value could not be written
     */
    void setEmailAddress(String emailAddress) throws GattException;
}
