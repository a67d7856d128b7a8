/**
 * Assigns log source tags and their descriptions to every class in this package.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.danfoss"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Danfoss"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
