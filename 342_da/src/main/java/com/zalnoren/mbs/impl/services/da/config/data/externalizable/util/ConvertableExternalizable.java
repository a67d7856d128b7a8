/*
 * Marks an externalizable value that can turn itself into another object type.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable.util;

import com.zalnoren.util.io.Externalizable;

public interface ConvertableExternalizable<T> extends Externalizable {
	T convert();
}
