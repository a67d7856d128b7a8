/*
 * Tracks FunctionalItemHelper services and, when the first helper appears, builds and registers a
 * JSONMetadataServlet bound to it; removing that same helper unregisters the servlet. start must
 * run before any tracker callback, because the callbacks read the context field. stop closes the
 * tracker, which calls removedService for each tracked helper, and then closes the benchmark
 * utility. The servlet and helper fields are guarded by the instance monitor, while register and
 * unregister run after the lock is released.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle Activator for the FIM Metadata web service
 */
public class Activator implements BundleActivator
									, ServiceTrackerCustomizer<FunctionalItemHelper, FunctionalItemHelper>
{
    
    /**
     * Volatile so that getBenchUtil, called from other classes and threads, sees the instance set
     * by start without locking.
     */
    private static volatile BenchmarkUtil bench;

    public void start( BundleContext bc )
    {
        context = bc;
        bench = new BenchmarkUtil(bc);
        servletMgr = new ServiceTracker<FunctionalItemHelper, FunctionalItemHelper>(bc, FunctionalItemHelper.class, this);
        servletMgr.open();
    }

    public void stop( BundleContext bc )
    {
        servletMgr.close();
        bench.close();
    }
    
    public static BenchmarkUtil getBenchUtil()
    {
        // Reads the volatile once into a local so the check and the return use the same instance;
        // callers get null when the bundle has not started or benchmarking is disabled, and must
        // check for it.
        BenchmarkUtil aBench = bench;
        if (aBench != null && aBench.isEnabled()) {
            return aBench;
        }
        return null;
    }
    
    
    // ServiceTrackerCustomizer
    
    public FunctionalItemHelper addingService( ServiceReference<FunctionalItemHelper> reference )
    {
        FunctionalItemHelper helper = context.getService( reference );
        
        if (helper != null)
        {
            JSONMetadataServlet lservlet = null;
            // Only the first helper builds a servlet; while one exists, later helpers are tracked
            // but left unused.
            synchronized (this) {
                if (servlet == null) {
                    servlet = new JSONMetadataServlet(context);
                    this.helper = helper;
                    servlet.setHelper(this.helper);
                    lservlet = servlet;
                }
            }
            if (lservlet != null) {
                lservlet.register();
            }
        }
        
        // Returning null when getService gave null tells the tracker not to track this reference.
        return helper;
    }

    public void modifiedService( ServiceReference<FunctionalItemHelper> reference, FunctionalItemHelper service )
    {
    
    }

    public void removedService( ServiceReference<FunctionalItemHelper> reference, FunctionalItemHelper service )
    {
        JSONMetadataServlet lservlet = null;
        synchronized (this) {
            // Identity check: only the helper the servlet was built with tears it down; any other
            // helper only releases its reference.
            if (helper == service) {
                helper = null;
                lservlet = servlet;
                servlet = null;
            }
        }
        try {
            if (lservlet != null) {
                lservlet.unregister();
            }
        } finally {
            // In finally so that the getService from addingService is balanced even if unregister
            // throws.
            context.ungetService( reference );
        }
    }
    
    
    // private
    
    private BundleContext context;
    private JSONMetadataServlet servlet;
    private FunctionalItemHelper helper;
    private ServiceTracker<FunctionalItemHelper, FunctionalItemHelper> servletMgr;
}
