package com.welvera.txa100.knx.communication.coupler.impl;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.knx.communication.coupler.RfFilter;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link CouplerFiltersControllerService}
 */
@Component(metatype = true)
@Service
@Property(label = "coupler filter timer", description = "the refresh time for the coupler Filter", name = "couplerFilterTimerRefreshTime", value = "2000")
public class CouplerFiltersControllerServiceImpl implements CouplerFiltersControllerService, TimerListener {
    /**
     * Filter used in localization mode
     */
    protected static final RfFilter LOCALIZATION_MODE_FILTER = new RfFilterBuilder()
            .withP2pBroadcastRouted()
            .withLocalizationMode()
            .build();

    /**
     * This constant represents the waiting time of {@link #waitExtendableFiltersUnlocked(int)}
     * and of {@link #waitFiltersStopped(int)} in minutes
     */
    private static final int MAX_WAITING_TIME_MIN = 5;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private KnxCouplerDAO couplerDAO;

    @Reference
    private KnxCouplerService couplerService;
    @Reference
    private Timer timer;
    protected long timerRefreshTime;
    /**
     * Set while one caller holds the extendable filters. Other startAndLockFilters callers wait on
     * lockExtendableFilters until it is cleared.
     */
    private volatile boolean areExtendableFiltersLocked;
    private final Object lockExtendableFilters = new Object();
    private RfFilter currentFilter;
    private String lastFiltersLocker;
    /**
     * True from startAndLockFilters until the rollback runs. Guarded by lockStartedFilters for
     * waiting.
     */
    private volatile boolean areFiltersStarted;
    private final Object lockStartedFilters = new Object();

    /**
     * Flag for setting the Filter started in Localization Mode
     */
    private volatile boolean isLocalizationModeOn;


    /**
     * Activates this service.
     *
     * @param componentContext the component properties
     */

    @Activate
    @Modified
    protected void activate(final Map<String, Object> componentContext) {
        // The property arrives as a String, and the default is "2000". A missing or non-numeric
        // value throws here and fails activation.
        timerRefreshTime = Long.valueOf((String) componentContext.get("couplerFilterTimerRefreshTime"));
        currentFilter = null;
        areExtendableFiltersLocked = false;
        areFiltersStarted = false;
        // Localization mode is on after each activation or modification, so a rollback restores
        // the localization filter until stopLocalizationFilters is called.
        isLocalizationModeOn = true;
        lastFiltersLocker = null;
    }

    /**
     * This method blocks until the current filters are stopped and then starts the minimal filter
     * for localizing the device.
     */
    @Override
    public void startLocalizationFilters() throws KnxCouplerException {
        // Waits for any locked filter session to be rolled back before switching to the
        // localization filter, so it does not overwrite a filter that is in use.
        this.waitFiltersStopped();
        this.isLocalizationModeOn = true;
        this.doStartFilters(LOCALIZATION_MODE_FILTER);
    }

    /**
     * After calling this method, the filter for localizing the device will not be started anymore.
     */
    @Override
    public void stopLocalizationFilters() throws KnxCouplerException {
        // The mode flag is cleared only after the stop succeeds. If the coupler is missing, the
        // exception leaves localization mode on.
        this.waitFiltersStopped();
        this.doStopFilters();
        this.isLocalizationModeOn = false;
    }

    /**
     * After calling this method, no other extendable filters can be started. This method blocks until the current
     * extendable filters are stopped and then starts the given filters.
     * To unblock other extendable filters to be started, you should call {@link #unlockAndStopFilters()}
     *
     * @param filters filters to start
     */
    @Override
    public void startAndLockFilters(RfFilter filters) throws KnxCouplerException {
        synchronized (this.lockExtendableFilters) {
            this.waitExtendableFiltersUnlocked(MAX_WAITING_TIME_MIN);
            // Cancels any rollback scheduled by an earlier unlockAndStopFilters, so that pending
            // rollback does not replace the filters set below.
            this.timer.removeListener(this, 0);
            this.areExtendableFiltersLocked = true;
        }
        // Marks filters as started so startLocalizationFilters and stopLocalizationFilters block
        // until the rollback timer clears this flag.
        this.areFiltersStarted = true;
        this.lastFiltersLocker = this.getStackTrace();
        // Skips reconfiguring the coupler when the same filter is already active. currentFilter is
        // null after a stop, so a stop is always followed by a real configure.
        if (!filters.equals(this.currentFilter)) {
            this.doStartFilters(filters);
        }
    }

    /**
     * After calling this method, other extendable filters can be started. This method also start a timer for rollback the
     * extendable filters to the default filter.
     */
    @Override
    public void unlockAndStopFilters() {
        this.unlockExtendableFilters();
        // The rollback runs timerRefreshTime milliseconds after unlocking (2000 by default). This
        // gives a new locker time to take over before the default filter is restored.
        this.timer.addNotifyListener(this, 1, 0, timerRefreshTime, 0);
    }

