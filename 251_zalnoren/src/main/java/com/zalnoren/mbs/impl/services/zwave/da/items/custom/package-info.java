/**
 * Declares two log-source tags for this package, each paired by position with a readable
 * description.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.base"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Base"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
