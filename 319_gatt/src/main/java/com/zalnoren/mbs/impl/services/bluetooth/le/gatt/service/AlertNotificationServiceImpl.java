/*
 * Maps the five alert characteristic UUIDs 2A44 to 2A48 to their implementation classes, then
 * looks up each one once in the constructor and keeps the typed wrapper in a field that its getter
 * returns. Each lookup goes through BaseService.getCharacteristic, which builds the registered
 * class by reflection around the raw characteristic. The order matters: the base constructor runs
 * registerCustomCharacteristics before this constructor's body performs the lookups, so the table
 * is already filled.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.AlertNotificationControlPointCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.NewAlertCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SupportedNewAlertCategoryCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SupportedUnreadAlertCategoryCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.UnreadAlertStatusCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AlertNotificationControlPointCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.NewAlertCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedNewAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SupportedUnreadAlertCategoryCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.UnreadAlertStatusCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.AlertNotificationService;

public class AlertNotificationServiceImpl extends BaseService implements AlertNotificationService{
    
    /**
     * Runs inside the BaseService constructor, before this class's field initialisers, so it may
     * only touch the inherited table, which is initialised by then. Keys are matched without
     * regard to case by BaseService.getCharClass.
     */
    void registerCustomCharacteristics() {
        gattCharacteristicImpl.put("2A47", SupportedNewAlertCategoryCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A46", NewAlertCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A48", SupportedUnreadAlertCategoryCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A45", UnreadAlertStatusCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A44", AlertNotificationControlPointCharacteristicImpl.class.getName());
    }

    
    /**
     * These explicit null initialisers run after super(service) returns, so anything assigned to
     * these fields during the super call would be reset; the lookups come in the constructor body,
     * after that point.
     */
    private SupportedNewAlertCategoryCharacteristic supportedNewAlertCategory = null;
    private NewAlertCharacteristic newAlert = null;
    private SupportedUnreadAlertCategoryCharacteristic supportedUnreadAlertCategory = null;
    private UnreadAlertStatusCharacteristic unreadAlertStatus = null;
    private AlertNotificationControlPointCharacteristic alertNotificationControlPoint = null;
	
	public AlertNotificationServiceImpl(GattService service) {
		super(service);
        // A field is null when the service has no characteristic with that UUID. If reflection
        // fails, the raw characteristic comes back instead, and this cast throws
        // ClassCastException unless that object happens to implement the interface.
        supportedNewAlertCategory = (SupportedNewAlertCategoryCharacteristic)getCharacteristic("2A47");
        newAlert = (NewAlertCharacteristic)getCharacteristic("2A46");
        supportedUnreadAlertCategory  = (SupportedUnreadAlertCategoryCharacteristic)getCharacteristic("2A48");
        unreadAlertStatus  = (UnreadAlertStatusCharacteristic)getCharacteristic("2A45");
        alertNotificationControlPoint  = (AlertNotificationControlPointCharacteristic)getCharacteristic("2A44");
	}

    /**
     * The getters return the wrappers cached at construction and do not look them up again.
     */
    public SupportedNewAlertCategoryCharacteristic getSupportedNewAlertCategoryCharacteristic() {
        return supportedNewAlertCategory;
    }

    public NewAlertCharacteristic getNewAlertCharacteristic() {
        return newAlert;
    }

    public SupportedUnreadAlertCategoryCharacteristic getSupportedUnreadAlertCategoryCharacteristic() {
        return supportedUnreadAlertCategory;
    }

    public UnreadAlertStatusCharacteristic getUnreadAlertStatusCharacteristic() {
        return unreadAlertStatus;
    }

    public AlertNotificationControlPointCharacteristic getAlertNotificationControlPointCharacteristic() {
        return alertNotificationControlPoint;
    }
    
    /**
     * Fixed toString label in place of the derived class name.
     */
    protected String getClassName() {
        return "AlertNotificationService";
    }
}
