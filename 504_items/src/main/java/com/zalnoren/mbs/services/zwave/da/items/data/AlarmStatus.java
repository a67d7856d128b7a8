/*
 * Holds a notification type and a severity as two final ints set by the constructor, whose
 * parameter names the @Constructor annotation lists in the same order; equals compares both fields
 * and hashCode mixes them with the multiplier 31.
 */
package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Container class for an alarm status data item value.
 */
@Version( "1.0.0" )
public final class AlarmStatus {

    private final int type;
    private final int severity;

    /**
     * Constructor.
     *
     * @param type     the notification type.
     * @param severity the notification severity.
     */
    @Constructor( { "type", "severity" } )
    public AlarmStatus( int type, int severity ) {
        this.type = type;
        this.severity = severity;
    }

    @Description("The notification type.")
    public int getType() {
        return type;
    }

    @Description("The notification severity.")
    public int getSeverity() {
        return severity;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        // instanceof is false for null, so no separate null check is needed before the cast.
        if ( !( o instanceof AlarmStatus ) ) {
            return false;
        }

        AlarmStatus status = ( AlarmStatus ) o;

        if ( type != status.type ) {
            return false;
        }
        return severity == status.severity;
    }

    @Override
    public int hashCode() {
        // For type 2 and severity 3 the steps give 2, then 31*2+2=64, then 31*64+3=1987.
        int result = type;
        result = 31 * result + type;
        result = 31 * result + severity;
        return result;
    }

}
