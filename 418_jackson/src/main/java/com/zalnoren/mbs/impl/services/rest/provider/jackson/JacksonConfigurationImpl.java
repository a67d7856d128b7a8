/*
 * Stores the serialize-null setting read from a configuration dictionary, using false when the
 * dictionary is null and passing false as the conversion default otherwise.
 */
package com.zalnoren.mbs.impl.services.rest.provider.jackson;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class JacksonConfigurationImpl implements ManagedService, JacksonConfiguration {

    private boolean isSerializeNullIsOn;

    private static boolean isSerializeNullIsOnDefault = false;

    public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            // Reads the key isSerializeNullIsOn; the Boolean returned by convert, given false as
            // default, becomes the stored value.
            Object _isSerializeNullIsOn = Configurable.get("isSerializeNullIsOn", properties, true);
            boolean __isSerializeNullIsOn = Configurable.BOOLEAN.convert(_isSerializeNullIsOn,
                    new Boolean(isSerializeNullIsOnDefault)).booleanValue();
            isSerializeNullIsOn = __isSerializeNullIsOn;
        } else {
            // No configuration yet means the default, false.
            isSerializeNullIsOn = isSerializeNullIsOnDefault;
        }
    }

    public boolean isSerializeNullIsOn() {
        return isSerializeNullIsOn;
    }
}
