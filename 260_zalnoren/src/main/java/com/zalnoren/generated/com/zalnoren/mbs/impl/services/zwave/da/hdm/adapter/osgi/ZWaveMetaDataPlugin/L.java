/*
 * Two consecutive constants: ZWaveMetaDataPlugin is 0 and processed is 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.ZWaveMetaDataPlugin;

public class L {
    public static final int ZWaveMetaDataPlugin = 0;
    public static final int processed = ZWaveMetaDataPlugin + 1;
}
