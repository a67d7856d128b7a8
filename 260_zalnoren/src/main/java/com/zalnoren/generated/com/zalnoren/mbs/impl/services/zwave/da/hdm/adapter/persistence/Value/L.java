/*
 * Numbers four names from 0: Value 0, readObject 1, store 2 and writeObject 3.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Value;

public class L {
    public static final int Value = 0;
    public static final int readObject = Value + 1;
    public static final int store = readObject + 1;
    public static final int writeObject = store + 1;
}
