/**
 * Declares the log tags and descriptions for the base Z-Wave DA adapter package.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.base"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Base"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
