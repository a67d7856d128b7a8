/**
 * Marks this package as a log source, giving it two tags and two descriptions.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.util"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Util"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
