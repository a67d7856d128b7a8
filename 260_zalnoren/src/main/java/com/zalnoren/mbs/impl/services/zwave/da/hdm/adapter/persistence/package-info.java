/**
 * Registers the logging tags and descriptions for the Z-Wave DA adapter persistence package.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.persistence"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Persistence"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
