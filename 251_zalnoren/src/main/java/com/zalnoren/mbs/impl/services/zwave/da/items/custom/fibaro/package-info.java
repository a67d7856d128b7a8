/**
 * Declares two logging tags for this package, each paired by position with its description string.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.fibaro"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Fibaro"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
