/*
 * Maps short GATT UUID strings to wrapper class names for services, characteristics and
 * descriptors, and wraps objects handed in by callers with an instance of the matching class. The
 * constructor fills three Hashtables and then copies their key sets into arrays, so the UUID
 * getters and the support checks both read state fixed at construction time. Each get...Instance
 * call looks up the incoming object's UUID in the matching table, loads that class by name, calls
 * its one-argument constructor with the original object and returns the result. An unknown UUID or
 * any reflective failure returns the caller's object unchanged, and failures are sent to
 * Logger.error.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.AlertNotificationControlPointCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.AppearanceCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BatteryLevelCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BloodPressureFeatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BloodPressureMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BodySensorLocationCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.DeviceNameCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.FirmwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseFeatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.GlucoseMeasurementContextCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HardwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HeartRateControlPointCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HeartRateMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ImmediateAlertLevelCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.IntermediateCuffPressureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.IntermediateTemperatureCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.LinkLossAlertLevelCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ManufacturerNameStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.MeasurementIntervalCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ModelNumberStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.NewAlertCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PeripheralPrefConnParametersCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PeripheralPrivacyFlagCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PnPIDCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ReconnectionAddressCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.RecordAccessControlPointCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.RegulatoryCertificationDataListCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ScanIntervalWindowCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ScanRefreshCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SerialNumberStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ServiceChangedCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SoftwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SupportedNewAlertCategoryCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SupportedUnreadAlertCategoryCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SystemIDCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TemperatureMeasurementCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TemperatureTypeCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TxPowerLevelCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.UnreadAlertStatusCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.CharacteristicPresentationFormatDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.CharacteristicUserDescriptionDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.ClientCharacteristicConfigurationDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.ValidRangeDescriptorImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.AlertNotificationServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.BatteryServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.BloodPressureImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.DeviceInformationImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.GenericAccessImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.GenericAttributeImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.GlucoseImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.HealthThermometerImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.HeartRateImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.ImmediateAlertImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.LinkLossImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.ScanParametersImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service.TxPowerImpl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattProviderService;
import com.zalnoren.mbs.services.btle.GattService;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * Default GATT Provider implementation.<br>
 * Provide the concrete (default) implementation of "bluetooth.le.gatt" services,
 * characteristics and descriptors.
 *
 */
