/*
 * Exposes a time cluster whose attribute 0 is filled from the system clock, converted to ZigBee
 * UTC form, on each read, and whose attribute 1 is a fixed status value; both are refused on
 * write, and every other attribute is left to Cluster.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Attribute;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.AttributeConfiguration;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Cluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

public class TimeCluster extends Cluster {
    public static final String ID = Id(0x0104, 0x000A, true);

    /**
     * Fixed status reported for attribute 1 on every read.
     */
    private static final Integer TIME_STATUS = new Integer(9);

    public TimeCluster(ClustersManager context, BundleContext bc, Log log) {
        super(context, 0x0104, 0x000A, true, bc, log);

        iSupportedAttributes.put(new Integer(0), new AttributeConfiguration("0", false));
        iSupportedAttributes.put(new Integer(1), new AttributeConfiguration(TIME_STATUS.toString(), false));
    }

    @Override
    protected void writeAttribute(Attribute attr, Object value) {
        // Writes to attributes 0 and 1 are dropped with an optional debug message; all others take
        // the inherited write path.
        if (0 != attr.getIdentifier() && 1 != attr.getIdentifier()) {
            super.writeAttribute(attr, value);
        } else {
            if (log.getDebug()) {
                log.debug(LOG_PREFIX + "TIME and TIME_STATUS attributes are not writable for Master Clock.", null);
            }
        }
    }

    @Override
    protected Object readAttribute(Attribute attr) {
        // The value is set just before delegating, so the inherited read returns the current time
        // rather than a stored one.
        if (0 == attr.getIdentifier()) {
            attr.setValue(new Long(DataTypes.convertJavaToZigBeeUTC(System.currentTimeMillis())));
        } else if (1 == attr.getIdentifier()) {
            attr.setValue(TIME_STATUS);
        }

        return super.readAttribute(attr);
    }
}
