/*
 * Checks a raw device attribute map and builds the result in attributes, stopping at the first
 * problem with errorMessage set, so callers must read getErrorMessage before using the result.
 * Keys are trimmed and compared case-insensitively. Reserved keys fail the whole map, a second set
 * of keys is logged as a warning and dropped, and hardware.vendor and hardware.version are also
 * captured into vendor and version. The static verify is the only way to create an instance, and
 * it runs the check at once.
 */
package com.zalnoren.mbs.impl.services.da.common;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;

import java.util.HashMap;
import java.util.Map;

public final class DeviceAttributesVerifier extends AttributesVerifier {
    private ManagedLogExt log;
    private ManagedLogObject logObject;
    private String vendor;
    private String version;

    private DeviceAttributesVerifier(ManagedLogExt log, ManagedLogObject logObject) {
	this.log = log;
	this.logObject = logObject;
    }

    public String getVendor() {
	return vendor;
    }

    public String getVersion() {
	return version;
    }

    public static DeviceAttributesVerifier verify(Map<?, ?> rawAttributes, boolean hasToPutPredefinedAttributes,
	    ManagedLogExt log, ManagedLogObject logObject) {
	final DeviceAttributesVerifier verifier = new DeviceAttributesVerifier(log, logObject);
	verifier.verify(rawAttributes, hasToPutPredefinedAttributes);
	return verifier;
    }

    private void verify(Map<?, ?> rawAttributes, boolean hasToPutPredefinedAttributes) {
	// Capacity equals the input size with load factor 1, so every entry fits without resizing. On
	// an early return, the entries already stored stay in the map.
	attributes = new HashMap<>(rawAttributes.size(), 1);
	for (Map.Entry<?, ?> entry : rawAttributes.entrySet()) {
	    final Object entryKey = entry.getKey();
	    if (!(entryKey instanceof String)) {
		errorMessage = "The device attributes has key '" + entryKey + "' not instance of String. It's '"
			+ (entryKey == null ? "null" : entryKey.getClass().getName()) + '\'';
		return;
	    } else {
		String keyString = (String) entryKey;
		// Because keys are trimmed, ' uid ' is still caught, and ' a' and 'a' land on the same
		// key, with the one iterated last winning.
		keyString = keyString.trim();
		if (isPredefinedPropertyError(keyString)) {
		    errorMessage = "The device attributes must not contains one of the following keys : uid, name, tags, objectClass, status, timestamp.created";
		    return;
		} else if (isPredefinedPropertyWarning(keyString)) {
		    log.logWarning(logObject, "The key '" + keyString
			    + "'  must not be specified in the device attributes and it is not added", null);
		} else {
		    final Object value = entry.getValue();
		    if (isErrorValue(keyString, value, "device attribute")) {
			return;
		    } else if (isPredefinedAttributeProperty(keyString, value)) {
			// errorMessage can only be non-null here if isPredefinedAttributeProperty just
			// rejected a non-String value, since every earlier error returned. Example: key '
			// Hardware.Vendor ' with value "x" sets vendor to "x", and is stored under
			// 'Hardware.Vendor' without the deep-copy call only when hasToPutPredefinedAttributes
			// is true.
			if (errorMessage == null) {
			    if (hasToPutPredefinedAttributes) {
				attributes.put(keyString, value);
			    }
			    continue;
			}

			return;
		    }

		    attributes.put(keyString, CommonUtility.deepCopyOfPrimaryType(value));
		}
	    }
	}

    }

    private static boolean isPredefinedPropertyError(String attribute) {
	return "uid".equalsIgnoreCase(attribute) || "name".equalsIgnoreCase(attribute)
		|| "tags".equalsIgnoreCase(attribute) || "objectClass".equalsIgnoreCase(attribute)
		|| "status".equalsIgnoreCase(attribute) || "timestamp.created".equalsIgnoreCase(attribute);
    }

    public static boolean isPredefinedPropertyWarning(String attribute) {
	return "adapter.name".equalsIgnoreCase(attribute) || "adapter.version".equalsIgnoreCase(attribute)
		|| "factory.uid".equalsIgnoreCase(attribute) || "items".equalsIgnoreCase(attribute)
		|| "attributes".equalsIgnoreCase(attribute);
    }

    /**
     * Returns true for both hardware keys whether or not the value is valid, so the caller skips
     * the generic copy either way; a non-String value leaves the field unset and writes
     * errorMessage.
     */
    private boolean isPredefinedAttributeProperty(String attribute, Object value) {
	if ("hardware.vendor".equalsIgnoreCase(attribute)) {
	    if (value instanceof String) {
		vendor = (String) value;
	    } else {
		errorMessage = "The value of device attribute '" + attribute + "' must be instance of String. It's '"
			+ (value == null ? "null" : value.getClass().getName()) + '\'';
	    }

	    return true;
	} else if ("hardware.version".equalsIgnoreCase(attribute)) {
	    if (value instanceof String) {
		version = (String) value;
	    } else {
		errorMessage = "The value of device attribute '" + attribute + "' must be instance of String. It's '"
			+ (value == null ? "null" : value.getClass().getName()) + '\'';
	    }

	    return true;
	}
	return false;
    }
}
