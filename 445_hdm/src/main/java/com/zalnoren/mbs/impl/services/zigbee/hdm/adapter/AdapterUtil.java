package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

/**
 * This final class is a helper which supplies utility methods, common for the
 * entities in the ZigBee HDM adapter.
 */
public final class AdapterUtil
{
    /**
     * Private constructor. This is a static utility class.
     */
    private AdapterUtil()
    {
    }

    /**
     * @param basicAttributeId the attribute identifier.
     * @return name of the common to all ZigBee devices ZCL basic cluster
     * attribute; null if corresponding name is unknown.
     */
    public static String getPropertyName(int basicAttributeId)
    {
        // Only these basic cluster attribute ids have a name; any other id, including negative
        // ones, yields null, so callers must handle null.
        switch (basicAttributeId)
        {
            case 1:
                return "firmware version";
            case 3:
                return "hardware version";
            case 4:
                return "vendor";
            case 5:
                return "model";
            case 7:
                return "power source";
            default :
                return null;
        }
    }

    /**
     * @param powerSourceCode integer code, as described in ZCL basic
     * cluster specification.
     * @return string representation of the supplied power source code;
     * always a non-null value.
     */
    public static String getPowerSourceStr(int powerSourceCode)
    {
        // the lower 7 bits hold the primary power source
        int value = powerSourceCode & 0x7f;
        // Masking with 0x7f drops the top bit, so 0x83 and 0x03 both map to "Battery". Codes 7
        // through 127 fall through to "Unknown", which keeps the result non-null.
        switch (value)
        {
            case 0:
                return "Unknown";
            case 1:
                return "Mains (single phase)";
            // Code 2 is a three-phase mains supply, distinct from the single-phase code 1.
            case 2:
                return "Mains (3 phase)";
            case 3:
                return "Battery";
            case 4:
                return "DC source";
            case 5:
                return "Emergency mains constantly powered";
            case 6:
                return "Emergency mains and transfer switch";
            default :
                return "Unknown";
        }
    }
}
