/*
 * Compares, prints and supplies default HttpConfig instances by reflecting over the accessor
 * methods of the HttpConfig interface, so an accessor added there is picked up by comparison and
 * printing with no change here. DEFAULT_CONFIG is built once from a small property map plus an
 * optional framework property for the plain port.
 */
package com.zalnoren.mbs.impl.services.http.jetty.config;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.util.common.PropertyUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);
    /**
     * Computed once during static initialization, so the port framework property is read only at
     * that moment and later changes to it do not affect this value.
     */
    public static final HttpConfig DEFAULT_CONFIG = getDefaultConfig();

    private ConfigUtils() {
        // static methods only
    }

    /**
     * Invokes each accessor on both configs and returns false at the first differing value; a
     * reflective failure, including a null config, is logged and also yields false.
     */
    public static boolean areTheSame(HttpConfig config1, HttpConfig config2) {
        for (Method method : HttpConfig.class.getMethods()) {
            try {
                Object value1 = method.invoke(config1);
                Object value2 = method.invoke(config2);
                if (!areEqual(value1, value2)) {
                    return false;
                }
            } catch (Exception e) {
                LOGGER.error("Error while comparing configs!", e);
                return false;
            }
        }
        return true;
    }

    public static String toString(HttpConfig config) {
        StringBuilder result = new StringBuilder("HttpConfig [");
        Method[] methods = HttpConfig.class.getMethods();

        for (int i = 0; i < methods.length; ++i) {
            if (i > 0) {
                result.append(", ");
            }
            Method method = methods[i];
            try {
                Object value = method.invoke(config);
                result.append(method.getName());
                result.append("=");
                result.append(value);
            } catch (Exception e) {
                // An accessor that throws is logged, and its name=value pair is left out of the
                // text.
                LOGGER.error("Error while reading value {} of HttpConfig!", method.getName(), e);
            }
        }
        result.append("]");
        return result.toString();
    }

    private static HttpConfig getDefaultConfig() {
        Map<String, Object> defaultProperties = new HashMap<>();
        defaultProperties.put("name", "default");
        defaultProperties.put("httpEnabled", true);
        // The default server's HTTP port may be set as a framework property.
        Bundle bundle = FrameworkUtil.getBundle(ConfigUtils.class);
        // FrameworkUtil.getBundle returns null when the class was not loaded from a bundle, and a
        // null context is passed in that case.
        String port = PropertyUtils.getProperty(bundle == null ? null : bundle.getBundleContext(), "mbs.http.jetty.port");
        if (port != null) {
            // Stored as the string that was read; it is not parsed to an int here.
            defaultProperties.put("plainPort", port);
        }
        return Configurable.createConfigurable(HttpConfig.class, defaultProperties);
    }

    private static boolean areEqual(Object a, Object b) {
        // Null-safe equality: two nulls are equal, while a null and a non-null value are not.
        return a != null ? a.equals(b) : b == null;
    }
}
