/*
 * Runs one comparison of TP products against non-mixed RF products on a background single-thread
 * executor, either on demand or once after the next download-finished event. Each on-demand run
 * first stops any running comparison: it stops the shared runnable, shuts the executor down and
 * waits for it, then submits the runnable again. Arming the one-shot flag lets doHandleEvent,
 * subscribed to the download-finished topic by the component property, consume it and launch a
 * comparison. The runnable is built once at activation and keeps the service and DAO references
 * bound at that moment.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.product.CompareInstallationManager;
import com.welvera.txa100.easy.product.InstallationComparatorService;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CompareInstallationManager} implementation
 */
@Component
@Service
@Properties(value = { @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED"),
                      })
public class CompareInstallationManagerImpl extends AbstractAsyncEventHandler implements CompareInstallationManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    // Seconds that stopComparingInstallation waits for the running comparison to end.
    private static final long TIMEOUT = 5;
    
    @Reference
    private InstallationComparatorService installationComparatorService;
    
    @Reference
    private ProductDAO productDAO;
    
    // Created lazily by execute and replaced after each shutdown, because a shut-down executor
    // rejects new tasks.
    private ExecutorService executorService;
    private InstallationComparatorRunnable busAndConfigInstallationComparator;
    // One-shot flag read and written only inside the synchronized methods, so arming and consuming
    // it cannot interleave.
    private boolean isListening;
    


    @Activate
    protected void activate(BundleContext bc) {
        // The null check makes a repeated activation reuse the same runnable, so stop() always
        // reaches the instance the executor is running.
        if (busAndConfigInstallationComparator == null) {
            busAndConfigInstallationComparator = new InstallationComparatorRunnable(installationComparatorService, productDAO);
        }
    }

    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void compareInstallationOnBusAndInConfig() {
        // Stopping first shuts the current executor down, which makes execute create a fresh one
        // for the new run.
        stopComparingInstallation();
        execute(busAndConfigInstallationComparator);
    }

    

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void compareInstallationWhenDownloadIsFinished() {
        isListening = true;
    }
    
 

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopComparingInstallation() {
        if (executorService != null) {
            // The comparison is told to stop before shutdown, since shutdown alone lets a task
            // that is already running continue.
            busAndConfigInstallationComparator.stop();
            try {
                executorService.shutdown();
                // Returns as soon as the task ends or after TIMEOUT seconds, whichever comes
                // first; an interrupt is logged and not rethrown.
                executorService.awaitTermination(TIMEOUT, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                logger.error("thread interrupted while waiting for installation comparison termination", e);
            }
        }
    }

    
    private void execute(Runnable runnable) {
        // A new executor is needed when none exists yet or the previous one was shut down by
        // stopComparingInstallation.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        executorService.execute(runnable);
    }

    
    
    
    @Override
    public synchronized void doHandleEvent(Event event) {
        // Events that arrive while the flag is not armed are ignored.
        if (isListening) {
            try {
                logger.debug("end of products downloading, launch installation comparison");
                 compareInstallationOnBusAndInConfig();                    
            }
            finally {
                // Cleared in finally, so one event consumes the arming even when launching the
                // comparison throws.
                isListening = false; 
            }
        }
    }
    
    
    
    
    protected void bindInstallationComparatorService(InstallationComparatorService installationComparatorService) {
        this.installationComparatorService = installationComparatorService;
    }

    protected void unbindInstallationComparatorService(InstallationComparatorService service) {
        // Clears the field only when the departing service is the one held, so a replacement bound
        // earlier is not lost.
        if (installationComparatorService == service) {
            installationComparatorService = null;
        }
    }
    
    
    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO dao) {
        if (productDAO == dao) {
            productDAO = null;
        }
    }

}
