/**
 * Assigns logging tags and descriptions to all classes in this package.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.zwaveme"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom ZWaveMe"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
