package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;

/**
 * This meta device class introduces support for proprietary alarm types
 * (used in the CC 0x71 in Z-Wave device's messages) for version 3 and later.
 */
@ZWaveCommandClassId(113)
@ZWaveRequiredCommandClasses(113)
@ZWaveCommandClassVersion({ 3, -2147483648 })
@ZWaveImplementedCommandClassVersion(3)
public class ZWaveProprietaryV3 extends ZWaveProprietaryV2 {

}
