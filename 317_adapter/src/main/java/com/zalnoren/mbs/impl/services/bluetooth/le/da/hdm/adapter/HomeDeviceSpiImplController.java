package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.btle.BluetoothLEController;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** HomeDeviceSpi implementation that represents the BluetoothLEController */
public class HomeDeviceSpiImplController extends HomeDeviceSpiImpl {

    private BluetoothLEController bleCtrl = null;

    public HomeDeviceSpiImplController(
            final HomeProtocolAdapterImpl adapter,
            final BluetoothLEController bleCtrl) {
        // The type is set after the superclass constructor runs, so this value is what the home
        // device reports.
        super(adapter);
        this.bleCtrl = bleCtrl;
        this.type = "Controller";
    }

    public BluetoothLEController getController() {
        return bleCtrl;
    }

    /**
     * Get the BluetoothLEController DeviceClassObject
     * @return the BleDiscoveryImpl DeviceClassObject
     */
    public BleDiscoveryImpl getBluetoothLeController() {
        // Assumes initHomeDevice has run, since it installs exactly one DCO, a BleDiscoveryImpl,
        // at index 0; calling this earlier or after replacing the DCOs breaks the cast or the
        // index.
        return (BleDiscoveryImpl)this.getDeviceClassObjects()[0];
    }
    
    /**
     * Initializes the HomeDevice by setting the device name, alias, adding
     * the BleDiscoveryImpl DCO, setting the properties with the device
     * bluetooth address.
     */
    @Override
    public void initHomeDevice() {
        // The controller address is read before the DCO and properties are built, because the
        // address property below is taken from this field.
        this.controllerAddress = bleCtrl.getAddress();

        BleDiscoveryImpl dco = new BleDiscoveryImpl();
        final String alias = bleCtrl.getAlias();
        // Falls back to the Bluetooth address when the controller has no alias, so the name is
        // never left null by this step.
        setName(null != alias ? alias : bleCtrl.getAddress());
        // The DCO is bound back to this controller device so discovery started through it can
        // reach the controller.
        dco.setDeviceSpi(this);
        List<BleDcSpi> dcos = new LinkedList<>();
        dcos.add(dco);
        setDcos(dcos);

        Map<String, String> props = new HashMap<>();
        props.put("bluetooth.le.device.address", controllerAddress);
        setProperties(props);
    }

    @Override
    public boolean isController() {
        return true;
    }
}
