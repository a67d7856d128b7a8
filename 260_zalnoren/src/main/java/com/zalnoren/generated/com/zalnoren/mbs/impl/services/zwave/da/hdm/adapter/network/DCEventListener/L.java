/*
 * Gives six names the consecutive values 0 to 5, each defined as the previous constant plus one;
 * unregister, the last, is 5.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.DCEventListener;

public class L {
    public static final int DCEventListener = 0;
    public static final int createSet = DCEventListener + 1;
    public static final int generateTopics = createSet + 1;
    public static final int handleEvent = generateTopics + 1;
    public static final int register = handleEvent + 1;
    public static final int unregister = register + 1;
}
