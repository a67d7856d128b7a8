/**
 * Attaches two log-source tags, each paired with a description, to this package's classes.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.driver.access"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Driver Access"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
