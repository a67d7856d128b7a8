/**
 * Attaches the logging tags and their descriptions to every class in the Digital Home Systems
 * package.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.digitalhomesystems"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Digital Home Systems"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
