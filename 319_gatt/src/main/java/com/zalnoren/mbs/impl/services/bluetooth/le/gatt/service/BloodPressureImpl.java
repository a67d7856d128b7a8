/*
 * Registers implementation classes for 2A35, 2A36 and 2A49, then fetches each characteristic once
 * in the constructor and keeps the typed wrapper in a field for its getter. This relies on
 * BaseService calling registerCustomCharacteristics during super(service), so the lookups in the
 * constructor body find the registered classes.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BloodPressureFeatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BloodPressureMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.IntermediateCuffPressureCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BloodPressureMeasurementCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.IntermediateCuffPressureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.BloodPressure;

public class BloodPressureImpl extends BaseService implements BloodPressure { 

    /**
     * Package-private, matching the abstract declaration in BaseService; it runs before this
     * class's field initialisers.
     */
    void registerCustomCharacteristics() {
        gattCharacteristicImpl.put("2A35", BloodPressureMeasurementCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A36", IntermediateCuffPressureCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A49", BloodPressureFeatureCharacteristicImpl.class.getName());
    }
    
    /**
     * The null initialisers run after super(service) returns, so the assignments in the
     * constructor body are the ones that remain.
     */
    private BloodPressureMeasurementCharacteristic bloodPressureMeasurement = null;
    private IntermediateCuffPressureCharacteristic intermediateCuffPressure = null;
    private BloodPressureFeatureCharacteristic bloodPressureFeature = null;
    
	
	public BloodPressureImpl(GattService service) {
		super(service);
        // A field is null when its UUID is absent; the cast fails if reflection fell back to the
        // raw characteristic, unless that object implements the interface.
        bloodPressureMeasurement = (BloodPressureMeasurementCharacteristic)getCharacteristic("2A35");
        intermediateCuffPressure = (IntermediateCuffPressureCharacteristic)getCharacteristic("2A36");
        bloodPressureFeature = (BloodPressureFeatureCharacteristic)getCharacteristic("2A49");
	}

    /**
     * The getters return the wrappers cached at construction and never look them up again.
     */
    public BloodPressureMeasurementCharacteristic getBloodPressureMeasurementCharacteristic() {
        return bloodPressureMeasurement;
    }

    public IntermediateCuffPressureCharacteristic getIntermediateCuffPressureCharacteristic() {
        return intermediateCuffPressure;
    }

    public BloodPressureFeatureCharacteristic getBloodPressureFeatureCharacteristic() {
        return bloodPressureFeature;
    }
    
    /**
     * Fixed toString label in place of the derived class name.
     */
    protected String getClassName() {
        return "BloodPressure";
    }
}
