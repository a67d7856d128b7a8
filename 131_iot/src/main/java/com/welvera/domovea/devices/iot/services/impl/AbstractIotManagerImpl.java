package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.services.BaseDeviceDiscoveryManager;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Basic IoT manager implementation (starting a ServiceTracker to do search, ...) 
 *
 */
public abstract class AbstractIotManagerImpl<T extends AbstractIotServiceTracker> extends AbstractIndependentFunctionalItem implements BaseDeviceDiscoveryManager, TimerListener {
	
	/**
	 * Search window in milliseconds: 30 * 1000 = 30 000 ms, the delay passed to the timer when
	 * auto-pause is requested.
	 */
	static final long SERVICE_TRACKER_LIFETIME = 30 * 1000;
	
	/** ServiceTracker keeping track of new devices */
	private T serviceTracker;
	
	/** Flag to know if the ServiceTracker's still running */
	private boolean isSearching;
	
	protected AbstractIotManagerImpl(String uid) {
		super(uid);
	}
	
	/**
	 * Create the service tracker to track the service type of a given manager
	 * @param context
	 */
	protected abstract T createServiceTracker(BundleContext context) throws InvalidSyntaxException;
	
	/**
	 * Get the timer used to manage inactivity times
	 * @return the timer used to manage inactivity times
	 */
	protected abstract Timer getTimer();
	
	protected void deactivateCallback() {
		closeServiceTracker();
	}
	
	/**
	 * Start the ServiceTracker to fetch managed protocols discovery.
	 * The Service Tracker will run for a period of 30s.
	 */
	protected void startServiceTracker() {
		startServiceTracker(true);
	}
		
	/**
	 * Start the ServiceTracker to fetch managed protocols discovery.
	 * The Service Tracker will run for a period of 30s if the autoPauseAfter30s parameter is set to true
	 * @param autoPauseAfter30s Automatically pause the service tracker after SERVICE_TRACKER_LIFETIME. Don't forget to pause the service tracker manually if you set the autoPauseAfter30s parameter to false.
	 */
	protected synchronized void startServiceTracker(boolean autoPauseAfter30s) {
		// Creating the tracker the first time opens it; later calls resume a paused one, which
		// reopens it so services already registered are tracked again.
		createServiceTrackerIfNotAlreadyCreatedOrResume();
		
		// Only a real change of the flag raises the isSearching property event, so calling start
		// twice notifies once.
		updateIsSearching(true);
		if (autoPauseAfter30s) {
			autoPauseServiceTrackerAfter30s();
		}
	}

	private void createServiceTrackerIfNotAlreadyCreatedOrResume() {
		if (serviceTracker == null) {
			try {
				serviceTracker = createServiceTracker(bundleContext);
				serviceTracker.open();
			} catch (InvalidSyntaxException e) {
				logWarn("Impossible to register a ServiceTracker on IoT Manager.", e);
			}
		} else {
			serviceTracker.resume();
		}
	}
	
	/**
	 * Event 10006 is the id matched in timer() and removed in pause and close; all three must use
	 * the same value.
	 */
	protected void autoPauseServiceTrackerAfter30s() {
		// timer event 10006 pauses the service tracker
		getTimer().addNotifyListener(this, 5, 0, SERVICE_TRACKER_LIFETIME, 10006);
	}
	
	/**
	 * Update the isSearching flag and notify the property change if the value changed
	 * @param newValue
	 */
	private void updateIsSearching(boolean newValue) {
		boolean oldValue = isSearching;
		isSearching = newValue;
		if (isSearching != oldValue) {
			propertyChanged("isSearching",isSearching,oldValue,false);
		}
	}

	@Override
	public void timer(int event) {
		// Other timer events reach this listener too and are ignored.
		if (event == 10006) {
			pauseServiceTracker();
		}
	}
	
	/**
	 * The listener is removed first so a manual pause leaves no pending 10006 event to pause again
	 * later.
	 */
	private synchronized void pauseServiceTracker() {
		getTimer().removeListener(this, 10006);
		if( serviceTracker != null ) {
			serviceTracker.pause();
		}
		updateIsSearching(false);
	}
	
	/**
	 * Called on deactivation; the tracker is dropped so the next start creates and opens a new one
	 * instead of resuming.
	 */
	private synchronized void closeServiceTracker() {
		getTimer().removeListener(this, 10006);
		if( serviceTracker != null ) {
			serviceTracker.close();
			serviceTracker = null;
		}
		updateIsSearching(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getIsSearching() {
		return isSearching;
	}

	public abstract DomoveaFactoryListener getDomoveaFactoryListener();
	
	/**
	 * The factory uid is removed first, and the finally block still runs the parent unregister if
	 * that removal throws.
	 */
	@Override
	final protected void unregister(boolean clean) {
		try {
			getDomoveaFactoryListener().removeFactoryUid(getUID());
		} finally {
			super.unregister(clean);
		}
	}
	
}
