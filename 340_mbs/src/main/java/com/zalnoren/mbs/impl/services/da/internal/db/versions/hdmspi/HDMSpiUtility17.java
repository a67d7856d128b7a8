/*
 * Converts a stored device error into the internal status error by mapping its numeric code to an
 * ErrorCodeInternal17 constant and passing the message through unchanged. A null error gives null.
 * A code outside the nine listed values throws IllegalArgumentException instead of being mapped to
 * a fallback.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.HomeDeviceError16;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ErrorCodeInternal17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal17;

public final class HDMSpiUtility17 {
    private HDMSpiUtility17() {
    }

    public static StatusErrorInternal17 getErrorInternal(HomeDeviceError16 error) {
        if (error == null) {
            return null;
        }

        ErrorCodeInternal17 errorCode;
        // Only the listed codes are accepted. Gaps in the numbering, such as 2003 or 2010, fall to
        // the default branch and throw.
        switch (error.getCode()) {
            case 2002:
                errorCode = ErrorCodeInternal17.DEVICE_NOT_ACCESSIBLE;
                break;
            case 2004:
                errorCode = ErrorCodeInternal17.DEVICE_BROKEN;
                break;
            case 2006:
                errorCode = ErrorCodeInternal17.DEVICE_DATA_INSUFFICIENT;
                break;
            case 2007:
                errorCode = ErrorCodeInternal17.DEVICE_COMMUNICATION_ERROR;
                break;
            case 2008:
                errorCode = ErrorCodeInternal17.NO_PROTOCOL_ADAPTER;
                break;
            case 2009:
                errorCode = ErrorCodeInternal17.IN_DUTY_CYCLE;
                break;
            case 2011:
                errorCode = ErrorCodeInternal17.CONFIGURATION_NOT_APPLIED;
                break;
            case 2013:
                errorCode = ErrorCodeInternal17.CONFIGURATION_NOT_VALID;
                break;
            case 2014:
                errorCode = ErrorCodeInternal17.DEVICE_REMOVED_LOCALLY;
                break;
            default:
                throw new IllegalArgumentException("Invalid error code " + error.getCode());
        }

        // The message is not converted; only the code is translated.
        return StatusErrorInternal17.create(errorCode, error.getMessage());
    }
}
