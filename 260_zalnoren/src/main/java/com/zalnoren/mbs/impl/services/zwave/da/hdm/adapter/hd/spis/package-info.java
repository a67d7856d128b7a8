/**
 * Declares package-level logging tags and their descriptions through the LogSource annotation.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.spi.impl"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter DA Spi Implementation"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
