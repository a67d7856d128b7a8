/**
 * Registers two logging tags for this package, each with a matching description.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.duwi"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Duwi"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
