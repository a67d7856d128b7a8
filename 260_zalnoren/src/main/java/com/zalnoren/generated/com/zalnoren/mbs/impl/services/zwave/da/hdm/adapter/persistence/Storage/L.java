/*
 * Three consecutive constants: Storage 0, readObject 1 and writeObject 2.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.Storage;

public class L {
    public static final int Storage = 0;
    public static final int readObject = Storage + 1;
    public static final int writeObject = readObject + 1;
}
