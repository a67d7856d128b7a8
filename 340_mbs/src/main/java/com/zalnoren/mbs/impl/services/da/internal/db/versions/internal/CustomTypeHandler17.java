package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database management custom type handler.
 *
 * Reads and writes values of custom types from and to streams.
 *
 */
public interface CustomTypeHandler17 {

    /**
     * Reads a custom type value from the given input stream
     *
     * @param systemType The type of the value to read
     * @param input The input stream
     * @param ldr The class loader
     *
     * @return The read value
     *
     * @throws Exception If such occurs
     */
    Object read_Value(int systemType, InputStream input, 
            DeviceClassLoader ldr) throws Exception;

    /**
     * Writes a value to the given output stream
     *
     * @param value The value to write
     * @param output The output stream
     *
     * @throws Exception If such occurs
     */
    void write_Value(Object value, OutputStream output) 
                throws Exception;

}
