/*
 * Builds the I40 service wrapper from a platform service by looking up five raw characteristics by
 * short UUID (7502, 7504, 7506, 750A, 750B). Each one is wrapped in its typed implementation,
 * which also receives this service and the provider. The getters return entries by fixed position
 * and cast them to the matching interface. The array order in the constructor is therefore the
 * contract between construction and lookup.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DataControlCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DeviceNameChangeCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.SelfTestResultCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DataControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.DeviceNameChangeCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.EnvironmentalDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.InertialDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.SelfTestResultCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40Service;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

public class I40ServiceImpl extends BaseService implements I40Service {

    public I40ServiceImpl(GattService service, GattProviderServiceImpl provider) {
        // The constructor calls getCharacteristic on service, so a null service fails here even
        // though BaseService.getDevice accepts null.
        super(service, "I40 Service");
        // Positions are 0 inertial, 1 environmental, 2 self-test result, 3 data control and 4
        // device name change. Inserting an entry shifts every getter after it. For example, adding
        // one at index 2 makes getDataControlCharacteristic read the self-test wrapper, and its
        // cast fails unless that wrapper implements the data control interface.
        chars = new GattCharacteristic[] { 
                new InertialDataCharacteristicImpl(service.getCharacteristic("7502"), this, provider), 
                new EnvironmentalDataCharacteristicImpl(service.getCharacteristic("7504"), this, provider), 
                new SelfTestResultCharacteristicImpl(service.getCharacteristic("7506"), this, provider),
                new DataControlCharacteristicImpl(service.getCharacteristic("750A"), this, provider), 
                new DeviceNameChangeCharacteristicImpl(service.getCharacteristic("750B"), this, provider) 
        };
    }

    /**
     * @See {@link I40Service#getInertialDataCharacteristic()}
     */
    @Override
    public InertialDataCharacteristic getInertialDataCharacteristic() {
        return (InertialDataCharacteristic) chars[0];
    }

    /**
     * @See {@link I40Service#getEnvironmentalDataCharacteristic()}
     */
    @Override
    public EnvironmentalDataCharacteristic getEnvironmentalDataCharacteristic() {
        return (EnvironmentalDataCharacteristic) chars[1];
    }

    /**
     * @See {@link I40Service#getSelfTestResultCharacteristic()}
     */
    @Override
    public SelfTestResultCharacteristic getSelfTestResultCharacteristic() {
        return (SelfTestResultCharacteristic) chars[2];
    }

    /**
     * @See {@link I40Service#getDataControlCharacteristic()}
     */
    @Override
    public DataControlCharacteristic getDataControlCharacteristic() {
        return (DataControlCharacteristic) chars[3];
    }

    /**
     * @See {@link I40Service#getDeviceNameChangeCharacteristic()}
     */
    @Override
    public DeviceNameChangeCharacteristic getDeviceNameChangeCharacteristic() {
        return (DeviceNameChangeCharacteristic) chars[4];
    }

}
