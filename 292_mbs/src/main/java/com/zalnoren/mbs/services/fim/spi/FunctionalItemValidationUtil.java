package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.impl.services.fim.Activator;
import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * This util class contains some of FIM validation methods.
 */
public final class FunctionalItemValidationUtil {
    
    /**
     * Hidden constructor.
     */
    private FunctionalItemValidationUtil() {
    }
    
    /**
     * @return true if validation is enabled, false otherwise
     */
    public static boolean isValidationOn() {
        return Activator.validationEnabled;
    }
    
    /**
     * Validates the specified attributes for the specified functional item. If errorMsg is null - the
     * validation is successful, if it is not null it is a runtime exception message. Currently validation
     * checks for: non-null Map, non-null values in Map, right key names and values only of primitive types
     * (or similar) like Integer, Long, etc.<br>
     * 
     * @param attributes the attributes of the functional item. 
     * @return null or specific error message of exception to be thrown
     */
    public static String validateAttributes(FunctionalItem fi,
            Map<String,?> attributes) {
        // Checks stop at the first failure and return its message, so only one problem is
        // reported.
        if (attributes == null) {
            return "Null attributes not allowed for " + printUID(fi.getUID());
        }
        else if (TypeUtil.contains(attributes, null)) {
            return printUID(fi.getUID()) + " attributes could not contain 'null' values";
        }
        for (Map.Entry<String,?> attribute : attributes.entrySet()) {
            String attributeName = attribute.getKey();
            // Reserved event keys are forbidden because event building would overwrite them
            // anyway.
            if ("uid".equals(attributeName)
                    || "name".equals(attributeName)
                    || "tags".equals(attributeName)) {
                return printUID(fi.getUID()) + " attributes could not contain preserved attribute key '"
                        + attributeName + '\'';
            } 
            if ("timestamp".equals(attributeName)) {
                return printUID(fi.getUID()) + " attributes could not contain preserved key used in FIM events '"
                        + attributeName + '\'';
            }
            // Only values built from general types, arrays, collections and maps of them are
            // allowed.
            if (isBeanValue(attribute.getValue())) {
                return printUID(fi.getUID()) + " attributes contains attribute '" + attribute +
                        "' with unsupported type";
            }
        }
        // Factories are recognized by their runtime class, so the rule applies to any
        // FunctionalItemFactory implementation.
        if (FunctionalItemFactory.class.isAssignableFrom(fi.getClass()) && !attributes
                .containsKey("supportedClasses")) {
            return "Factory '" + fi.getUID() + 
                    "' attributes must contain the mandatory attribute '" + 
                    "supportedClasses" + '\'';
        }
        return null;
    }
    
    /**
     * Validates the specified tags for the specified functional item. If errorMsg is null - the
     * validation is successful, if it is not null it is a runtime exception message. 
     * Currently validates only for null values in tags set.
     * 
     * @param uid the uid of the functional item.
     * @param tags the tags of the functional item. 
     */
    public static String validateTags(String uid,
            Set<String> tags) {
        if (tags == null) {
            return "Null tags not allowed for " + printUID(uid);
        }
        else if (TypeUtil.contains(tags, null)) {
            return "Tags null elements not allowed for " + printUID(uid);
        }
        return null;
    }
    
    /**
     * Validates the specified objectClasses for the specified functional item. If errorMsg is null - the
     * validation is successful, if it is not null it is a runtime exception message.  
     * 
     * @param uid the uid of the functional item.
     * @param objectClasses the object classes of the functional item. 
     */
    public static String validateObjectClasses(String uid,
            List<String> objectClasses) {
        if (objectClasses == null || objectClasses.isEmpty()) {
            // The UID prefix already ends with a space, so no separator is added here.
            return printUID(uid) + "has no objectClasses";
        }
        else {
            // Only the last entry is checked, and it must be exactly the FunctionalItem interface
            // name.
            String lastOC = objectClasses.get(objectClasses.size() - 1);
            if (!FunctionalItem.class.getName().equals(lastOC)) {
                return "Last objectClass for " + 
                        printUID(uid) + "must be " + FunctionalItem.class.getName();
            }
        }
        return null;
    }
    
    /**
     * Validates the tags, attributes and persistable properties of the specified functional item.
     * 
     * @param item the functional item
     * @param bundleContext the bundle context; not used by this validation.
     */
    public static void validateFI(AbstractFunctionalItem item,
            BundleContext bundleContext) {
        String status = validateTags(item.getUID(), item.getTags());
        if (status != null) {
            // Tags are validated before attributes, so a bad tag set hides attribute errors.
            Activator.throwRuntimeException(status, Log.VALIDATION);
        }
        
        status = validateAttributes(item, item.getAttributes());
        if (status != null) {
            Activator.throwRuntimeException(status, Log.VALIDATION);
        }
        
        validatePersistableProperties(item);
    }
    
