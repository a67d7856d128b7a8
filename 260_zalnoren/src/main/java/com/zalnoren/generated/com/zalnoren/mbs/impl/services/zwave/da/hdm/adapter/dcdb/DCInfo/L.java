/*
 * Numbers six names 0 to 5; each file counts on its own, so equals is 2 here but 7 in SpiInfo's
 * list.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DCInfo;

public class L
{
    public final static int DCInfo = 0;
    public final static int addTypes = 1;
    public final static int equals = 2;
    public final static int fixNullType = 3;
    public final static int hashCode = 4;
    public final static int removeTypes = 5;
}
