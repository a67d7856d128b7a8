/*
 * Two constants, 0 for InfoInputStream and 1 for readFrom.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.InfoInputStream;

public class L {
    public static final int InfoInputStream = 0;
    public static final int readFrom = InfoInputStream + 1;
}
