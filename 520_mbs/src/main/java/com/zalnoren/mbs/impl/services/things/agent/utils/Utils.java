package com.zalnoren.mbs.impl.services.things.agent.utils;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.annotations.Section;
import com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle;
import com.zalnoren.mbs.services.things.agent.items.osgi.cm.Configuration;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns functional item properties into feature properties of things: keys, values and the
 * feature section (status, configuration, events) each property goes to.
 */
public final class Utils {

    /** Marks a property whose value could not be read. */
    public static final Object NOT_AVAILABLE = new Object();

    private static final String STATUS = "status";

    private Utils() {
    }

    /**
     * Bundle and configuration items are shown with their main definition and properties only.
     */
    public static boolean isBundleOrConfigClass(Class<?> itemInterface) {
        // Compared by identity, so subinterfaces do not match.
        return itemInterface == Bundle.class || itemInterface == Configuration.class;
    }

    /**
     * The id of a thing's main feature: the interface's Definition name, else its simple name.
     */
    public static String getMainFeatureId(Class<?> itemInterface) {
        Definition definition = itemInterface.getAnnotation(Definition.class);
        if (definition != null && !definition.name().isEmpty()) {
            return definition.name();
        }
        return ModelUtil.getName(itemInterface.getName());
    }

    /**
     * A property name as a key of feature properties: '/' (the path separator) and '%' escaped.
     */
    public static String toThingKey(String name) {
        // '%' is escaped first, so the "%2F" from a slash is not escaped again: "a/b%" gives
        // "a%2Fb%25".
        return name.replace("%", "%25").replace("/", "%2F");
    }

    /**
     * A value as things hold it: JSON-like (strings, numbers, booleans, lists, maps); enums by
     * name, functional items by UID, other objects as a map of their getters.
     */
    public static Object toThingValue(Object value) {
        // Plain values pass through before the container checks.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof FunctionalItem) {
            return ((FunctionalItem) value).getUID();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings and are escaped like property names; values are converted
                // recursively.
                map.put(toThingKey(String.valueOf(e.getKey())), toThingValue(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(toThingValue(o));
            }
            return list;
        }
        // Array covers primitive arrays too.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toThingValue(Array.get(value, i)));
            }
            return list;
        }
        return beanToMap(value);
    }

    private static Object beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            // Only getX and isX methods with a name after the prefix and no parameters. Static
            // methods and methods declared by Object, such as getClass, are skipped.
            int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : -1;
            if (start < 0 || name.length() == start || m.getParameterTypes().length != 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                m.setAccessible(true);
                // "getFooBar" gives the key "fooBar".
                String key = Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
                map.put(key, toThingValue(m.invoke(bean)));
            } catch (Exception e) {
                // an unreadable getter is left out
            }
        }
        // An object with no readable getters is given as its toString.
        return map.isEmpty() ? bean.toString() : map;
    }

    /**
     * A property value as things hold it.
     */
    public static Object toThingValue(Object value, PropertyMetadata propertyMetadata, FunctionalItemHelper helper) {
        return toThingValue(value);
    }

    /**
     * Reads the property through the helper; NOT_AVAILABLE if it cannot be read.
     */
    public static Object getPropertyValue(FunctionalItem item, String propertyName,
            PropertyMetadata propertyMetadata, FunctionalItemHelper helper) {
        try {
            // Any exception from reading or converting gives NOT_AVAILABLE, which callers compare
            // by identity.
            return toThingValue(helper.getProperty(item, propertyName), propertyMetadata, helper);
        } catch (Exception e) {
            return NOT_AVAILABLE;
        }
    }

    /**
     * The feature section of a property: the Section annotation on the interface's constant that
     * names the property, else "status".
     */
    public static String getPropertySectionName(PropertyMetadata propertyMetadata, Class<?> itemInterface,
            String propertyName) {
        // Only public fields that are static and carry Section count; the first one whose value
        // equals the property name decides.
        for (Field field : itemInterface.getFields()) {
            Section section = field.getAnnotation(Section.class);
            if (section == null || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                if (propertyName.equals(field.get(null))) {
                    // ENGLISH keeps lowercasing independent of the default locale, where 'I' could
                    // become a dotless i.
                    return section.value().name().toLowerCase(Locale.ENGLISH);
                }
            } catch (IllegalAccessException e) {
                // not a readable constant
            }
        }
        return STATUS;
    }

    /**
     * Stores the new value in the property's section of the feature properties (events are not
     * stored) and returns the section name.
     */
    @SuppressWarnings("unchecked")
    public static String updatePropertyInFeature(String propertyName, Object value, PropertyMetadata propertyMetadata,
            Map<String, Object> featureProperties, Class<?> itemInterface) {
        String sectionName = getPropertySectionName(propertyMetadata, itemInterface, propertyName);
        // Event values are never stored, but their section name is still returned.
        if (!"events".equals(sectionName)) {
            // New sections are synchronized maps; an existing section is used as it is.
            Map<String, Object> section = (Map<String, Object>) featureProperties.computeIfAbsent(sectionName,
                    k -> Collections.synchronizedMap(new HashMap<String, Object>()));
            section.put(propertyName, value);
        }
        return sectionName;
    }
}
