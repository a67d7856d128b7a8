/*
 * Fills the inherited registry with each command-class provider this module knows and supplies the
 * factory that builds them. The constructor feeds each class to register, which reads its
 * annotations and keeps the list sorted by command class id. Later, getCIPForCC picks a class by
 * id and version and calls createInstance here to build it. A class must appear both in the
 * constructor and in the createInstance chain to be usable.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

@LogSource
public class CCInfoProviderRegistry extends CCInfoProviderRegistryBase {

    /**
     * Registration order has no effect on which id an entry answers to, because the base class
     * re-sorts its list by command class id after each register call. Entries with equal ids keep
     * their registration order, since that sort is stable.
     */
    public CCInfoProviderRegistry() {
        // Each register call reads the class's annotations through reflection, and a class without
        // a CommandClass annotation is dropped without notice.
        register(BinarySwitchInfo.class);
        register(WakeUpInfo.class);
        register(ZWavePlusInfo.class);
        register(MultiChannelInfo.class);
        register(SimpleAVControlInfo.class);
        register(ThermostatSetPointInfo.class);
        register(MultilevelSensorInfo.class);
        register(MultiInstanceAssociationInfo.class);
        register(ConfigurationInfo.class);
        register(IndicatorInfo.class);

        register(ClockInfo.class);
        register(ThermostatModeInfo.class);
        register(SecurityInfo.class);
        register(MultiChannelAssociationInfo.class);
        register(ColorSwitchInfo.class);
        register(PowerLevelInfo.class);
        register(TimeParametersInfo.class);
        register(ThermostatFanModeInfo.class);
        register(CRC16EncapInfo.class);
        register(UserCodeInfo.class);
        register(ClimateControlScheduleInfo.class);
        register(DoorLockLoggingInfo.class);
        register(CentralSceneInfo.class);
        register(MultilevelSwitchInfo.class);
        register(DeviceResetLocallyInfo.class);
        register(ProtectionInfo.class);
        register(ThermostatSetbackInfo.class);
        register(VersionInfo.class);
        register(ManufacturerSpecificInfo.class);
        register(SensorAlarmInfo.class);
        register(FirmwareUpdateMetadataInfo.class);
        register(MeterInfo.class);
        register(ThermostatStateInfo.class);
        register(ThermostatFanStateInfo.class);
        register(DoorLockInfo.class);
        register(AlarmInfo.class);
        register(AssociationGroupInfo.class);
        register(AssociationInfo.class);
        register(BarrierOperatorInfo.class);
        register(BasicInfo.class);
        register(BatteryInfo.class); //128
        register(BinarySensorInfo.class); //48
    }

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CCInfoProviderRegistry.class);

    /**
     * Called by getCIPForCC with the class already chosen by command class and version, so the
     * choice by version has happened before this point. The channel argument becomes each
     * provider's instance number.
     */
    @Override
    protected ClassInfoProvider createInstance(Class<? extends ClassInfoProvider> info, int version, int channel, ZWaveCtrl controller, ZWaveDev device, boolean isSecure, Map buggyStuff) {

        // Classes are matched by identity with ==, which holds because a loaded class has a single
        // Class object. A provider registered above but missing from this chain falls through to
        // null.
        if (info == BinarySwitchInfo.class) {
            return new BinarySwitchInfo(controller, device, channel, isSecure);
        } else if (info == WakeUpInfo.class) {
            // Most branches pass controller, device, channel and isSecure in that order, matching
            // the four-argument constructors shown for the battery, binary sensor and binary
            // switch providers.
            return new WakeUpInfo(controller, device, channel, isSecure);
        } else if (info == ZWavePlusInfo.class) {
            return new ZWavePlusInfo(controller, device, channel, isSecure);
        } else if (info == MultiChannelInfo.class) {
            return new MultiChannelInfo(controller, device, channel, isSecure);
        } else if (info == SimpleAVControlInfo.class) {
            return new SimpleAVControlInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatSetPointInfo.class) {
            // ThermostatSetPointInfo also receives the buggyStuff map from the caller, passed
            // straight through.
            return new ThermostatSetPointInfo(controller, device, channel, isSecure, buggyStuff);
        } else if (info == MultilevelSensorInfo.class) {
            return new MultilevelSensorInfo(controller, device, channel, isSecure);
        } else if (info == MultiInstanceAssociationInfo.class) {
            return new MultiInstanceAssociationInfo(controller, device, channel, isSecure);
        } else if (info == ConfigurationInfo.class) {
            return new ConfigurationInfo(controller, device, channel, isSecure);
        } else if (info == IndicatorInfo.class) {
            return new IndicatorInfo(controller, device, channel, isSecure);
        }

        else if (info == ClockInfo.class) {
            // A blank line splits the chain into two blocks, but the order of tests only affects
            // how many comparisons run before a match.
            return new ClockInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatModeInfo.class) {
            return new ThermostatModeInfo(controller, device, channel, isSecure);
        } else if (info == SecurityInfo.class) {
            // SecurityInfo is the only provider built without the isSecure flag; it takes just
            // controller, device and channel.
            return new SecurityInfo(controller, device, channel);
        } else if (info == MultiChannelAssociationInfo.class) {
            return new MultiChannelAssociationInfo(controller, device, channel, isSecure);
        } else if (info == ColorSwitchInfo.class) {
            return new ColorSwitchInfo(controller, device, channel, isSecure);
        } else if (info == PowerLevelInfo.class) {
            return new PowerLevelInfo(controller, device, channel, isSecure);
        } else if (info == TimeParametersInfo.class) {
            return new TimeParametersInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatFanModeInfo.class) {
            return new ThermostatFanModeInfo(controller, device, channel, isSecure);
        } else if (info == CRC16EncapInfo.class) {
            return new CRC16EncapInfo(controller, device, channel, isSecure);
        } else if (info == UserCodeInfo.class) {
            return new UserCodeInfo(controller, device, channel, isSecure);
        } else if (info == ClimateControlScheduleInfo.class) {
            return new ClimateControlScheduleInfo(controller, device, channel, isSecure);
        } else if (info == DoorLockLoggingInfo.class) {
            return new DoorLockLoggingInfo(controller, device, channel, isSecure);
        } else if (info == CentralSceneInfo.class) {
            return new CentralSceneInfo(controller, device, channel, isSecure);
        } else if (info == MultilevelSwitchInfo.class) {
            return new MultilevelSwitchInfo(controller, device, channel, isSecure);
        } else if (info == DeviceResetLocallyInfo.class) {
            return new DeviceResetLocallyInfo(controller, device, channel, isSecure);
        } else if (info == ProtectionInfo.class) {
            return new ProtectionInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatSetbackInfo.class) {
            return new ThermostatSetbackInfo(controller, device, channel, isSecure);
        } else if (info == VersionInfo.class) {
            return new VersionInfo(controller, device, channel, isSecure);
        } else if (info == ManufacturerSpecificInfo.class) {
            return new ManufacturerSpecificInfo(controller, device, channel, isSecure);
        } else if (info == SensorAlarmInfo.class) {
            return new SensorAlarmInfo(controller, device, channel, isSecure);
        } else if (info == FirmwareUpdateMetadataInfo.class) {
            return new FirmwareUpdateMetadataInfo(controller, device, channel, isSecure);
        } else if (info == MeterInfo.class) {
            return new MeterInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatStateInfo.class) {
            return new ThermostatStateInfo(controller, device, channel, isSecure);
        } else if (info == ThermostatFanStateInfo.class) {
            return new ThermostatFanStateInfo(controller, device, channel, isSecure);
        } else if (info == DoorLockInfo.class) {
            return new DoorLockInfo(controller, device, channel, isSecure);
        } else if (info == AlarmInfo.class) {
            // AlarmInfo is the second provider, after ThermostatSetPointInfo, that receives the
            // buggyStuff map.
            return new AlarmInfo(controller, device, channel, isSecure, buggyStuff);
        } else if (info == AssociationGroupInfo.class) {
            return new AssociationGroupInfo(controller, device, channel, isSecure);
        } else if (info == AssociationInfo.class) {
            return new AssociationInfo(controller, device, channel, isSecure);
        } else if (info == BarrierOperatorInfo.class) {
            return new BarrierOperatorInfo(controller, device, channel, isSecure);
        } else if (info == BasicInfo.class) {
            return new BasicInfo(controller, device, channel, isSecure);
        } else if (info == BatteryInfo.class) {
            // BatteryInfo's constructor reads dev.zwdev, so a null device fails here with a
            // NullPointerException.
            return new BatteryInfo(controller, device, channel, isSecure);
        } else if (info == BinarySensorInfo.class) {
            // Last branch of the chain; BinarySensorInfo is built with the same four arguments as
            // most providers.
            return new BinarySensorInfo(controller, device, channel, isSecure);
        }

        // Reached only for a class with no branch above, and getCIPForCC then returns this null to
        // its caller.
        return null;
    }

}
