package com.hg.osgi.fwk.mdns.exporter.impl;

import com.hg.osgi.fwk.mdns.exporter.txtrecordservicetracker.TxtRecordServiceTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the TXT records that services announce in their "txtRecord" property (tracked by a
 * {@link TxtRecordServiceTracker}) into the set of TXT properties the gateway exports.
 */
@Component(immediate = true)
@Service(MdnsExporter.class)
public class MdnsExporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A volatile reference to an unmodifiable map, so readers see either the whole old set or the
     * whole new one, without locking.
     */
    private volatile Map<String, String> txtRecords = Collections.emptyMap();

    private TxtRecordServiceTracker<Object, Object> tracker;

    @Activate
    protected void activate(ComponentContext context) throws InvalidSyntaxException {
        // The tracker is given this exporter to report the records it gathers.
        tracker = new TxtRecordServiceTracker<>(context.getBundleContext(), this);
        // open(true) tracks all services, not only those whose classes this bundle can see.
        tracker.open(true);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (tracker != null) {
            tracker.close();
            // Set to null so that a second deactivate does nothing.
            tracker = null;
        }
    }

    /**
     * Replaces the exported TXT properties.
     *
     * @param records all current TXT properties
     */
    public void update(Map<String, String> records) {
        logger.debug("MdnsExporter: TXT records now {}", records);
        // Copied first, so later changes to the caller's map do not reach the exported set.
        txtRecords = Collections.unmodifiableMap(new HashMap<>(records));
    }

    /**
     * @return the exported TXT properties
     */
    public Map<String, String> getTxtRecords() {
        return txtRecords;
    }
}
