/**
 * Tags log output from this package with two log source tags, each paired by position with a
 * description.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.vision"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Vision"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
