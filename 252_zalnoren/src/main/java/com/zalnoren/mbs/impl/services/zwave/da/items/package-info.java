/**
 * Tags and describes logging for the item implementation package of the Z-Wave DA adapter FIM.
 */
@LogSource(tags = {"zwave.da.adapter.fim", "zwave.da.adapter.fim.impl"}, descriptions = {"Z-Wave DA Adapter FIM",
        "Z-Wave DA Adapter FIM Impl"})
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
