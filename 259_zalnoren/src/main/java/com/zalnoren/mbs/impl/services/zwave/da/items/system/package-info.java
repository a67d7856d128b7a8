/**
 * Registers the log tags and their descriptions for the system device item classes in this
 * package.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.system.di"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter System Device Items"})
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