    /**
     * Validates if all persistable properties are part of the functional item. Checks additionally if the 
     * property is eventable, otherwise logs as a warning failed validation only.
     * 
     * @param fi a functional item to be validated.
     */
    static void validatePersistableProperties(AbstractFunctionalItem fi) {
        String[] persitableProperties = fi.getPersistableProperties();
        // Items without persistable properties pass without looking at metadata.
        if (persitableProperties == null || persitableProperties.length == 0) {
            return;
        }
        Map<String,PropertyMetadata> props = fi.getItemMetadata().getProperties();
        String uid = fi.getUID();
        // Having persistable properties but no property metadata is fatal; the per-property cases
        // below only warn.
        if (props == null || props.isEmpty()) {
            Activator.throwRuntimeException(
                    printUID(uid) + "specifies persistable properties but they are no Functional Item properties", 
                    Log.VALIDATION);
        }
        for (String prop : persitableProperties) {
            if (prop == null) {
                // Null names in the persistable list are silently ignored.
                continue;
            }
            PropertyMetadata pmd = props.get(prop);
            if (pmd == null) {
                Log.warningValidation(printUID(uid) + "has no property '" + prop + "'.");
            }
            else {
                if (!pmd.getEventable()) {
                    Log.warningValidation("Persistable property '" + prop +
                            "' should be eventable for " + printUID(uid) + '.');
                }
            }
        }
    }
    
    /**
     * Prints the UID in specific format.
     */
    static String printUID(String uid) {
        // The trailing space lets callers append text directly.
        return "FunctionalItem '" + uid + "' ";
    }
    
    /**
     * Checks whether specified object contains bean values. 
     * 
     * @param value the specified object to be checked for containing bean values or not.
     * @return whether specified object contains bean values
     */
    public static boolean isBeanValue(Object value) {
        // Null counts as non-bean so null elements inside collections or maps pass.
        if (value == null) {
            return false;
        }
        Class valueClass = value.getClass();
        // Arrays of general types are accepted here via the component type, before the array
        // branch.
        if (isGeneralTypeClass(valueClass)) {
            return false;
        }
        else if (valueClass.isArray()) {
            // Other arrays return true unless they are arrays of maps or collections.
            return isSupportedNonPrimitiveArray(value);
        }
        else if (Collection.class.isAssignableFrom(valueClass)) {
            // A collection is a bean value if any element is, recursively.
            Iterator<?> iter = ((Collection<?>) value).iterator();
            while (iter.hasNext()) {
                if (isBeanValue(iter.next())) {
                    return true;
                }
            }
            return false;
        }
        else if (Map.class.isAssignableFrom(valueClass)) {
            Set<Entry<Object,Object>> elements = ((Map<Object,Object>) value).entrySet();
            Iterator<Entry<Object,Object>> iterator = elements.iterator();
            Entry<Object,Object> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                // Both keys and values are checked, recursively.
                if (isBeanValue(entry.getKey()) || isBeanValue(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }
        // Any other class is treated as a bean value.
        return true;
    }

    /**
     * Checks whether the parameter class represents a value type which is general type in FIM. 
     * General types are: primitives, Boolean, String, Character, numeric types
     * and Enum children, as well as arrays of them.
     * 
     * @param clazz the class to be checked
     * @return true if the class represents a value type with such types, otherwise false.
     */
    static boolean isGeneralTypeClass(Class clazz) {
        if (clazz.isPrimitive() || clazz == Boolean.class || clazz == String.class
                    || clazz == Character.class || MetadataUtil.isNumeric(clazz)
                    || Enum.class.isAssignableFrom(clazz)) {
            return true;
        }
        else if (clazz.isArray()) {
            // Recurses on the component type, so nested arrays like int[][] are accepted.
            return isGeneralTypeClass(MetadataUtil.getComponentType(clazz));
        }
        return false;
    }

    /**
     * Checks whether the passed array value holds bean values. Arrays of maps or collections are bean values
     * only if an element is; any other array of non-general type is a bean value.
     * 
     * @param value array value to be checked
     * @return whether passed array value holds bean values
     */
    private static boolean isSupportedNonPrimitiveArray(Object value) {
        // Only arrays whose runtime type is a Map or Collection array are inspected element-wise;
        // an Object[] holding maps is a bean value.
        if (value instanceof Map[]) {
            Map[] maps = (Map[]) value;
            for (int i = 0; i < maps.length; i++) {
                if (isBeanValue(maps[i])) {
                    return true;
                }
            }
            return false;
        }
        else if (value instanceof Collection[]) {
            Collection[] collections = (Collection[]) value;
            for (int i = 0; i < collections.length; i++) {
                if (isBeanValue(collections[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
