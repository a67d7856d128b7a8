/**
 * Marks the whole package as a log source, with two tags and two descriptions.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.di-spi-proxy"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Device Items Spi Proxy"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
