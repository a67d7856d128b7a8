/*
 * Contract for reading a value of a custom type from a stream, given a version number and a
 * DeviceClassLoader, and for writing such a value back to a stream.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;

import java.io.InputStream;
import java.io.OutputStream;

public interface CustomTypeHandler {

    Object read_Value(int version, InputStream is, DeviceClassLoader deviceClassLoader) throws Exception;

    void write_Value(Object value, OutputStream os) throws Exception;
}
