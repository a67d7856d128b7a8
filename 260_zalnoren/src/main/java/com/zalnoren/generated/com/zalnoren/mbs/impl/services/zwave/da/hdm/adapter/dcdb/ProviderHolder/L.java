/*
 * Numbers the class's own name 0 and four more names 1 to 4 in character-code order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.ProviderHolder;

public class L
{
    public final static int ProviderHolder = 0;
    public final static int compareTo = 1;
    public final static int equals = 2;
    public final static int hashCode = 3;
    public final static int toString = 4;
    
    /**
     * The nested class continues at 5 instead of restarting, which keeps all twelve values in the
     * file distinct.
     */
    public class DummyProvider
    {
        public final static int DummyProvider = 5;
        public final static int createInstance = 6;
        public final static int getDeviceClassToSpiMap = 7;
        public final static int getSpiClasses = 8;
        public final static int getSupportedDeviceClasses = 9;
        public final static int getSupportedTypes = 10;
        public final static int getUID = 11;
    }
}
