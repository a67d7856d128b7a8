/*
 * Holds one filter for frame events, keyed by a group address pattern, along with a unique id, a
 * driver name and an output stream. The constructor parses the pattern once, into either an exact
 * address or a prefix and suffix around the wildcard. matchEvent then tests each event's L_Data
 * destination against that result.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.PrintStream;

import org.osgi.service.event.Event;

class Subscription {

    private static int subscriptionId;
    /**
     * The increment is synchronized so ids stay unique across threads; the first id is "1".
     */
    private static synchronized String getNextSubscriptionId() {
        return String.valueOf(++subscriptionId);
    }

    final String id;
    final String driver;
    final PrintStream out;
    String ga;
    private String before;
    private String after;
    private int address;

    public Subscription(String ga, String driver, PrintStream out) {
        this.id = getNextSubscriptionId();
        this.driver = driver;
        this.out = out;
        this.ga = "*".equals(ga) || "*/*/*".equals(ga) || "*.*.*".equals(ga) ? null : ga;
        try {
            address = KnxUtil.toAddress(ga, ga.indexOf('/') != -1 ? '/' : '.');
        } catch (Exception e) {
            int asteriks = ga.indexOf('*');
            after = asteriks >= 0 ? ga.substring(ga.lastIndexOf('*')+1) : "";
            before = asteriks > 0 ? ga.substring(0, asteriks) : "";
            address = -1;
        }
    }

    public boolean matchEvent(Event event) {
        if (ga == null) {
            return true;
        }

        cEMI frame = (cEMI) event.getProperty("frame");
        if (frame instanceof L_Data_cEMI) {
            L_Data_cEMI lDataFrame = (L_Data_cEMI)frame;
            int addr = lDataFrame.getDestination();
            if (address != -1) {
                return addr == address;
            }
            // three-level group address format
            String addrStr = KnxUtil.toString(addr, 3,
                    ga.indexOf('/') != -1 ? '/' : '.', true);
            return addrStr.startsWith(before) && addrStr.endsWith(after);
        }
        return false;
    }
}
