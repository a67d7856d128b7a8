/**
 * Registers two log tags for this package, each paired with the description at the same position.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.nodon"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Nodon"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
