/*
 * Maps numeric status codes to readable English messages through one static switch. The class
 * keeps no state, so callers use the lookup without creating an instance.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Represents the status of the sensor.
 * 
 */
public final class StatusInformation {

    /**
     * Codes -1 to 10 and 16 to 46 have fixed texts. Anything else, including 11 to 15, reaches the
     * default, which appends the code, so 12 gives "Unknown status 12".
     */
    public static final String getStatusDescription(int status) {
        switch (status) {
        // -1 has its own message, separate from the default text for unlisted codes.
        case -1:
            return "Unknown error";
        case 0:
            return "No errors";
        case 1:
            return "Can not execute operation while logging is on";
        case 2:
            return "Can not execute operation while logged data is present";
        case 3:
            return "Internal memory error";
        case 4:
            return "External memory error";
        case 5:
            return "Error in accelerometer sensor";
        case 6:
            return "Error in environmental sensor";
        case 7:
            return "Error in light sensor";
        case 8:
            return "Error in temperature sensor";
        case 9:
            return "Battery low";
        case 10:
            return "External memory full";
        case 16:
            return "Factory reset while logging";
        case 17:
            return "No logged data present";
        case 18:
            return "UTC Time not set";
        case 19:
            return "Can not execute operation due to movement or background noise";
        case 20:
            return "Invalid configuration data";
        case 21:
            return "Authentication required";
        case 22:
            return "Authentication failed";
        case 23:
            return "New passkey mismatch";
        case 24:
            return "Verification of old pin failed";
        case 25:
            return "Passkey authenticated successfully";
        case 26:
            return "Passkey changed successfully";
        case 27:
            return "Old pin verified successfully";
        case 28:
            return "Reenter passkey to confirm";
        case 29:
            return "Passkey blocked for 5s";
        case 30:
            return "Passkey blocked for 60s";
        case 31:
            return "FOTA mode started";
        case 32:
            return "FOTA timeout";
        case 33:
            return "Log data deleted successfully";
        case 34:
            return "Log data deletion failed";
        case 35:
            return "Can not execute operation FOTA is in progress";
        // Code 36 returns the same text as code 10, so callers that must tell them apart need to
        // compare the numbers rather than the messages.
        case 36:
            return "External memory full";
        case 37:
            return "Will download all data";
        case 38:
            return "Will download violations data";
        case 39:
            return "No violation measurements present";
        case 40:
            return "Comfort mode disabled successfully";
        case 41:
            return "Comfort mode enabled successfully";
        case 42:
            return "Can not execute operation due to enabled comfort mode";
        case 43:
            return "Will download new data";
        case 44:
            return "Will download new violation data";
        case 45:
            return "No new data present";
        case 46:
            return "No new violation data present";

        // Unlisted codes never throw; they always get a message that carries the number.
        default:
            return "Unknown status " + status;
        }
    }
}
