package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.util.measurements.Measurements;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Responsible to create and add measure operations for some work from DA. This is used for
 * <i>profiling</i> of the concrete implementation of the HA and HA-D.
 */
public class HDMMeasurementsImpl implements HDMMeasurements,
                        ServiceTrackerCustomizer
{

    // The BC instance which is used in the service trackers
    private BundleContext bc;
    
    // The service tracker which was created to track
    // the MS
    private ServiceTracker tracker;
    
    // The tracked MS service instance
    private Measurements measurementService;
    
    // The service reference for the MS service
    private ServiceReference measureServiceRef;

    /**
     * Constructor.
     * 
     * @param bc the bundle context instance which is used to create the
     *            service trackers
     */
    public HDMMeasurementsImpl(BundleContext bc) {
        // Kept because addingService and removeService need it later to get and release the
        // tracked service.
        this.bc = bc;
        // The tracker uses this instance as its customizer, so addingService may be called back
        // before the constructor returns, once open() finds a registered service.
        tracker = new ServiceTracker(bc, Measurements.class.getName(), this);
        tracker.open();
    }
    
    /**
     * Deactivate all operations which are initialized by this class.
     * This can be done by release of all service trackers created
     * for the services MS.
     */
    public void stop() {
        // The tracker is closed before the fields are cleared, so no later addingService call can
        // set them again after stop. Closing the tracker may already call removedService, which
        // then clears the fields itself.
        tracker.close();
        // Covers the case where the tracker did not call removedService, so the held reference is
        // still released.
        removeService();
    }
    
    /**
     * This method releases the service reference of the 
     * used services and remove them from the internal
     * fields of this class
     */
    private void removeService() {
        // Null when no service was ever taken or it was already released, which makes a second
        // call a no-op.
        if (measureServiceRef != null) {
            try {
                // The bundle context throws IllegalStateException once the bundle is stopped. In
                // that case the reference is dropped anyway.
                bc.ungetService(measureServiceRef);
            } catch (IllegalStateException ise) {
            }
            measureServiceRef = null;
        }
        
        // Cleared even without a reference, so every measure call returns early from now on.
        measurementService = null;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.da.internal.HDMMeasurements#measureNow(int, java.lang.String, java.lang.String, java.lang.String)
     */
    public void measureNow(int eventType, String arg1, String arg2, String arg3) {
        // Without a tracked measurement service every event is dropped, and nothing is formatted.
        if (measurementService == null) {
            return;
        }
        
        // Odd codes mark the begin of an operation and the next even code marks its end, for
        // example 1 and 2 for a property, 3 and 4 for an operation.
        switch(eventType) {
        case 1:
            // The flags are (isBegin, isProperty), so case 1 is the begin of a property set.
            measureDCOPropertyOrDCOOperation(arg1, arg2, arg3, true, true);
            break;
            
        case 2:
            measureDCOPropertyOrDCOOperation(arg1, arg2, arg3, false, true);
            break;
            
        case 3:
            measureDCOPropertyOrDCOOperation(arg1, arg2, arg3, true, false);
            break;
            
        case 4:
            measureDCOPropertyOrDCOOperation(arg1, arg2, arg3, false, false);
            break;
            
        case 9:
            measureValidateDeviceProperty(arg1, arg2, arg3, true);
            break;

        case 10:
            measureValidateDeviceProperty(arg1, arg2, arg3, false);
            break;
            
        case 17:
            measureValidateZoneProperty(arg1, arg2, arg3, true);
            break;

        case 18:
            measureValidateZoneProperty(arg1, arg2, arg3, false);
            break;

        // Unknown codes, including codes that belong to the other measureNow overloads, are
        // ignored without error.
        default:
            // There is not handler for the given type
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.da.internal.HDMMeasurements#measureNow(int, java.lang.String, java.lang.Object, java.lang.Object)
     */
    public void measureNow(int eventType, String arg1, Object arg2, Object arg3) {
        // Codes 5 and 6 carry Object arguments but are cast to String, so a caller passing any
        // other type gets a ClassCastException.
        if (measurementService == null) {
            return;
        }
        
        switch(eventType) {
        case 5:
            // The casts fail only for non-String values. A null passes through and is appended as
            // "null" except for dc.
            measureDCOPropertyChanged(arg1, (String) arg2, (String) arg3);
            break;
            
        case 6:
            measureHomeDeviceEvent(arg1, (String) arg2);
            break;

        default:
            // There is not handler for the given type
        }
    }
    
    /**
     * Measure an operation which is related to SERVICE and DC of the given device
     * 
     * @param deviceUID UID of the device which is related to the operation
     * @param dc of the device which is related to the operation
     * @param operationName the name of the DCO Operation or the DCO Property
     * @param isBegin flag which indicate is this begin of the operation
     * @param isProperty flag which indicate is this DCO Property or DCO Operation
     */
    private void measureDCOPropertyOrDCOOperation(String deviceUID, String dc,
            String operationName, boolean isBegin, boolean isProperty) 
    {
        // The field is copied to a local so that a concurrent removeService cannot null it between
        // the check and the call.
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        // Result, for example: "begin device.setDCOProperty UID:d1 DC:dc1 property:p ". There is
        // no serviceID because null is passed.
        String measurementText = createMeasurementText(isProperty ? "setDCOProperty"
                : "invokeDCOOperation", "device", null, deviceUID, dc, operationName,
                isBegin, isProperty);
        measurements.measureNow("DA", measurementText);
    }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.da.internal.HDMMeasurements#measureNow(int, java.lang.String, java.lang.String)
     */
    public void measureNow(int opCode, String arg1, String arg2) {
        if (measurementService == null) {
            return;
        }
        
        // Begin and end pairs are 7/8 device, 15/16 zone, 23/24 device available.
        switch(opCode) {
        case 7:
            measureValidateDeviceAddingProperties(arg1, arg2, true);
            break;

        case 8:
            measureValidateDeviceAddingProperties(arg1, arg2, false);
            break;
            
        case 15:
            measureValidateZoneAddingProperties(arg1, arg2, true);
            break;

        case 16:
            measureValidateZoneAddingProperties(arg1, arg2, false);
            break;

        case 23:
            measureAddDeviceAvailable(arg1, arg2, true);
            break;

        case 24:
            measureAddDeviceAvailable(arg1, arg2, false);
            break;
            
        default:
            // There is not handler for the given type
        }
    }

    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a new added HA-D Zone and its properties.
     * 
     * @param zoneUID the UID of the validated zone
     * @param serviceID the configuration UID of the service for working with the operation
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateZoneAddingProperties(String zoneUID,
            String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateAddingProperties",
                "zone", serviceID, zoneUID, null, null, isBegin, false);
        measurements.measureNow("DA", measurementText);
    }
    
    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a new added HA-D Device and its properties.
     * 
     * @param deviceUID the UID of the validated device
     * @param serviceID the configuration UID of the service for working with the operation
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateDeviceAddingProperties(String deviceUID,
            String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateAddingProperties",
                "device", serviceID, deviceUID, null, null, isBegin, false);

        measurements.measureNow("DA", measurementText);        
    }
    
    
    /**
     * Measure an operation which is of the SERVICE responsible for the
     * adding device.
     * 
     * @param deviceUID the UID of the device which is added to the platform
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureAddDeviceAvailable(String deviceUID, String serviceID,
            boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        // The target is null, so the text starts "begin deviceAvailable " with no "target."
        // prefix.
        String measurementText = createMeasurementText("deviceAvailable", null,
                serviceID, deviceUID, null, null, isBegin, false);
        measurements.measureNow("DA", measurementText);
    }
    
    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D Zone property.
     * 
     * @param zoneUID the UID of the parent zone
     * @param operationName the name of the validated feature
     * @param serviceID the configuration UID of the service for working with the operation
     * or the DCO Operation
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateZoneProperty(String zoneUID,
            String operationName, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        // A null dc is passed, so the DC element is left out and the text ends with
        // "property:{name} ".
        String measurementText = createMeasurementText("validateProperty", "zone",
                serviceID, zoneUID, null, operationName, isBegin, true);
        
        measurements.measureNow("DA", measurementText);
    }
    
    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D device property.
     * 
     * @param deviceUID the UID of the parent device
     * @param operationName the name of the validated feature
     * @param serviceID the configuration UID of the service for working with the operation
     * or the DCO Operation
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateDeviceProperty(String deviceUID,
            String operationName, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateProperty", "device",
                serviceID, deviceUID, null, operationName, isBegin, true);
        
        measurements.measureNow("DA", measurementText);
    }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.da.internal.HDMMeasurements#measureNow(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void measureNow(int eventType, String deviceUID,
            String dc, String dcName, String serviceID) {
        if (measurementService == null) {
            return;
        }
        
        // The first argument is named deviceUID, but for codes 19 to 22 it carries the zone UID.
        switch(eventType) {
        // Codes 11 to 14 are device DCO checks, 19 to 22 zone DCO checks, and 25/26 the DCO
        // property modify. Each pair is begin then end.
        case 11:
            measureValidateDeviceDCOProperty(deviceUID, dc, dcName, serviceID, true);
            break;

        case 12:
            measureValidateDeviceDCOProperty(deviceUID, dc, dcName, serviceID, false);
            break;
        
        case 13:
            measureValidateDeviceDCOOperation(deviceUID, dc, dcName, serviceID, true);
            break;

        case 14:
            measureValidateDeviceDCOOperation(deviceUID, dc, dcName, serviceID, false);
            break;
        
        case 19:
            measureValidateZoneDCOProperty(deviceUID, dc, dcName, serviceID, true);
            break;

        case 20:
            measureValidateZoneDCOProperty(deviceUID, dc, dcName, serviceID, false);
            break;
        
        case 21:
            measureValidateZoneDCOOperation(deviceUID, dc, dcName, serviceID, true);
            break;

        case 22:
            measureValidateZoneDCOOperation(deviceUID, dc, dcName, serviceID, false);
            break;
            
        case 25:
            measureModifyDCOProperty(deviceUID, dc, dcName, serviceID, true);
            break;
            
        case 26:
            measureModifyDCOProperty(deviceUID, dc, dcName, serviceID, false);
            break;
           
        default:
            // There is not handler for the given type
        }
    }

    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D device DCO Property and its properties.
     * 
     * @param deviceUID the UID of the parent device
     * @param dc of the parent device
     * @param property the name of the DCO Property
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateDeviceDCOProperty(String deviceUID, String dc,
            String property, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateDCOProperty", "device",
                serviceID, deviceUID, dc, property, isBegin, true);
        
        measurements.measureNow("DA", measurementText);
    }

    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D device DCO Operation .
     * 
     * @param deviceUID the UID of the parent device
     * @param dc of the parent device
     * @param operation the name of the DCO Operation
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateDeviceDCOOperation(String deviceUID,
            String dc, String operation, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        // isProperty is false, so the name is tagged "operation:" instead of "property:".
        String measurementText = createMeasurementText("validateDCOOperation", "device",
                serviceID, deviceUID, dc, operation, isBegin, false);
        
        measurements.measureNow("DA", measurementText);
    }

    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D zone DCO Property and its properties.
     * 
     * @param deviceUID the UID of the parent zone
     * @param dc of the parent zone
     * @param property the name of the DCO Property
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateZoneDCOProperty(String deviceUID, String dc,
            String property, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateDCOProperty", "zone",
                serviceID, deviceUID, dc, property, isBegin, true);
        
        measurements.measureNow("DA", measurementText);
    }

    /**
     * Measure an operation which is of the SERVICE responsible for the
     * validation a HA-D Zone DCO Operation .
     * 
     * @param deviceUID the UID of the parent zone
     * @param dc of the parent zone
     * @param operation the name of the DCO Operation
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureValidateZoneDCOOperation(String deviceUID, String dc,
            String operation, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("validateDCOOperation", "zone",
                serviceID, deviceUID, dc, operation, isBegin, false);
        
        measurements.measureNow("DA", measurementText);
    }
    
    /**
     * Measure an operation which is of the SERVICE responsible for the
     * modify DCO Property and its properties in registry.
     * 
     * @param deviceUID the UID of the parent device
     * @param dc of the parent device
     * @param property the name of the modified DCO Property
     * @param serviceID the configuration UID of the service which add the device
     * @param isBegin flag which indicate is this begin of the operation
     */
    private void measureModifyDCOProperty(String deviceUID, String dc,
            String property, String serviceID, boolean isBegin) {
        Measurements measurements = measurementService;
        if (measurements == null) {
            return;
        }
        
        String measurementText = createMeasurementText("modifyDCOProperty", "device",
                serviceID, deviceUID, dc, property, isBegin, true);
        
        measurements.measureNow("DA", measurementText);
    }
    
    /**
     * Log the given measurement text to the MS service 
     * 
     * @param measurementText text which will be logged to the MS
     */
    private void measureNow(String measurementText) {
        // This is the same local-copy guard as the other methods. The two event methods below rely
        // on it because their dispatcher checked the field only before formatting.
        Measurements measurements = measurementService;
        if (measurements != null) {
            measurements.measureNow("DA", measurementText);
        }
    }
    
    /**
     * Measure an event when DCO property is changed.
     * 
     * @param propertyName the name of the changed DCO property
     * @param feature the UID of the parent feature
     * @param dc DC of the changed property
     */
    private void measureDCOPropertyChanged(String propertyName, String feature,
            String dc) {
        StringBuffer textBuff = new StringBuffer("dcoPropertyChanged.");
        textBuff.append(propertyName);
        textBuff.append(' ');
        textBuff.append(feature);
        
        // Only dc is optional here. A null propertyName or feature is appended as the text "null".
        if (dc != null) {
            textBuff.append(' ');
            textBuff.append(dc);
        }
        measureNow(textBuff.toString());
    }
    
    /**
     * Measure an event which is posted by DA core.
     * 
     * @param eventType the topic of the posted event
     * @param deviceUID the UID of the related device, may be null
     */
    private void measureHomeDeviceEvent(String eventType, String deviceUID) {
        String text;
        if (deviceUID == null) {
            text = "post.homeDeviceEvent " + eventType;
        } else {
            // For example, with event "added" and UID "d1" the result is "post.homeDeviceEvent
            // added d1".
            text = "post.homeDeviceEvent " + eventType + ' ' + deviceUID;
        }
        
        measureNow(text);
    }
    
    /**
     * Create a text for measurements. 
     * For example: <code>
     * begin/end {target}.{method} serviceID:{serviceID} UID:{uid} DC:{dc} property/operation:{name}
     * </code>
     * 
     * @param method or event name
     * @param target attribute, device, zone
     * @param serviceID ID of the service which has invoke the method
     * @param uid UID of the target
     * @param dc of the target property, operation, etc.
     * @param name name of the property or operation
     * @param isBegin flag which indicate is it begin or an end
     * @param isProperty flag which indicate that the method is for DCO property
     * or operation
     * @return the generated measurement text
     */
    private static String createMeasurementText(String method, String target,
            String serviceID, String uid, String dc, String name,
            boolean isBegin, boolean isProperty) {
        // 128 is only an initial capacity, and StringBuffer grows if the text is longer.
        StringBuffer textBuff = new StringBuffer(128);
        textBuff.append(isBegin ? "begin " : "end ");
        
        if (target == null) {
            textBuff.append(method);
            textBuff.append(' ');
        } else {
            // e.g. begin/end device.setDCOProperty
            textBuff.append(target);
            textBuff.append('.');
            textBuff.append(method);
            textBuff.append(' ');
        }
        
        // Each present element ends with a space, so the result always has a trailing space. Null
        // elements are skipped without leaving a gap.
        if (serviceID != null) {
            // this argument is not always required
            createMeasurementTextElement(textBuff, "serviceID:", serviceID);
        }
        
        if (uid != null) {
            createMeasurementTextElement(textBuff, "UID:", uid);
        }
        
        if (dc != null) {
            createMeasurementTextElement(textBuff, "DC:", dc);
        }
        
        if (name != null) {
            // The same isProperty flag decides the method name in
            // measureDCOPropertyOrDCOOperation, so the two stay consistent.
            createMeasurementTextElement(textBuff, isProperty ? "property:"
                    : "operation:", name);
        }
        
        return textBuff.toString();
    }
    
    /**
     * Append to the given string buffer the key and value pair
     * with space as separator.
     * 
     * @param textBuff string buffer in which will appended
     * the given key and value
     * @param key the added key
     * @param value the value which is corespond to the key
     */
    private static void createMeasurementTextElement(StringBuffer textBuff,
            String key, String value) {
        textBuff.append(key);
        textBuff.append(value);
        textBuff.append(' ');
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference serviceRef) {
        Object service;
        try {
            // If the bundle context is no longer valid, returning null tells the tracker not to
            // track this reference.
            service = bc.getService(serviceRef);
        } catch (IllegalStateException ise) {
            return null;
        }

        // Guards against an object that is not a Measurements, for example one from another class
        // space. Returning null keeps the tracker from holding it.
        if (service instanceof Measurements) {
            // With several registered services, the last one added wins, and the earlier reference
            // is overwritten without being released.
            measureServiceRef = serviceRef;
            measurementService = (Measurements) service;
            return service;
        }
        // this service should not be tracked by
        // the current instance, so return null
        // which means that there is not service for tracking
        return null;
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference serviceRef, Object serviceObj) {
        // There is nothing to do
    }

    /* (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference serviceRef, Object serviceObj) {
        // Only the service currently in use clears the fields. Removing a service that was
        // replaced earlier leaves the current one in place.
        if (serviceObj == measurementService) {
            removeService();
        }
    }

}
