/*
 * Abstracts a change of one V-typed property: compare, fire event, apply value.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public interface PropertyChange<V>
{
    void setValue();

    boolean equals( V currentValue, V newValue );

    void fireEvent( V currentValue, V newValue );

    V getCurrentValue();
}
