package com.ge.dspmicro.security.metatype;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

/**
 * Makes a typed view of configuration properties from a metatype-annotated interface (each method
 * reads the property of its {@link Meta.AD} id), like the bnd Configurable, optionally filling in
 * the declared defaults of properties that are not set, required ones included.
 */
public final class MetaConfigurable {

    private MetaConfigurable() {
    }

    /**
     * @param c the metatype-annotated interface
     * @param properties the configuration properties (may be null)
     * @param useDefaults true to take a property's declared default when it is not set
     * @return an implementation of c over the properties
     */
    public static Object createConfigurable(Class<?> c, Dictionary<?, ?> properties, boolean useDefaults) {
        Map<Object, Object> values = new HashMap<Object, Object>();
        // Null properties are treated as empty.
        if (properties != null) {
            for (Enumeration<?> e = properties.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                // Copied into a map of its own so defaults can be added without changing the
                // caller's dictionary.
                values.put(key, properties.get(key));
            }
        }
        if (useDefaults) {
            for (Method m : c.getMethods()) {
                Meta.AD ad = m.getAnnotation(Meta.AD.class);
                // Methods whose default is Meta.NULL declare none and stay unset.
                if (ad != null && !Meta.NULL.equals(ad.deflt())) {
                    // The key follows the same naming rule Configurable reads by, so the default
                    // is stored where the method will look for it.
                    String id = Meta.NULL.equals(ad.id()) ? Configurable.mangleMethodName(m.getName()) : ad.id();
                    // Only a missing or null value is replaced; any value that is set is kept.
                    if (values.get(id) == null) {
                        values.put(id, ad.deflt());
                    }
                }
            }
        }
        return Configurable.createConfigurable(c, values);
    }
}
