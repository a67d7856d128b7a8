/**
 * Declares the log tags and descriptions for the adapter's system device item package.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.system.di"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter System Device Items"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dc;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
