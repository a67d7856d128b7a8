package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.security.AccessControlContext;

/*
 * This class represents the asynchronous request for setting/getting a property 
 * or invoking an operation of a device class object of a device extracted by 
 * given object class from a device.
 */

public abstract class DCORequest extends BaseRequest {

	/*
	 * The device object of the asynchronous request.
	 */
	protected HomeDevice device;
	
    /*
     * Indicates whether this request is processing by its device queue thread.
     */
    private boolean isProcessing;
    
    /*
     * Indicates whether this request is processed or cancelled and its callback
     * is notified.
     */
    private boolean isProcessed;
    
	public DCORequest(HomeDevice device, String deviceClass, long timeToLive, 
			AccessControlContext acc) {
		super(deviceClass, timeToLive, acc);
		this.device = device;
        isProcessed = false;
	}
	
	/**
	 * Gets the device specific to this asynchronous request.
	 * @return The home device
	 */
	public final HomeDevice getHomeDevice() {
		return device;
	}

	/**
	 * Indicates whether this asynchronous request is a zone method request or 
	 * it is specific for a device object. Always returns <code>false</code> 
	 * because this type of request is specific for a device object.
	 * @return <code>false</code>
	 */
	public final boolean isZoneRequest() {
		return false;
	}

	/*
	 * Cancels this request for processing by the queue of asynchronous requests 
	 * that are device specific.
	 */
	protected final void cancelRequest(int removeCode) {
		AsyncRequestQueue asyncRequestQueue;
		// The closed flag and the queue lookup are read under one lock so a concurrent close
		// cannot hand back a queue from a utility being shut down.
		synchronized (AsyncUtilityImpl.asyncLock) {
			if (AsyncUtilityImpl.isClosed) {
				if (Log.getDebugAsync()) {
					Log.debugAsync("Async utility is closed and the cancellation" +
							" for request :" + getDebugInfo() + " will be skipped");
				}
				return;
			}
			asyncRequestQueue = 
				(AsyncRequestQueue) AsyncUtilityImpl.queuesMap.get(device.getUID());
		}
		// With no queue registered for this device UID, cancellation silently does nothing.
		if (asyncRequestQueue != null) {
        	asyncRequestQueue.removeRequest(this, false, removeCode);
        }
	}
	
	 /*
	  * Indicates whether this request is processing by the device queue thread.
     * @return <code>true</code> if this request is processing by the device 
     * queue thread or <code>false</code> otherwise.
     */
    public boolean isProcessing() {
        return isProcessing;
    }
    
    /*
     * Sets the processing status of this asynchronous request during processing
     * by the device queue manager thread.
     * @param isProcessing <code>true</code> if this request is starting or 
     * stopping processing and <code>false</code> otherwise.
     */
    public final void setProcessing(boolean isProcessing) {
    	this.isProcessing = isProcessing;
    }
    
    /*
     * Sets this request as processed or canceled and its callback is notified.
     */
    public final void setProcessed() {
    	this.isProcessed = true;
    }
    
    /**
     * Indicates whether this request is processed or cancelled and its callback
     * is notified.
     * @return <code>true</code> if this request is processed or cancelled and 
     * its callback is notified or <code>false</code> otherwise.
     */
    public final boolean isProcessed() {
    	return isProcessed;
    }
}
