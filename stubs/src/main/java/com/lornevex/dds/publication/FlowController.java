// Stand-in for the DDS middleware API, not served: decides when asynchronous writers send.
package com.lornevex.dds.publication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends the samples of asynchronous writers: the on-demand one only when trigger_flow is called. */
public class FlowController {
    public static final String DEFAULT_FLOW_CONTROLLER_NAME = "DDS_DEFAULT_FLOW_CONTROLLER_NAME";
    public static final String ON_DEMAND_FLOW_CONTROLLER_NAME = "DDS_ON_DEMAND_FLOW_CONTROLLER_NAME";

    private final String name;
    private final List<DataWriter> writers = new CopyOnWriteArrayList<DataWriter>();

    public FlowController(String name) { this.name = name; }

    /** @return true if samples wait for trigger_flow */
    public boolean is_on_demand() { return ON_DEMAND_FLOW_CONTROLLER_NAME.equals(name); }

    void attach(DataWriter writer) { writers.add(writer); }

    /** Sends the waiting samples of every writer of this controller. */
    public void trigger_flow() {
        for (DataWriter w : writers) {
            w.flush();
        }
    }
}
