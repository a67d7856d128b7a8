/*
 * Numbers four names 0 to 3 by chaining each to the previous plus one; write, last, is 3.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.DecayingPersistentStorage;

public class L {
    public static final int DecayingPersistentStorage = 0;
    public static final int claim = DecayingPersistentStorage + 1;
    public static final int read = claim + 1;
    public static final int write = read + 1;
}
