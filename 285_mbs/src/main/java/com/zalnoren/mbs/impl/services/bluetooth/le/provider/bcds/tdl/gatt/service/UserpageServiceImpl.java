/*
 * Wraps a GATT service by building one wrapper object per characteristic, each looked up by UUID
 * in the given service and given both this service and gps. Typed getters return those wrappers by
 * casting fixed slots of the inherited chars array, so the constructor's order and the getters'
 * indexes must agree. On top of the four email chunk characteristics, the class joins and splits
 * an email address of up to 80 characters. Chunks are accessed in order 1 to 4, and each method
 * stops after the chunk that holds the terminating '\0'.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.AlgoThresholdsCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.ControlCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.DeviceNameCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId1CharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId2CharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId3CharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId4CharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EnvironmentalThresholdsCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingStateCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingSummaryCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.PinCodeCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.StatusInformationCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SyncTimeCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SystemConfigurationsCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.TimeSummaryCharacteristicImpl;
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
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * Implements UserpageService on top of BaseService; the chars array used below is not declared
 * here and is filled only by the constructor.
 */
public class UserpageServiceImpl extends BaseService implements UserpageService {
    public UserpageServiceImpl(GattService service, GattProviderServiceImpl gps) {
        // The second argument is the display name of this service.
        super(service, "Userpage Service");
        // Slot order is the contract for every getter below: slot n must hold the type that getter
        // n casts to, or the cast throws ClassCastException. For example, slot 4 must hold the
        // algo thresholds wrapper. Slots follow the ascending last UUID digits from 850 to 85F,
        // with 856 absent.
        chars = new GattCharacteristic[] {
            new LoggingStateCharacteristicImpl(service.getCharacteristic(LoggingStateCharacteristic.UUID), this, gps),
            new StatusInformationCharacteristicImpl(service.getCharacteristic("5D5B1447-F938-4E72-BA34-624F902FA851"), this, gps),
            new SystemConfigurationsCharacteristicImpl(service.getCharacteristic("5D5B1447-F938-4E72-BA34-624F902FA852"), this, gps),
            new EnvironmentalThresholdsCharacteristicImpl(service.getCharacteristic(EnvironmentalThresholdsCharacteristic.UUID), this, gps),
            new AlgoThresholdsCharacteristicImpl(service.getCharacteristic(AlgoThresholdsCharacteristic.UUID), this, gps),
            new SyncTimeCharacteristicImpl(service.getCharacteristic("5D5B1447-F938-4E72-BA34-624F902FA855"), this, gps),
            new LoggingSummaryCharacteristicImpl(service.getCharacteristic(LoggingSummaryCharacteristic.UUID), this, gps),
            new TimeSummaryCharacteristicImpl(service.getCharacteristic("5D5B1447-F938-4E72-BA34-624F902FA858"), this, gps),
            new EmailId1CharacteristicImpl(service.getCharacteristic(EmailId1Characteristic.UUID), this, gps),
            new EmailId2CharacteristicImpl(service.getCharacteristic(EmailId2Characteristic.UUID), this, gps),
            new EmailId3CharacteristicImpl(service.getCharacteristic(EmailId3Characteristic.UUID), this, gps),
            new EmailId4CharacteristicImpl(service.getCharacteristic(EmailId4Characteristic.UUID), this, gps),
            new DeviceNameCharacteristicImpl(service.getCharacteristic(DeviceNameCharacteristic.UUID), this, gps),
            new PinCodeCharacteristicImpl(service.getCharacteristic(PinCodeCharacteristic.UUID), this, gps),
            new ControlCharacteristicImpl(service.getCharacteristic(ControlCharacteristic.UUID), this, gps),
        };
    }

    /**
     * Each getter only casts its fixed slot of chars, so calling it does no lookup and no device
     * read.
     */
    @Override
    public LoggingStateCharacteristic getLoggingStateCharacteristic() {
        return (LoggingStateCharacteristic) chars[0];
    }

    @Override
    public StatusInformationCharacteristic getStatusInformationCharacteristic() {
        return (StatusInformationCharacteristic) chars[1];
    }

    @Override
    public SystemConfigurationsCharacteristic getSystemConfigurationsCharacteristic() {
        return (SystemConfigurationsCharacteristic) chars[2];
    }

    @Override
    public EnvironmentalThresholdsCharacteristic getEnvironmentalThresholdsCharacteristic() {
        return (EnvironmentalThresholdsCharacteristic) chars[3];
    }

    @Override
    public AlgoThresholdsCharacteristic getAlgoThresholdsCharacteristic() {
        return (AlgoThresholdsCharacteristic) chars[4];
    }

    @Override
    public SyncTimeCharacteristic getSyncTimeCharacteristic() {
        return (SyncTimeCharacteristic) chars[5];
    }

