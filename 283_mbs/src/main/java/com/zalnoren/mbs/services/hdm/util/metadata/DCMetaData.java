package com.zalnoren.mbs.services.hdm.util.metadata;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.LoadClassImpl;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.impl.services.hdm.util.metadata.MetaDataImpl;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * A class that holds metadata for a given device class (short and full names,
 * description, parent device classes, properties and operations metadata).
 */

public class DCMetaData {
    
    /**
     * Resolved once when the class is initialized; a missing Actuator class surfaces as
     * NoClassDefFoundError from classForName, so DCMetaData itself fails to initialize.
     */
    private static final Class ACTUATOR = DCMetaData.actuatorClass == null 
            ? (DCMetaData.actuatorClass = classForName("com.zalnoren.mbs.services.hdm.Actuator"))
            : DCMetaData.actuatorClass;
            
    /**
     * Same as ACTUATOR: the Sensor interface is loaded once and kept, so getInherited can skip it
     * by identity comparison.
     */
    private static final Class SENSOR = DCMetaData.sensorClass == null
            ? (DCMetaData.sensorClass = classForName("com.zalnoren.mbs.services.hdm.Sensor"))
            : DCMetaData.sensorClass;
            
    private String shortName;
    private String fullName;
    private String description;
    private String[] inherited;
    private Map propertiesMetaData;
    private Map operationsMetaData;    
    
    private DCMetaData() {}
    
    /**
     * Gets the metadata for a given device class.
     *  
     * @param deviceClass The metadata for the device class is fetched.
     * @return The fetched metadata.
     */
    public static DCMetaData getMetaData(String deviceClass) {
        return getMetaData(deviceClass, true); 
    }
    
    /**
     * Gets the metadata for a given device class.
     *  
     * @param deviceClass The metadata for the device class is fetched.
     * @param inclPropsOps If false, the properties and operations metadata
     * will not be fetched. Otherwise, it will be fetched.
     * @return The fetched metadata.
     */
    public static DCMetaData getMetaData(String deviceClass, 
            boolean inclPropsOps) {
        return getMetaDataSecure(deviceClass, null, Boolean.valueOf(inclPropsOps));
    }

    /**
     * Gets the metadata for a given device class type: the OCD of the pid
     * deviceClass + '.' + dcType, or of the device class if there is none.
     *
     * @param deviceClass The metadata for the device class is fetched.
     * @param dcType The device class type, or null for the device class itself.
     * @param inclPropsOps If false, the properties and operations metadata
     * will not be fetched. Otherwise, it will be fetched.
     * @return The fetched metadata.
     */
    public static DCMetaData getMetaDataSecure(String deviceClass, String dcType,
            Boolean inclPropsOps) {
        if (deviceClass == null) {
            Activator.throwIllegalArgumentException( 
                    "The device class must not be null", "dc.metadata"); // NOI18N
        }
        // A result object is always returned, even for an unknown device class; callers tell the
        // cases apart by the null fields.
        DCMetaData metaData = new DCMetaData();
        
        // get the OCD for this device class
        ObjectClassDefinition ocd = dcType == null ? null : Activator.metadata.getOCD(deviceClass + '.' + dcType);
        if (ocd == null) {
            ocd = Activator.metadata.getOCD(deviceClass);
        }
        
        // An unknown device class is not an error here: only the names from the OCD are left null,
        // and fullName is still set below.
        if (ocd == null) { // the requested device class does not exist
            metaData.shortName = null;
            metaData.description = null;
        } else { // the requested device class exists
            metaData.shortName = ocd.getName();
            metaData.description = ocd.getDescription();
        }  
        
        // copy the device class 
        metaData.fullName = deviceClass;
        
        // load the request device class
        Class dc = null;
        // Any failure to load the class, including Errors, is logged and swallowed, so the parents
        // and the properties and operations metadata simply stay null.
        try {
            dc = LoadClassImpl.loadClass(deviceClass);
        } catch (Throwable t) {
            Log.errorMetaData(t.getMessage(), t);
        }
        
        // if the request device class exists
        if (dc != null) {
            // set the parent device classes
            metaData.inherited = getInherited(dc);
        } else {
            // establish that no parent device classes are found
            metaData.inherited = null;
        }        
        
        // if the requested device class exists and properties and operations
        // metadata has to be also fetched.
        if (ocd != null && dc != null && inclPropsOps.booleanValue()) {
            // set the properties and operations metadata
            metaData.setDefaultMetaData(dc, getDefaultMetaData(ocd));
        } else { // otherwise properties and operations metadata is missing
            // Null rather than empty maps: callers must treat null as "no metadata" for both the
            // properties and the operations.
            metaData.propertiesMetaData = null;
            metaData.operationsMetaData = null;
        }
        return metaData;
    }
    
    /**
     * Fetches the parent device classes of the specified using Java
     * Reflection API. The Actuator and Sensor interfaces are skipped.
     * @param dc the device class to fetch its parents.
     * @return The parent device classes of the specified, or null if none.
     */
    private static String[] getInherited(Class dc) {
        Vector inherited = new Vector();
        getInherited(dc, inherited);
        // An empty result becomes null, matching the null used for an unloadable class, so callers
        // never see a zero-length array.
        if (inherited.isEmpty()) {
            return null;
        }
    
        String[] result = new String[inherited.size()];
        inherited.toArray(result);
        return result;
    }
    
