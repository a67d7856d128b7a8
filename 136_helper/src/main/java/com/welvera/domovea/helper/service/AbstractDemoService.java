/*
 * Runs a subclass-supplied list of items through process() when the bundle is activated, but only
 * while the platform reports state 100. Activation resets the shared counters and opens an
 * optional log writer that every item shares. It then runs each item either on the thread pool,
 * when the system property domovea.demo.devices.async is "true", or inline. Finally it waits, up
 * to the configured timeout, on a latch that each item counts down once. Deactivation likewise
 * calls its subclass hook only while the platform is active. The counters are atomic because items
 * may finish on pool threads.
 */
package com.welvera.domovea.helper.service;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDemoService<T> {
    // Constants
    private final Logger logger = LoggerFactory.getLogger(AbstractDemoService.class);

    private static final String LOGGER_HEADER = "[AbstractDemoService] ";
    private static final String LOG_PROCESS_FINISHED = "([{}/{}] Processes finished)";
    private static final long ONE_MINUTE = 60L; // in seconds

    // Platform state value meaning the platform is active
    private static final int PLATFORM_ACTIVE_STATE = 100;

    // Variables
    private final AtomicInteger totalProcessCount = new AtomicInteger();
    /**
     * Incremented only when process() returns normally, so a failed item still counts the latch
     * down but is not counted as done.
     */
    private final AtomicInteger totalProcessDoneCount = new AtomicInteger();
    /**
     * Shared by all items and closed once waiting ends; it is null when no path is given or the
     * file cannot be opened, so process() must accept a null printer.
     */
    private PrintWriter printer;

    public final void onActivation(BundleContext bundleContext) {
        logInfo("Activating...");

        int platformState = getPlatformStateService().getPlatformState();

        // Any other state skips the work entirely and only logs the state value.
        if (platformState == PLATFORM_ACTIVE_STATE) {
            this.onBundleActivationAndPlatformActive(bundleContext);
        } else {
            logInfo("Platform not active, so onBundleActivateAndPlatformActive() method not called [state = {}].",
                    platformState);
        }

        logInfo("... Activated !");
    }

    public final void onDeactivation(BundleContext bundleContext) {
        logInfo("Deactivating...");

        int platformState = getPlatformStateService().getPlatformState();

        if (platformState == PLATFORM_ACTIVE_STATE) {
            this.onBundleDeactivateAndPlatformActive(bundleContext);
        } else {
            logInfo("Platform not active, so onBundleDeactivateAndPlatformActive() method not called [state = {}].",
                    platformState);
        }

        logInfo("... Deactivated !");
    }


    private void onBundleActivationAndPlatformActive(final BundleContext bundleContext) {
        final List<T> toProcess = getProcessList();

        final int processSize = toProcess.size();
        // Counters and printer are reset before any runnable starts, so each activation reports
        // only its own run.
        totalProcessCount.set(processSize);
        totalProcessDoneCount.set(0);
        this.printer = getPrinter();

        // async or sync mode ?
        final String isAsyncProperty = System.getProperty("domovea.demo.devices.async");
        // parseBoolean gives false for a missing property or any text other than "true" (ignoring
        // case), so inline mode is the default.
        final boolean isAsync = Boolean.parseBoolean(isAsyncProperty);

        // init countdown
        final CountDownLatch countDownLatch = new CountDownLatch(processSize);

        // Create processes
        for (final T process : toProcess) {
            // Each runnable counts the latch down exactly once, whether process() succeeds or
            // throws, so a latch of size n reaches 0 after n runs.
            final Runnable runnable = this.createProcessRunnable(bundleContext, process, countDownLatch);

            if (isAsync) {
                getThreadPoolManagerService().execute(runnable, "Thread-AbstractDemoService-" + process);
            } else {
                // Inline runs finish before the wait, so the latch is already at 0 and await
                // returns at once.
                runnable.run();
            }
        }

        // Processing
        final long creationTimeout = this.getTimeoutInSecondsForProcessing();

        try {
            // await returns false if items are still running when the timeout ends; for example,
            // with 10 items of which 7 completed successfully, the warning reports 7/10.
            if (countDownLatch.await(creationTimeout, TimeUnit.SECONDS)) {
                this.logInfo("DEMO service activation complete ! ([{}/{}] Processes finished)",
                        totalProcessDoneCount.get(), totalProcessCount);
            } else {
                this.logWarn(
                        "CREATION TIMEOUT REACHED [" + creationTimeout + "ms]. " + "DEMO service did not activate as expected ! " +
                                LOG_PROCESS_FINISHED, totalProcessDoneCount.get(), totalProcessCount);
            }
        } catch (final InterruptedException e) {
            this.logError(e);
            this.logWarn("TIMEOUT : DEMO service activation interrupted ! ([{}/{}] Processes finished)",
                    totalProcessDoneCount.get(), totalProcessCount);
            // Restores the interrupt flag that await cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Closed in every outcome, including timeout and interruption.
            if (this.printer != null) {
                this.printer.close();
            }
        }
    }

    private Runnable createProcessRunnable(final BundleContext bundleContext, final T process, final CountDownLatch countDownLatch) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    AbstractDemoService.this.process(bundleContext, process, AbstractDemoService.this.printer);
                    totalProcessDoneCount.incrementAndGet();
                } catch (final Exception e) {
                    // Exceptions are logged at info level and swallowed, so one failing item never
                    // stops the loop or the other items.
                    AbstractDemoService.this.logInfo("Exception raised while processing [{}].", process, e);
                } finally {
                    countDownLatch.countDown();
                }
            }
        };
    }

    private PrintWriter getPrinter() {
        PrintWriter printer = null;

        final String path = getPrinterPath();

        if (path != null) {
            try {
                // Passing false truncates any existing file, so each activation starts a new log.
                printer = new PrintWriter(new FileWriter(path, false));
            } catch (final IOException e) {
                // On failure the method returns null and processing continues without a log file.
                this.logError("Open '{}' log file ERROR !!!", path);
            }
        }

        return printer;
    }

    /**
     * @return The path to create the printer onto. null , otherwise
     */
    protected abstract String getPrinterPath();

    /**
     * @return PlatformStateService
     */
    protected abstract PlatformState getPlatformStateService();

    /**
     * @return ThreadPoolManagerService
     */
    protected abstract ThreadPoolManager getThreadPoolManagerService();

    protected abstract void onBundleDeactivateAndPlatformActive(BundleContext bundleContext);

    /**
     * @return 60 seconds default
     */
    protected long getTimeoutInSecondsForProcessing() {
        // Subclasses may override this to wait longer or shorter; the value is in seconds.
        return ONE_MINUTE;
    }

    /**
     * @return Complete list of objects to process
     */
    protected abstract List<T> getProcessList();

    /**
     * Process a given object instance
     *
     * @param bundleContext Bundle context
     * @param otProcess     Object to process
     * @param printer       Given printer object
     */
    protected abstract void process(BundleContext bundleContext, T otProcess, PrintWriter printer) throws Exception;

    protected final int getProcessDoneCount() {
        return totalProcessDoneCount.get();
    }

    protected final int getProcessCount() {
        return totalProcessCount.get();
    }

    protected void logInfo(final String message, final Object... args) {
        logger.info(LOGGER_HEADER + message, args);
    }

    protected void logWarn(final String message, final Object... args) {
        logger.warn(LOGGER_HEADER + message, args);
    }

    protected void logError(Exception e) {
        // Passes the exception as the last argument so SLF4J logs its stack trace along with the
        // message.
        logError(e.getMessage(), e);
    }

    protected void logError(final String message, final Object... args) {
        logger.error(LOGGER_HEADER + message, args);
    }
}