    @Override
    public LoggingSummaryCharacteristic getLoggingSummaryCharacteristic() {
        return (LoggingSummaryCharacteristic) chars[6];
    }

    @Override
    public TimeSummaryCharacteristic getTimeSummaryCharacteristic() {
        return (TimeSummaryCharacteristic) chars[7];
    }

    @Override
    public EmailId1Characteristic getEmailId1Characteristic() {
        // Slots 8 to 11 are the email chunk characteristics that getEmailAddress and
        // setEmailAddress read and write in that order.
        return (EmailId1Characteristic) chars[8];
    }

    @Override
    public EmailId2Characteristic getEmailId2Characteristic() {
        return (EmailId2Characteristic) chars[9];
    }

    @Override
    public EmailId3Characteristic getEmailId3Characteristic() {
        return (EmailId3Characteristic) chars[10];
    }

    @Override
    public EmailId4Characteristic getEmailId4Characteristic() {
        return (EmailId4Characteristic) chars[11];
    }

    @Override
    public DeviceNameCharacteristic getDeviceNameCharacteristic() {
        return (DeviceNameCharacteristic) chars[12];
    }

    @Override
    public PinCodeCharacteristic getPinCodeCharacteristic() {
        return (PinCodeCharacteristic) chars[13];
    }

    @Override
    public ControlCharacteristic getControlCharacteristic() {
        return (ControlCharacteristic) chars[14];
    }

    // The address is stored in four 20-character chunks and ends at the first '\0'.
    @Override
    public String getEmailAddress() throws GattException {
        // A capacity of 80 holds all four chunks without growing, as long as each chunk is 20
        // characters.
        StringBuilder builder = new StringBuilder(4 * 20);
        int index = builder.append(getEmailId1Characteristic().getEmailChunk()).indexOf("\0");
        if (index >= 0)
            return builder.substring(0, index);
        // The search starts at 20, because the first 20 characters are already known to contain no
        // '\0'. Only the text added by chunk 2 is scanned, assuming chunk 1 held a full 20
        // characters.
        index = builder.append(getEmailId2Characteristic().getEmailChunk()).indexOf("\0", 20);
        if (index >= 0)
            return builder.substring(0, index);
        // The same step for chunk 3, searching from offset 40.
        index = builder.append(getEmailId3Characteristic().getEmailChunk()).indexOf("\0", 40);
        if (index >= 0)
            return builder.substring(0, index);
        // The same step for chunk 4, searching from offset 60.
        index = builder.append(getEmailId4Characteristic().getEmailChunk()).indexOf("\0", 60);
        if (index >= 0)
            return builder.substring(0, index);
        // No chunk held a '\0', so all four reads are returned joined. setEmailAddress produces
        // this case for an address of exactly 80 characters.
        return builder.toString();
    }

    // Splits the '\0'-terminated address into 20-character chunks, writing only the chunks needed.
    @Override
    public void setEmailAddress(String email) throws GattException {
        // A null email throws NullPointerException here, before any chunk is written.
        int ln = email.length();
        if (ln > 80)
            throw new IllegalArgumentException("Email address is limited to 80 characters only.");
        // At exactly 80 characters no '\0' is appended, because the four chunks are already full.
        // Otherwise email becomes ln + 1 characters long, so the open-ended substring calls below
        // carry the terminator.
        if (ln < 80)
            email += '\0';
        // Below 20 characters, the address plus its '\0' fits in chunk 1 and chunks 2 to 4 are not
        // written. getEmailAddress stops at chunk 1's '\0', so their old contents are never read
        // back.
        if (ln < 20) {
            getEmailId1Characteristic().setEmailChunk(email);
        } else {
            // From 20 characters on, chunk 1 is always a full 20 characters without a terminator.
            getEmailId1Characteristic().setEmailChunk(email.substring(0, 20));
            if (ln < 40) {
                // For ln 25 the string is 26 characters long. Chunk 2 gets indexes 20 to 25: the
                // last five address characters plus '\0'.
                getEmailId2Characteristic().setEmailChunk(email.substring(20));
            } else {
                getEmailId2Characteristic().setEmailChunk(email.substring(20, 40));
                if (ln < 60) {
                    // For ln 40, chunk 2 takes indexes 20 to 39 and chunk 3 gets only the '\0' at
                    // index 40.
                    getEmailId3Characteristic().setEmailChunk(email.substring(40));
                } else {
                    getEmailId3Characteristic().setEmailChunk(email.substring(40, 60));
                    // For ln 60 to 79, chunk 4 gets the remaining characters plus '\0'. For ln 80
                    // it gets exactly indexes 60 to 79 with no terminator.
                    getEmailId4Characteristic().setEmailChunk(email.substring(60));
                }
            }
        }
    }
}
