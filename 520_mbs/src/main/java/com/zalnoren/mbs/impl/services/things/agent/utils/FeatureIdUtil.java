package com.zalnoren.mbs.impl.services.things.agent.utils;

/**
 * Feature ids of the items of a device: the item UID without the device UID it begins with.
 */
public final class FeatureIdUtil {

    private FeatureIdUtil() {
    }

    /**
     * "dev1:light" of device "dev1" gives "light"; an item UID that does not begin with the device
     * UID and a separator stays as it is.
     */
    public static String toFeatureId(String deviceUID, String itemUID) {
        // The separator is any character that is not a letter or digit, and something must follow
        // it. "dev10:x" of device "dev1" stays as it is.
        if (itemUID.length() > deviceUID.length() + 1 && itemUID.startsWith(deviceUID)
                && !Character.isLetterOrDigit(itemUID.charAt(deviceUID.length()))) {
            return itemUID.substring(deviceUID.length() + 1);
        }
        return itemUID;
    }
}