    /**
     * Fetches the parent device classes of the specified using Java
     * Reflection API. The Actuator and Sensor interfaces are skipped.
     * @param dc the device class to fetch its parents.
     * @param inherited the operation adds the names of all the parent device
     * classes of the specified to this list, unless already contained.
     */
    private static void getInherited(Class dc, Vector inherited) {
        // Only interfaces are walked; a superclass chain is never followed, so parents expressed
        // through class inheritance are not reported.
        Class[] interfaces = dc.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (!interfaces[i].equals(ACTUATOR) 
                && !interfaces[i].equals(SENSOR)) {
                String name = interfaces[i].getName();
                // The contains check stops both duplicates and repeated recursion when several
                // interfaces share a parent; the order is depth first, each parent listed before
                // its own parents.
                if (!inherited.contains(name)) {
                    inherited.addElement(interfaces[i].getName());
                    getInherited(interfaces[i], inherited);
                }
            }
        }
    }
    
    /**
     * Gets the default used metadata for the specified device
     * class object class definition.
     * @param ocd The metadata for this device class is fetched.
     * @return The fetched meta data, keyed by attribute ID, or null if the
     * definition has no attributes.
     */
    private static HashMap getDefaultMetaData(ObjectClassDefinition ocd) {
        // ALL requests required and optional attributes alike, so every attribute of the device
        // class ends up in the result.
        AttributeDefinition[] attribute = ocd
                .getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (attribute == null) {
            return null;
        }

        // The load factor of 1.0 with a capacity equal to the attribute count avoids rehashing
        // while this map is filled.
        HashMap result = new HashMap(attribute.length, 1.0f); 
        for (int i = 0; i < attribute.length; i++) {
            HashMap attributeData = new HashMap(10, 1.0f);
            attributeData.put("description", 
                    attribute[i].getDescription());
                    
            Dictionary properties = null;
            // Only AttributeDefinitionEx carries extra properties; for a plain AttributeDefinition
            // null is passed to copy.
            if (attribute[i] instanceof AttributeDefinitionEx) {
                properties = ((AttributeDefinitionEx)attribute[i]).getProperties();
            }
            
            MetaDataImpl.copy(properties, attributeData);
            // The enum entry is added only when getEnum returns a map, so its absence, not a null
            // value, marks a non-enumerated attribute.
            HashMap enm = MetaDataImpl.getEnum(attribute[i]);
            if (enm != null) {
                attributeData.put("enum", enm);
            }
            // Attributes sharing an ID overwrite each other, so the last one with that ID wins.
            result.put(attribute[i].getID(), attributeData);
        }
        return result;
    }
    
    /**
     * Splits the given metadata into operations metadata (entries whose
     * name matches a method of the device class) and properties metadata.
     * @param dc the device class
     * @param defaultMetaData the metadata to split
     */
    private void setDefaultMetaData(Class dc, HashMap defaultMetaData) {
        // getDefaultMetaData returns null when the OCD has no attributes; both maps are then left
        // null.
        if (defaultMetaData == null){
            propertiesMetaData = null;
            operationsMetaData = null;
            return;
        }
        
        // get methods
        Method[] methods = dc.getMethods();
        
        Iterator it = defaultMetaData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            
            String name = (String) entry.getKey();
            Map metadata = (Map) entry.getValue();
                        
            // determine if it's methods metadata
            boolean isMethod = false;
            // Matching is by name only, among public methods including inherited ones, so an
            // attribute named like any overloaded method counts as an operation.
            for (int m = 0; m < methods.length; m++) {
                if (methods[m].getName().equals(name)) {
                    isMethod = true;
                    break;
                }
            }
            
            if (isMethod) {
                // Maps are created lazily, so a device class with no operations, or with no
                // properties, keeps null for that map.
                if (operationsMetaData == null) {
                    operationsMetaData = new HashMap(4, 1.0f);
                }
                operationsMetaData.put(name, metadata);
            } else {
                if (propertiesMetaData == null) {
                    propertiesMetaData = new HashMap(4, 1.0f);
                }
                propertiesMetaData.put(name, metadata);
            }
        }    
    }    
    
    /**
     * Returns the short name of the device class the metadata 
     * of which was fetched.
     */
    public String getShortName() {
        return shortName;
    }
    
    /**
     * Returns the full name of the device class the metadata 
     * of which was fetched.
     */
    public String getFullName() {
        return fullName;
    }
        
    /**
     * Returns the description of the device class the metadata 
     * of which was fetched.
     */
    public String getDescription() {
        return description;
    }
        
    /**
     * Returns the names of the parent device classes of 
     * the device class the metadata of which was fetched. 
     */
    public String[] getInheritedDeviceClasses() {
        return inherited;
    }

    /**
     * Returns a map containing the properties metadata for the
     * device class the metadata of which was fetched.
     */
    public Map getPropertiesMetaData() {
        return propertiesMetaData;
    }
        
    /**
     * Returns a map containing the operations metadata for the
     * device class the metadata of which was fetched.
     */
    public Map getOperationsMetaData() {
        return operationsMetaData;
    }
   
    static Class actuatorClass;
    static Class sensorClass;    
    
    /**
     * A missing class is reported as an Error so that it can be thrown from a static initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
