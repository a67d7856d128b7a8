/*
 * Lets generic readers create empty elements and typed arrays of them.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable.util;

public interface InstanceFactory<T>
{    
    T newInstance();
    T[] newArray(int size);
}