    private void doStartFilters(RfFilter filter) throws KnxCouplerException {

        if (filter == null)
            throw new KnxCouplerException("coupler filters are null, they cannot be started", KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        logger.debug("start coupler filters from {}", this.getStackTrace());
        // isExistingCoupler throws instead of returning false, so currentFilter only changes after
        // the coupler was configured.
        if (this.isExistingCoupler()) {
            this.couplerService.configureFilters(filter);
            this.currentFilter = filter;
        }
    }

    /**
     * After calling this method, other extendable filters can be started. The difference to {@link #unlockAndStopFilters()}
     * is that this method doesn't rollback the extendable filters
     */
    protected void unlockExtendableFilters() {
        logger.debug("unlock extendable coupler filters from {}", this.getStackTrace());
        synchronized (this.lockExtendableFilters) {
            this.areExtendableFiltersLocked = false;
            this.lockExtendableFilters.notifyAll();
        }
    }

    /**
     * Timer callback that performs the delayed rollback. Errors are logged because there is no
     * caller to propagate them to.
     */
    @Override
    public void timer(int id) {

        try {
            this.rollbackFilters();
        } catch (KnxCouplerException e) {
            logger.error("error while rolling back coupler filters", e);
        }
    }

    /**
     * Restores the localization filter or stops filtering, depending on the mode. The finally
     * block always clears the started flag, even when the coupler is missing and the call throws,
     * so waiters are released.
     */
    private void rollbackFilters() throws KnxCouplerException {

        logger.debug("rollback coupler filters from {}", this.getStackTrace());
        try {
            if (isLocalizationModeOn) {
                this.doStartFilters(LOCALIZATION_MODE_FILTER);
            } else {
                this.doStopFilters();
            }
        } finally {
            this.unlockStartedFilters();
        }
    }

    private void doStopFilters() throws KnxCouplerException {
        logger.debug("stop coupler filters from {}", this.getStackTrace());
        if (this.isExistingCoupler()) {
            this.couplerService.configureFiltersEnd();
            this.currentFilter = null;
        }
    }

    /**
     * indicates that filters are stopped
     */
    protected void unlockStartedFilters() {
        logger.debug("unlock started coupler filters from {}", this.getStackTrace());
        synchronized (this.lockStartedFilters) {
            this.areFiltersStarted = false;
            this.lockStartedFilters.notifyAll();
        }
    }

    /**
     * Waits for the unlock of extendable filters.
     *
     * @param timeoutMin the timeout in minutes to wait
     */
    protected void waitExtendableFiltersUnlocked(int timeoutMin) {
        logger.debug("waiting for coupler filters are unlocked from {}", this.getStackTrace());
        synchronized (this.lockExtendableFilters) {
            DateTime timeout = DateTime.now().plusMinutes(timeoutMin);
            while (this.areExtendableFiltersLocked && DateTime.now().isBefore(timeout)) {
                try {
                    this.lockExtendableFilters.wait(1000);
                } catch (InterruptedException e) {
                    logger.debug("thread interrupted while waiting", e);
                }
            }
        }
        // If the lock holder never released within the timeout, the lock is broken and a rollback
        // timer is scheduled, and then this caller proceeds to take the lock itself.
        if (this.areExtendableFiltersLocked) {
            logger.error("Timeout of {} minutes has been reached while waiting for extendable filters locked by {}. Unlock extendable filters ...", timeoutMin, this.lastFiltersLocker);
            this.unlockAndStopFilters();
        }
    }

    /**
     * Wait for filters to be stopped.
     * A timeout of {@value #MAX_WAITING_TIME_MIN} minutes is set for the waiting time.
     */
    public void waitFiltersStopped() throws KnxCouplerException {
        this.waitFiltersStopped(MAX_WAITING_TIME_MIN);
    }

    /**
     * @param timeoutMin the timeout in minutes to wait
     */
    protected void waitFiltersStopped(int timeoutMin) throws KnxCouplerException {
        logger.debug("waiting for coupler filters are stopped from {}", this.getStackTrace());
        synchronized (this.lockStartedFilters) {
            DateTime timeout = DateTime.now().plusMinutes(timeoutMin);
            // Waits in one-second slices so the deadline is checked even when no notify arrives.
            // An interrupt is only logged and the loop keeps waiting until the flag clears or the
            // timeout passes.
            while (this.areFiltersStarted && DateTime.now().isBefore(timeout)) {
                try {
                    this.lockStartedFilters.wait(1000);
                } catch (InterruptedException e) {
                    logger.debug("thread interrupted while waiting", e);
                }
            }
        }
        // Read outside the monitor; the flag is volatile, so this sees the latest write. After a
        // timeout, the rollback forces the started flag back to false through
        // unlockStartedFilters, so callers never block forever.
        if (this.areFiltersStarted) {
            logger.error("Timeout of {} minutes has been reached while waiting for all filters to stop. Try to stop filters ...", timeoutMin);
            this.rollbackFilters();
        }
    }

    private boolean isExistingCoupler() throws KnxCouplerException {
        if (this.couplerDAO.isCouplerAvailable()) {
            return true;
        } else {
            throw new KnxCouplerException("No coupler available", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
        }
    }

    private String getStackTrace() {
        // Indexes 0 and 1 are Thread.getStackTrace and this method, so copying 2..5 keeps the
        // caller and the next two frames above it. This assumes the stack is at least five frames
        // deep.
        return Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 2, 5));
    }


    protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }

    protected void unbindCouplerDAO(KnxCouplerDAO couplerDAO) {
        if (this.couplerDAO == couplerDAO) {
            this.couplerDAO = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService couplerService) {
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }

    protected void bindTimer(Timer timer) {
        this.timer = timer;
    }

    protected void unbindTimer(Timer timer) {
        if (this.timer == timer) {
            this.timer = null;
        }
    }
}
