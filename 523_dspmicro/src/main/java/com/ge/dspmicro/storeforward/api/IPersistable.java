package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

/**
 * Data kept by a store and forward service: a stream of bytes with string properties, and the
 * id the store gave it.
 */
public interface IPersistable {

    /** @return the id the store gave this data, used to remove it */
    long getPersitenceId();

    /** @return the properties of the data, or null */
    Map<String, String> getProperties();

    /** @return the bytes of the data */
    InputStream getData();
}
