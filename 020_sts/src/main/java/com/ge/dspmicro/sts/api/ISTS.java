/*
 * Holds the base REST path that the token service class is mounted under.
 */
package com.ge.dspmicro.sts.api;

public interface ISTS {
    public static final String PATH = "/sts";
}
