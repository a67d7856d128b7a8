/*
 * Watches OSGi bundles that have entries under a configured path, OSGI-INF/automation by default,
 * and imports their templates and rules when they become resolved. It removes them again when they
 * become unresolved or when an import fails. BundleTracker callbacks only enqueue RESOLVED or
 * UNRESOLVED events. A single worker thread, started on demand, drains the queue in arrival order
 * and exits after three idle minutes, so imports run off the callback thread. activate must come
 * before deactivate, which stops tracking, interrupts the worker and waits for it, then clears the
 * queue.
 */
package com.zalnoren.mbs.impl.services.automation.core.provider;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;
import com.zalnoren.util.common.ThreadUtils;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;

/**
 * Supports rules provisioning from bundle level resources - files packaged within bundles under OSGI-INF/automation directory.
 */
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class BundleResourceTracker extends AbstractProvider implements Runnable, BundleTrackerCustomizer<Bundle>
{
    /**
     * Root directory; the rules and templates directories are built by appending, for example
     * "OSGI-INF/automation/rules/".
     */
    private static final String PATH = "OSGI-INF/automation";
    private static final String RULES_SUB_DIR = "/rules/";
    private static final String TEMPLATES_SUB_DIR = "/templates/";
    /**
     * Separator that may follow the bundle id in a resource URL host, in raw form and in
     * percent-encoded form.
     */
    private static final String BUNDLE_VERSION_SEPARATOR = "^";
    private static final String BUNDLE_VERSION_SEPARATOR_2 = "%5E";

    /**
     * Reads the bundle id from the URL host as the part before the first separator, or the whole
     * host if there is none: "12^x" and "12" both give 12. A non-numeric prefix throws
     * NumberFormatException, and o must be a Bundle.
     */
    private static final BiPredicate<URL, Object> MATCHER = (url, o) -> {
        String urlHost = url.getHost();
        long bid = -1;
        int index = urlHost.indexOf(BUNDLE_VERSION_SEPARATOR);
        if(index == -1)
        {
            index = urlHost.indexOf(BUNDLE_VERSION_SEPARATOR_2);
        }

        if(index == -1)
        {
            bid = Long.parseLong(urlHost);
        }
        else
        {
            bid = Long.parseLong( urlHost.substring(0, index) );
        }

        return ((Bundle)o).getBundleId() == bid;
    };

    protected String path;
    protected String rulesSubDir;
    protected String templatesSubDir;
    private Thread providerResourcesProcessor;
    /**
     * Volatile so that the callback threads and the worker see shutdown without taking the lock.
     */
    private volatile boolean closed = false;
    /**
     * Guards both creating and clearing providerResourcesProcessor, so that at most one worker is
     * started.
     */
    private final Object lock = new Object();
    private BundleTracker<Bundle> bTracker;
    /**
     * Capacity is Integer.MAX_VALUE, so offer only fails once that many events are queued.
     */
    private final LinkedBlockingQueue<BundleEvent> queue = new LinkedBlockingQueue<>();

    public BundleResourceTracker(AutomationAdminImpl admin)
    {
        this(admin, PATH);
    }

    protected BundleResourceTracker(AutomationAdminImpl admin, String path)
    {
        super(admin);

        this.path = path;
        this.rulesSubDir = path + RULES_SUB_DIR;
        this.templatesSubDir = path + TEMPLATES_SUB_DIR;
    }

    /**
     * Register tracker of bundles that have automation resources.
     *
     * @param bc bundle context
     */
    public void activate(BundleContext bc)
    {
        AccessController.doPrivileged(new PrivilegedAction<Void>()
        {
            @Override
            public Void run()
            {
                // track bundles in every state except UNINSTALLED
                bTracker = new BundleTracker<>(bc, ~Bundle.UNINSTALLED, BundleResourceTracker.this);
                bTracker.open();

                return null;
            }
        });
    }

    public void deactivate()
    {
        AccessController.doPrivileged(new PrivilegedAction<Void>()
        {
            @Override
            public Void run()
            {
                // Set before the tracker closes, so addEvent ignores events that arrive during
                // shutdown and the worker loop stops.
                closed = true;
                bTracker.close();

                Thread t = providerResourcesProcessor;
                if(t != null)
                {
                    t.interrupt();
                    try
                    {
                        // Waits at most 10 seconds; if this wait is interrupted it gives up
                        // quietly, and the queue is then cleared, dropping any unprocessed events.
                        t.join(10000);
                    }
                    catch(InterruptedException e)
                    {
                        ;
                    }
                }

                return null;
            }
        });

        queue.clear();
    }

    @Override
    public Bundle addingBundle(Bundle bundle, BundleEvent event)
    {
        // Returning null leaves the bundle untracked, so no later callbacks arrive for bundles
        // without entries under the path.
        if( !isAnAutomationResourceProvider(bundle) )
        {
            return null;
        }

        // A null event means the bundle already existed when the tracker opened; only resolved,
        // starting or active bundles get a synthetic RESOLVED event. Installed ones wait for a
        // real RESOLVED event through modifiedBundle.
        if(event == null)
        {
            int state = bundle.getState();
            if(state == Bundle.RESOLVED || state == Bundle.STARTING || state == Bundle.ACTIVE)
            {
                addEvent(new BundleEvent(BundleEvent.RESOLVED, bundle));
            }
        }
        else if(event.getType() == BundleEvent.RESOLVED)
        {
            addEvent(new BundleEvent(BundleEvent.RESOLVED, bundle));
        }

        return bundle;
    }

    @Override
    public void modifiedBundle(Bundle bundle, BundleEvent event, Bundle o)
    {
        // Only RESOLVED and UNRESOLVED events produce work; null and any other event types are
        // ignored.
        if(event == null)
        {
            return;
        }

        if(event.getType() == BundleEvent.RESOLVED)
        {
            addEvent(new BundleEvent(BundleEvent.RESOLVED, bundle));
        }
        else if(event.getType() == BundleEvent.UNRESOLVED)
        {
            addEvent(new BundleEvent(BundleEvent.UNRESOLVED, bundle));
        }
    }

    /**
     * Nothing is removed here; resources go away only on an UNRESOLVED event or a failed import.
     */
    @Override
    public void removedBundle(Bundle bundle, BundleEvent event, Bundle o)
    {

    }

    private void addEvent(BundleEvent event)
    {
        if(closed)
        {
            return;
        }

        boolean offered = queue.offer(event);
        // The worker is ensured only when the event was actually queued.
        if(offered)
        {
            logger.debug("Bundle event '{}', for automation bundle '{}' is submitted for processing", event.getType(), event.getBundle().getSymbolicName());

            manageProcessingThread();
        }
    }

    private boolean isAnAutomationResourceProvider(Bundle bundle)
    {
        try
        {
            // getEntryPaths returns null when there are no entries under the path; an
            // IllegalStateException from a bundle that is already uninstalled also counts as not a
            // provider.
            return bundle.getEntryPaths(path) != null;
        }
        catch( IllegalStateException e)
        {
            return false;
        }
    }

    @Override
    public void run()
    {
        try
        {
            while( !closed )
            {
                // On a three-minute timeout the worker clears its own reference under the lock and
                // ends, so the next addEvent starts a fresh thread.
                BundleEvent event = queue.poll(3, TimeUnit.MINUTES);
                if(event == null)//timeout and no items to process
                {
                    synchronized(lock)
                    {
                        providerResourcesProcessor = null;
                    }
                    return;
                }

                try
                {
                    if( !closed )
                    {
                        processBundleChanged(event);
                    }
                }
                catch(Throwable t)
                {
                    // Failures after shutdown and any IllegalStateException are dropped silently;
                    // other failures are logged and the loop goes on with the next event.
                    if( !closed && !(t instanceof IllegalStateException) )
                    {
                        logger.warn("Processing bundle event '{}', for automation resource bundle '{}' failed", event.getType(), event.getBundle().getSymbolicName(), t);
                    }
                }
            }
        }
        catch(InterruptedException e)
        {
            // An interrupt from deactivate while polling ends the worker without logging.
            ;
        }
    }

    private void processBundleChanged(BundleEvent event)
    {
        if(event.getType() == BundleEvent.RESOLVED)
        {
            trackBundleResources(event.getBundle());
        }
        else if(event.getType() == BundleEvent.UNRESOLVED)
        {
            removeBundleResources(event.getBundle());
        }
    }

    private void manageProcessingThread()
    {
        synchronized(lock)
        {
            // Only one worker at a time; while one exists, new events just wait in the queue for
            // it.
            if(providerResourcesProcessor == null)
            {
                providerResourcesProcessor = ThreadUtils.createThread(null, this, "Automation Provider Processing Queue");
                providerResourcesProcessor.start();
            }
        }
    }

    private void trackBundleResources(Bundle bundle)
    {
        Enumeration<URL> rulesUrlEnum = null;
        Enumeration<URL> templatesUrlEnum = null;
        try
        {
            // For an uninstalled bundle both enumerations stay null, which importResources treats
            // as nothing to import and reports as success.
            if(bundle.getState() != Bundle.UNINSTALLED)
            {
                rulesUrlEnum = bundle.findEntries(rulesSubDir, null, true);
                templatesUrlEnum = bundle.findEntries(templatesSubDir, null, true);
            }
        }
        catch(IllegalStateException e)
        {
            logger.debug("Can't read from resource of bundle with ID '{}'. The bundle is uninstalled.", bundle.getBundleId() , e);
            return;
        }

        //templates should be imported first; a failed template import leaves the rules out too
        if(importResources(Parser.TEMPLATE, templatesUrlEnum, bundle))
        {
            importResources(Parser.RULE, rulesUrlEnum, bundle);
        }
    }

    private boolean importResources(Parser parser, Enumeration<URL> urls, Bundle bundle)
    {
        if(urls == null)
        {
            return true;
        }

        List<URL> resources = new ArrayList<>();
        while( urls.hasMoreElements() )
        {
            URL url = urls.nextElement();
            // Skips directory entries (paths ending in "/") and entries whose URL host names a
            // different bundle id.
            if(url.getPath().endsWith("/"))
            {
                continue;
            }

            if( !MATCHER.test(url, bundle) )
            {
                continue;
            }

            resources.add(url);
        }

        for( URL resource : resources )
        {
            // The state is re-checked for each file; once the bundle is uninstalled, the remaining
            // files are skipped and the method still returns true.
            if(bundle.getState() != Bundle.UNINSTALLED)
            {
                try
                {
                    importFile(parser, resource);
                }
                catch(Exception e)
                {
                    // The error is logged only while the bundle is still installed. A
                    // NullPointerException leaves before the cleanup below, so nothing is removed
                    // in that case.
                    if(bundle.getState() != Bundle.UNINSTALLED)
                    {
                        if(e instanceof NullPointerException)
                        {
                            // null pointer failures are propagated instead of logged
                            throw (NullPointerException)e;
                        }
                        logger.error("Can't read from resource of bundle with ID '{}'", bundle.getBundleId(), e);
                    }
                    // Removes everything recorded for this bundle, including rules and templates
                    // from earlier successful files. The false result makes trackBundleResources
                    // skip the rules.
                    removeBundleResources(bundle);
                    return false;
                }
            }
        }
        return true;
    }

    private void removeBundleResources(Bundle bundle)
    {
        // Rules are removed before templates, the reverse of the import order.
        removeRules( bundle, MATCHER );
        removeTemplates(bundle, MATCHER );
    }
}
