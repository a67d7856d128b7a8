/**
 * Registers the package as a log source under two tags with their matching descriptions.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.homeseer"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Homeseer"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
