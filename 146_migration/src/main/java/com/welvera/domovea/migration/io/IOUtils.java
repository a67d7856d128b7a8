/*
 * Non-instantiable holder for the EOF constant -1, the value java.io stream reads return at end of
 * stream.
 */
package com.welvera.domovea.migration.io;

public class IOUtils {
    public static final int EOF = -1;

    private IOUtils() {
    }

}
