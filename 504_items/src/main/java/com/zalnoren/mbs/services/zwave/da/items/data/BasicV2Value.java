/*
 * Holds a current and a target integer together with a Time duration, set once in the constructor
 * and exposed through getters; equals and hashCode cover all three fields and treat a null
 * duration as a value of its own.
 */
package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.units.quantity.Time;

/**
 * Container class for a basic (version 2) data item value.
 */
@Version( "1.0.0" )
public class BasicV2Value {

    private final int current;
    private final int target;
    private final Time duration;

    /**
     * Constructor.
     *
     * @param current  the current value.
     * @param target   the target value.
     * @param duration the time duration.
     */
    @Constructor( {"current", "target", "duration"} )
    public BasicV2Value( int current, int target, Time duration ) {
        this.current = current;
        this.target = target;
        this.duration = duration;
    }

    public int getCurrent() {
        return current;
    }

    public int getTarget() {
        return target;
    }

    public Time getDuration() {
        return duration;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        // Uses getClass rather than instanceof because the class is not final: a subclass instance
        // never equals a plain BasicV2Value, which keeps equals symmetric.
        if ( o == null || getClass() != o.getClass() ) return false;

        BasicV2Value that = ( BasicV2Value ) o;

        if ( current != that.current ) return false;
        if ( target != that.target ) return false;
        // True when both durations are null or duration.equals(that.duration) holds; a null on
        // only one side gives false.
        return !( duration != null ? !duration.equals( that.duration ) : that.duration != null );
    }

    @Override
    public int hashCode() {
        int result = current;
        result = 31 * result + target;
        // A null duration adds 0, matching equals, which treats two null durations as equal.
        result = 31 * result + ( duration != null ? duration.hashCode() : 0 );
        return result;
    }
}
