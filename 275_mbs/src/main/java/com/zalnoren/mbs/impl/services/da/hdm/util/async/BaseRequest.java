package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.common.timer.TimerThreadListener;
import com.zalnoren.mbs.services.hdm.util.async.AsyncRequest;

import java.security.AccessControlContext;

/**
 * The abstract class of the background request added by the Async Utility when
 * the device is not reachable.
 * 
 */
public abstract class BaseRequest
	implements TimerThreadListener, AsyncRequest {

	/**
	 * Tells that the background request is a property setting.
	 */
	public static final byte TYPE_SET_DCO_PROPERTY = 1;

	/**
	 * Tells that the background request is a property getting.
	 */
	public static final byte TYPE_GET_DCO_PROPERTY = 2;

	/**
	 * Tells that the background request is operation invocation.
	 */
	public static final byte TYPE_DCO_OPERATION = 3;

	/**
	 * Tells that the background request is a property setting in DCO from the
	 * Zone DCO.
	 */
	public static final byte TYPE_SET_ZONE_DCO_PROPERTY = 4;

	/**
	 * Tells that the background request is operation invocation in DCO from the
	 * Zone DCO.
	 */
	public static final byte TYPE_ZONE_DCO_OPERATION = 5;

	/**
	 * This is null when no security is active, and it is used to run the request with the caller's
	 * permissions.
	 */
	private AccessControlContext context;

	/**
	 * The device class of the background request.
	 */
	protected String deviceClass;

	/**
	 * After that time the background request is invalidated.
	 */
	protected long timeToLive;

	/**
	 * The remove code.
	 */
	private int removeCode;

	/**
	 * Is the request cancelled?
	 */
	protected boolean isCancelled;

	/**
	 * Does the request has to be cancelled after start. This may occur in cases
	 * when the request is cancelled before its execution is started but when it
	 * is running - and thus it should be cancelled.
	 */
	protected boolean isPendingCancel;

	/**
	 * Constructor.
	 * 
	 * @param deviceClass the String device class of the device
	 * @param timeToLive the Time in milliseconds to live
	 * @param context the AccessControlContext
	 */
	public BaseRequest(String deviceClass, long timeToLive, AccessControlContext context) {
		this.deviceClass = deviceClass;
		// A timeToLive of 0 means the request never expires and no timer is started.
		this.timeToLive = timeToLive;
		this.context = context;
		this.isCancelled = false;
	}

	/**
	 * Returns the device class.
	 * 
	 * @return the device class
	 */
	public final String getDeviceClass() {
		return deviceClass;
	}

	/**
	 * Start the request timeout timer.
	 */
	public final void startRequestTimeoutTimer() {
		// This matches the rule in the constructor that 0 means no expiry, so no timer is needed.
		if (this.timeToLive == 0) {
			return;
		}
		TimerManager timerManager = AsyncUtilityImpl.getTimerManager();
		if (timerManager != null) {
			// The timer fires once after timeToLive milliseconds and calls timerThread. The
			// listener is registered with id 0, which removeRequestTimeoutTimer must match.
			timerManager.addNotifyListener(this, 5, 0, this.timeToLive, 0);
		}
	}

	/**
	 * Remove the request timeout timer.
	 */
	public final void removeRequestTimeoutTimer() {
		if (this.timeToLive == 0) {
			return;
		}
		TimerManager timerManager = AsyncUtilityImpl.getTimerManager();
		if (timerManager != null) {
			// The id 0 must match the one used in addNotifyListener.
			timerManager.removeListener(this, 0);
		}
	}

	/**
	 * Returns the timeout for the request.
	 * 
	 * @return the timeout for the request
	 */
	@Override
	public final long getTimeout() {
		return timeToLive;
	}

	/**
	 * Returns the AccessControlContext for this request or <code>null</code> if
	 * no security is present
	 * 
	 * @return the AccessControlContext
	 */
	public AccessControlContext getAccessControlContext() {
		return context;
	}

	/**
	 * Returns whether the set request is cancelled.
	 * 
	 * @return <code>true</code> if this request is cancelled;
	 *         <code>false</code> otherwise
	 */
	public final boolean isCancelled() {
		return isCancelled;
	}

	/**
	 * Sets that the request is cancelled.
	 */
	public final void setCancelled() {
		// The flag is neither volatile nor synchronized, so callers must arrange visibility
		// between threads themselves.
		this.isCancelled = true;
	}

	/**
	 * Returns whether the request has to be cancelled after start. This is the
	 * case when the request is cancelled before its execution is started but
	 * when it is started - and thus it should be cancelled.
	 * 
	 * @return <code>true</code> if has to be cancelled after start
	 */
	public final boolean isPendingCancel() {
		return isPendingCancel;
	}

	/**
	 * Sets that the request has to be cancelled.
	 * 
	 * @param code the remove code of the request
	 */
	public final void setPendingCancel(int code) {
		this.isPendingCancel = true;
		// The code is kept so that the cancellation can later be reported with its reason: 2 means
		// cancelled and 3 means expired.
		this.removeCode = code;
	}

	/**
	 * The remove code.
	 * 
	 * @return the remove code
	 */
	public int getRemoveCode() {
		return removeCode;
	}

	/**
	 * Cancels this request with the cancelled remove code.
	 */
	@Override
	public final void cancel() {
		// Remove code 2 marks an explicit cancel, as opposed to the timer expiry that uses 3.
		cancelRequest(2);
	}

	/**
	 * This method is called by the <code>TimerManager</code> when the request
	 * expires. Cancels the request with the expired remove code.
	 */
	@Override
	public final void timerThread(int mask) {
		// The mask is ignored, and any timer event counts as expiry with code 3.
		cancelRequest(3);
	}

	/**
	 * A specific implementation of the cancel methods.
	 * 
	 * @param code the remove code of that request
	 */
	protected abstract void cancelRequest(int code);

	/**
	 * Retuns the type of this request.
	 * 
	 * @return the type of this request
	 */
	public abstract byte getRequestType();

	/**
	 * Returns a String with additional debug information.
	 * 
	 * @return String with additional debug information
	 */
	public abstract String getDebugInfo();

	/**
	 * Returns whether this request asynchronously modifies a Zone DCO or not.
	 * 
	 * @return <code>true</code> if this request asynchronously modifies a Zone
	 *         DCO; <code>false</code> if this asynchronously modifies a DCO
	 */
	public abstract boolean isZoneRequest();

	/**
	 * Returns whether currently this request is being processed.
	 * 
	 * @return <code>true</code> if this request is being processed. Otherwise
	 *         <code>false</code>.
	 */
	public abstract boolean isProcessing();
}
