/**
 * Attaches the logging tags and their descriptions to every class in this package.
 */
@LogSource(tags = {"zwave.da.adapter.fim.custom", "zwave.da.adapter.fim.custom.devolo"}, descriptions = {"Z-Wave DA Adapter FIM Custom",
        "Z-Wave DA Adapter FIM Custom Devolo"})
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
