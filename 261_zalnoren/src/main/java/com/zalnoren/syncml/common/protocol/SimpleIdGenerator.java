package com.zalnoren.syncml.common.protocol;

import java.io.Serializable;

/**
 * <code>SimpleIdGenerator</code> class implements a simple generator of
 * unique identifiers to be used when creating elements and messages.
 */
public final class SimpleIdGenerator
            implements IdGenerator, Serializable {

    /**
     * Counting starts at 0, so the first next() returns "1" with the default increment.
     */
    private long counter = 0;
    private int increment = 1;
    private long max = Long.MAX_VALUE;


     /**
     * Creates a new instance of the <code>SimpleIdGenerator</code> class with
     * specified value for the initial counter and the increment step.
     *
     * @param counter     an initial counter value.
     * @param increment   a value to be added to the counter to generate
     *                    the next ids.
     */
    protected SimpleIdGenerator(long counter, int increment) {
        this.counter = counter;
        this.increment = increment;
    }

    /**
     * Creates a new instance of the <code>SimpleIdGenerator</code> class with
     * default values: initial counter = 0 and increment step =1.
     */
    protected SimpleIdGenerator() {
        this(0, 1);
    }

    /**
     * Sets the maximum value for the generated identifiers.
     * 
     * @param m long
     */
    public synchronized void setMax(long m) {
        max = m;
    }

    /**
     * Resets the current identifier counter. The identifiers will be reset to an
     * initial value.
     */
    public synchronized void reset() {
        counter = 0;
    }

    /**
     * Generates a next identifier from the defined identifiers space.
     *
     * @return a next identifier.
     */
    public synchronized String next() {
        // The counter wraps only when it is exactly equal to max. With an increment greater than 1
        // that does not divide evenly, the counter can step past max.
        if (counter == max) {
            // After a wrap the counter restarts from 0 rather than from the initial value given to
            // the constructor, so the next identifier is the increment itself.
            reset();
        }

        counter += increment;
        // The counter is advanced before it is read, so current() returns the value most recently
        // handed out by next.
        return String.valueOf(counter);
    }

    /**
     * Returns the current identifier counter.
     *
     * @return  the current identifier counter.
     */
    public synchronized String current() {
        return String.valueOf(counter);
    }
}
