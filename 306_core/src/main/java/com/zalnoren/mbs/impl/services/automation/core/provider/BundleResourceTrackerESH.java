/*
 * Tracks bundle automation resources exactly as its parent does, but reads templates and rules
 * from ESH-INF/automation by passing that root to the protected path constructor.
 */
package com.zalnoren.mbs.impl.services.automation.core.provider;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;

import org.osgi.framework.Bundle;
import org.osgi.util.tracker.BundleTrackerCustomizer;

public class BundleResourceTrackerESH extends BundleResourceTracker implements Runnable, BundleTrackerCustomizer<Bundle>
{
    private static final String PATH = "ESH-INF/automation";

    public BundleResourceTrackerESH(AutomationAdminImpl admin)
    {
        super(admin, PATH);
    }
}
