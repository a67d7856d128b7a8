/**
 * Registers this package as a log source whose two tags pair with the two descriptions by
 * position.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.merten"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Merten"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
