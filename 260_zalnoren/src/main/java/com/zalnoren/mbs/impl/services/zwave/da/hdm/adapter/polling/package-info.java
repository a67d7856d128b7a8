/**
 * Marks the polling package as a log source, pairing each tag with the description at the same
 * position.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.polling"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Polling"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
