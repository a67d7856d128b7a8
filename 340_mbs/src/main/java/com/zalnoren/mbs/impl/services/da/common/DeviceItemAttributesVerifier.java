/*
 * Checks a raw device item attribute map the same way the device verifier does, filling attributes
 * and stopping with errorMessage at the first bad key or value. Trimmed keys uid, name, tags and
 * objectClass, in any case, fail the map, while device.uid, mapping and attributes are logged and
 * skipped. Every other value must pass isErrorValue and is stored through
 * CommonUtility.deepCopyOfPrimaryType. Hardware keys get no special handling here.
 */
package com.zalnoren.mbs.impl.services.da.common;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;

import java.util.HashMap;
import java.util.Map;

public final class DeviceItemAttributesVerifier extends AttributesVerifier {
    private ManagedLogExt log;
    private ManagedLogObject logObject;

    private DeviceItemAttributesVerifier(ManagedLogExt log, ManagedLogObject logObject) {
	this.log = log;
	this.logObject = logObject;
    }

    public static DeviceItemAttributesVerifier verify(Map<?, ?> rawAttributes, ManagedLogExt log,
	    ManagedLogObject logObject) {
	final DeviceItemAttributesVerifier verifier = new DeviceItemAttributesVerifier(log, logObject);
	verifier.verify(rawAttributes);
	return verifier;
    }

    private void verify(Map<?, ?> rawAttributes) {
	attributes = new HashMap<>(rawAttributes.size(), 1);
	for (Map.Entry<?, ?> entry : rawAttributes.entrySet()) {
	    final Object key = entry.getKey();
	    if (!(key instanceof String)) {
		errorMessage = "The device item attributes has key '" + key + "' not instance of String. It's '"
			+ (key == null ? "null" : key.getClass().getName()) + '\'';
		// Entries stored before this point stay in attributes, so callers must treat a non-null
		// error message as failure of the whole map.
		return;
	    } else {
		String keyString = (String) key;
		keyString = keyString.trim();
		if (isPredefinedPropertyError(keyString)) {
		    errorMessage = "The device item attributes must not contains one of the following keys : uid, name, tags, objectClass";
		    return;
		} else if (isPredefinedPropertyWarning(keyString)) {
		    // The warning quotes the key as given, untrimmed, while the check above used the
		    // trimmed form.
		    log.logWarning(logObject, "The key '" + (String) key
			    + "'  must not be specified in the device item attributes and it is not added", null);
		} else {
		    final Object value = entry.getValue();
		    if (isErrorValue(keyString, value, "device item attribute")) {
			return;
		    }

		    attributes.put(keyString, CommonUtility.deepCopyOfPrimaryType(value));
		}
	    }
	}

    }

    private static boolean isPredefinedPropertyError(String attribute) {
	return "uid".equalsIgnoreCase(attribute) || "name".equalsIgnoreCase(attribute)
		|| "tags".equalsIgnoreCase(attribute) || "objectClass".equalsIgnoreCase(attribute);
    }

    private static boolean isPredefinedPropertyWarning(String attribute) {
	return "device.uid".equalsIgnoreCase(attribute) || "mapping".equalsIgnoreCase(attribute)
		|| "attributes".equalsIgnoreCase(attribute);
    }
}
