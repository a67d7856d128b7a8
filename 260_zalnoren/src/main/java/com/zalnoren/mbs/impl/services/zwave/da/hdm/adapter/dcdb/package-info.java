/**
 * Tags and descriptions under which this package's classes are grouped for logging.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.di-spi-db"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter Device Item SPI DB"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
