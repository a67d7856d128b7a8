/**
 * Declares the log source tags and descriptions for this package's classes.
 */
@LogSource(tags = {"zwave.da.adapter", "zwave.da.adapter.osgi"}, descriptions = {"Z-Wave DA Adapter",
        "Z-Wave DA Adapter OSGi"})
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
