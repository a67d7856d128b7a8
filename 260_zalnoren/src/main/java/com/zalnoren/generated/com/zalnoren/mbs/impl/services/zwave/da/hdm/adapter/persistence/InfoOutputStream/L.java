/*
 * Two constants, 0 for InfoOutputStream and 1 for writeTo.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoOutputStream;

public class L {
    public static final int InfoOutputStream = 0;
    public static final int writeTo = InfoOutputStream + 1;
}