public class DefaultServicesProvider
    implements GattProviderService
{
    /**
     * Map holding the services defined in current implementation.<br>
     * Pairs: [String uuid of the service, String class implementation].<br>
     */
    private Hashtable<String,String> services  =
            new Hashtable<String,String>();

    /**
     * Map holding the characteristics defined in current implementation.<br>
     */
    private Hashtable<String,String> characteristics  =
            new Hashtable<String,String>();

    /**
     * Map holding the descriptors defined in current implementation.<br>
     */
    private Hashtable<String,String> descriptors  =
            new Hashtable<String,String>();

    /**
     * Only the supported services uuids array.
     */
    private String[] servs = null;

    /**
     * Only the supported characteristics uuids array.
     */
    private String[] chars = null;

    /**
     * Only the supported descriptors uuids array.
     */
    private String[] descrs = null;

    /**
     * Default constructor.<br>
     */
    public DefaultServicesProvider() {
        //Build the map: String uuid, String class implementation name
        // only for the Gatt Services with support
        services.put("180F",
                BatteryServiceImpl.class.getName()) ;
        // Each key is a four-hex-digit short UUID string matched with String.equals, so lookups
        // are exact and case sensitive: a caller passing "180f" would not match "180F" and would
        // get its object back unwrapped.
        services.put("180A"
                        ,DeviceInformationImpl.class.getName());
        services.put("1800"
                        ,GenericAccessImpl.class.getName()) ;
        services.put("1801"
                        ,GenericAttributeImpl.class.getName()) ;
        services.put("1802"
                        ,ImmediateAlertImpl.class.getName()) ;
        services.put("1803"
                        ,LinkLossImpl.class.getName()) ;
        services.put("1804"
                        ,TxPowerImpl.class.getName()) ;
        services.put("1811"
                        ,AlertNotificationServiceImpl.class.getName()) ;
        services.put("1810"
                ,BloodPressureImpl.class.getName());
        services.put("1808"
                ,GlucoseImpl.class.getName()) ;
        services.put("1809"
                ,HealthThermometerImpl.class.getName()) ;
        services.put("180D"
                ,HeartRateImpl.class.getName());
        // All thirteen service keys are distinct, so servs ends up with thirteen entries.
        services.put("1813"
                ,ScanParametersImpl.class.getName()) ;

        //Build the map: String uuid, String class implementation name
        // only for the Characteristics with support
        characteristics.put(
                "2A44"
                ,AlertNotificationControlPointCharacteristicImpl.
                    class.getName());
        characteristics.put(
                "2A01"
                ,AppearanceCharacteristicImpl.class.getName());
        characteristics.put(
                "2A19"
                ,BatteryLevelCharacteristicImpl.class.getName());
        characteristics.put(
                "2A49"
                ,BloodPressureFeatureCharacteristicImpl.class.getName());
        characteristics.put(
                "2A35"
                ,BloodPressureMeasurementCharacteristicImpl.class.getName());
        characteristics.put(
                "2A38"
                ,BodySensorLocationCharacteristicImpl.class.getName());
        characteristics.put(
                "2A00"
                ,DeviceNameCharacteristicImpl.class.getName());
        characteristics.put(
                "2A26"
                ,FirmwareRevisionStringCharacteristicImpl.class.getName());
        characteristics.put(
                "2A51"
                ,GlucoseFeatureCharacteristicImpl.class.getName());
        characteristics.put(
                "2A18"
                ,GlucoseMeasurementCharacteristicImpl.class.getName());
        characteristics.put(
                "2A34"
                ,GlucoseMeasurementContextCharacteristicImpl.class.getName());
        characteristics.put(
            "2A27"
            ,HardwareRevisionStringCharacteristicImpl.class.getName());
        characteristics.put(
       "2A39"
       ,HeartRateControlPointCharacteristicImpl.class.getName());
        characteristics.put(
                "2A37"
                ,HeartRateMeasurementCharacteristicImpl.class.getName());
        // A later put with this same key overwrites this class name, so getCharacteristicInstance
        // never builds ImmediateAlertLevelCharacteristicImpl; a "2A06" characteristic is always
        // wrapped with LinkLossAlertLevelCharacteristicImpl.
        characteristics.put("2A06",
                ImmediateAlertLevelCharacteristicImpl.class.getName());
        characteristics.put("2A36",
                IntermediateCuffPressureCharacteristicImpl.class.getName());
        characteristics.put("2A1E",
            IntermediateTemperatureCharacteristicImpl.class.getName());
        // same uuid as the immediate alert level; this entry replaces it
        characteristics.put("2A06",
                LinkLossAlertLevelCharacteristicImpl.class.getName());
        characteristics.put("2A29",
                ManufacturerNameStringCharacteristicImpl.class.getName());
        characteristics.put("2A21",
                MeasurementIntervalCharacteristicImpl.class.getName());
        characteristics.put("2A24",
                ModelNumberStringCharacteristicImpl.class.getName());
        characteristics.put("2A46",
                NewAlertCharacteristicImpl.class.getName());
        characteristics.put("2A04",
                PeripheralPrefConnParametersCharacteristicImpl.class.getName());
        characteristics.put("2A02",
        PeripheralPrivacyFlagCharacteristicImpl.class.getName());
        characteristics.put("2A50",
        PnPIDCharacteristicImpl.class.getName());
        characteristics.put("2A03",
        ReconnectionAddressCharacteristicImpl.class.getName());
        characteristics.put("2A52",
        RecordAccessControlPointCharacteristicImpl.class.getName());
        characteristics.put("2A2A",
                RegulatoryCertificationDataListCharacteristicImpl.class.
                        getName());
        characteristics.put("2A4F",
                ScanIntervalWindowCharacteristicImpl.class.getName());
        characteristics.put("2A31",
                ScanRefreshCharacteristicImpl.class.getName());
        characteristics.put("2A25",
                SerialNumberStringCharacteristicImpl.class.getName());
        characteristics.put("2A05",
                ServiceChangedCharacteristicImpl.class.getName());
        characteristics.put("2A28",
                SoftwareRevisionStringCharacteristicImpl.class.getName());
        characteristics.put("2A47",
                SupportedNewAlertCategoryCharacteristicImpl.class.getName());
        characteristics.put("2A48",
                SupportedUnreadAlertCategoryCharacteristicImpl.class.getName());
        characteristics.put("2A23",
                SystemIDCharacteristicImpl.class.getName());
        characteristics.put("2A1C",
                TemperatureMeasurementCharacteristicImpl.class.getName());
        characteristics.put("2A1D",
        TemperatureTypeCharacteristicImpl.class.getName());
        characteristics.put("2A07",
        TxPowerLevelCharacteristicImpl.class.getName());
        // After this last put the table holds 39 keys from 40 puts, since one key is written
        // twice.
        characteristics.put("2A45",
        UnreadAlertStatusCharacteristicImpl.class.getName());

        //build the map of the proxy descriptor implementation
        //Descriptors
        descriptors.put("2904"
                ,CharacteristicPresentationFormatDescriptorImpl.class.getName());
        descriptors.put("2901"
                ,CharacteristicUserDescriptionDescriptorImpl.class.getName());
        descriptors.put("2902"
                ,ClientCharacteristicConfigurationDescriptorImpl.class.getName());
        // Only these four descriptor keys exist; any other descriptor UUID passes through
        // newDescriptorImpl unwrapped.
        descriptors.put("2906"
                ,ValidRangeDescriptorImpl.class.getName());
        //get the uuid array of services
        servs = services.keySet().toArray(new String[0]);
        //get the uuid array of characteristics
        chars = characteristics.keySet().toArray(new String[0]);
        // toArray with a zero-length argument allocates a new String[] sized to the key count and
        // filled in Hashtable iteration order, not insertion order; nothing in this class changes
        // the maps afterwards, so the arrays and maps stay in step.
        descrs = descriptors.keySet().toArray(new String[0]);

    }

    /**
     * {@inheritDoc}
     */
    public String[] getServiceUUIDs() {
        // Returns the stored field itself, not a copy, so every caller shares one array; a write
        // into it would be seen by later callers but not by isServiceSupported, which reads the
        // map.
        return servs;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getCharacteristicUUIDs() {
        // Also the stored array itself, holding the 39 distinct characteristic UUIDs in hash
        // order.
        return chars;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getDescriptorUUIDs() {
        // Returns the stored four-entry descriptor array directly, shared by all callers.
        return descrs;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isServiceSupported(String uuid) {
      // Hashtable.containsKey throws NullPointerException for a null uuid, so callers must not
      // pass null.
      return services.containsKey(uuid);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCharacteristicSupported(String uuid){
        // The answer comes only from containsKey: a hit returns true on the first pass, while a
        // miss repeats the same lookup once per entry, so a miss on the 39-key table costs 39
        // lookups before false. An empty map skips the body and yields false, and a null uuid
        // throws NullPointerException on the first pass.
        for (int i = 0 ; i < this.characteristics.size() ; i++){
            if (characteristics.containsKey(uuid)){
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDescriptorSupported(String uuid) {
        // Works like the characteristic check: a miss on the four-entry table runs containsKey
        // four times before returning false.
        for (int i =0; i<this.descriptors.size();i++)
        {
            if (descriptors.containsKey(uuid)){
                return true;
            }
        }
        return false;
    }

    /**
    * {@inheritDoc}
     */
    public GattService getServiceInstance(GattService service) {
        // Each call builds a new wrapper and nothing is cached, so two calls with the same service
        // give two distinct wrapper objects around it.
        return newServiceImpl(service);
    }

    /**
     * {@inheritDoc}
     */
    public GattCharacteristic getCharacteristicInstance(GattCharacteristic
                                                characteristic) {
        // Callers must be ready to receive either a wrapper or their own argument back, depending
        // on the UUID and on whether reflection succeeded.
        return newCharacteristicImpl(characteristic);
    }

    /**
     * {@inheritDoc}
     */
    public GattDescriptor getDescriptorInstance(GattDescriptor descriptor) {
        // Unlike the service and characteristic paths, a null descriptor is allowed here and comes
        // back as null.
        return newDescriptorImpl(descriptor);
    }

     /**
     * Tries to wrap the service instance with the
     * class which implements GattService interface.
     * @param service -  the target of the wrap
     * @return the wrapper object if the parameter service
     * is implemented else the target parameter itself
     */
    private GattService newServiceImpl(GattService service){

        // A null service throws NullPointerException here before any lookup; a null UUID would
        // also throw, inside Hashtable.get.
        String uuid = service.getUuid();
        //get the name of the wrapper class
        String serviceClassImpl = services.get(uuid);
        // A missing entry is the only case that skips reflection entirely.
        if (serviceClassImpl != null){
            try   {
                // Class.forName resolves the name through the class loader of
                // DefaultServicesProvider, so every listed class must be visible to it.
                Class clazz = Class.forName(serviceClassImpl);

                // The wrapper must declare a public constructor with exactly one parameter of type
                // GattService; a constructor taking a subtype or extra arguments is not found and
                // ends in NoSuchMethodException.
                Constructor constr = clazz.getConstructor(
                        new Class[]{GattService.class});
                //try to create a new instance of the wrapper
                //class passing the service to be wrapped
                return (GattService)constr.newInstance(
                        new Object[]{service});
            }
            catch (Exception e){
                // Any Exception lands here, including ClassNotFoundException,
                // InvocationTargetException from a throwing constructor and ClassCastException
                // from the cast; Errors such as ExceptionInInitializerError are not Exceptions and
                // reach the caller.
                Logger.error("Failed to instantiate GattService Impl:"+uuid,e);
                // Returning the unwrapped service keeps the caller working; the log line is
                // dropped when Logger holds no log, as before Activator.start or after stop.
                return service;
            }
        }else{
            // Unmapped services come back as the same reference that was passed in.
            return service;
        }
    }

    /**
     * Tries to wrap the characteristic instance with the
     * class which implements GattCharacteristic interface.
     * @param characteristic -  the target of the wrap
     * @return the wrapper object if the parameter characteristic
     * is implemented else the target parameter itself
     */
    private GattCharacteristic newCharacteristicImpl(GattCharacteristic
                                                characteristic)
    {
        // As with services, a null characteristic or a null UUID throws NullPointerException, here
        // or in Hashtable.get.
        String uuid = characteristic.getUuid();
        //get the name of the wrapper class
        String characteristicClassImpl = characteristics.get(uuid);
        if (characteristicClassImpl != null){
            try   {
                // For "2A06" this loads LinkLossAlertLevelCharacteristicImpl, the surviving value
                // for that key.
                Class clazz = Class.forName(characteristicClassImpl);

                // The wrapper needs a public constructor taking exactly one GattCharacteristic;
                // otherwise the catch below applies.
                Constructor constr = clazz.getConstructor(
                        new Class[]{GattCharacteristic.class});
                //try to create a new instance of the wrapper class
                //passing the characteristic to be wrapped
                return (GattCharacteristic)constr.newInstance(
                        new Object[]{characteristic});
            }
            catch (Exception e){
                // Example: a failure for "2A06" logs "Failed to instantiate GattCharacteristic
                // Impl:2A06" together with the cause, then the original characteristic is
                // returned.
                Logger.error("Failed to instantiate GattCharacteristic Impl:"+uuid
                        ,e);
                return characteristic;
            }
        }
        else{
            // Unmapped characteristic UUIDs return the argument itself, the same as after a
            // failure.
            return characteristic;
        }
    }

    /**
     * Tries to wrap the descriptor instance with the
     * class which implements GattDescriptor interface.
     * @param descriptor -  the target of the wrap
     * @return the wrapper object if the parameter descriptor
     * is implemented else the target parameter itself
     */
    private GattDescriptor newDescriptorImpl(GattDescriptor descriptor) {
        // Checking null before getUuid means this path cannot raise the NullPointerException the
        // other two paths raise on null input.
        if (descriptor == null){
            return null;
        }
        // A non-null descriptor whose UUID is null still throws inside Hashtable.get.
        String uuid = descriptor.getUuid();
        //get the name of the wrapper class
        String descriptorClassImpl = descriptors.get(uuid);
        if (descriptorClassImpl != null){
            try   {
                // The class name comes only from the four-entry descriptor map, so only those four
                // classes can be loaded here.
                Class clazz = Class.forName(descriptorClassImpl);

                // The wrapper needs a public constructor with exactly one GattDescriptor
                // parameter.
                Constructor constr = clazz.getConstructor(
                        new Class[]{GattDescriptor.class});
                //try to create a new instance of the wrapper class
                //passing the descriptor to be wrapped
                return (GattDescriptor)constr.newInstance(
                        new Object[]{descriptor});
            }
            catch (Exception e){
                // Same fallback as the other paths: the message and cause go to Logger.error,
                // which does nothing while its log is null.
                Logger.error("Failed to instantiate GattDescriptor Impl:"+uuid
                        ,e);
                // The caller gets its own descriptor back, so a failed wrap does not look
                // different from an unmapped UUID except in the log.
                return descriptor;
            }
        }
        else{
            // Any descriptor UUID outside the four registered keys returns the argument itself.
            return descriptor;
        }
    }
}
