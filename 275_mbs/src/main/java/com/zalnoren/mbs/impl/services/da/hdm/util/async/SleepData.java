package com.zalnoren.mbs.impl.services.da.hdm.util.async;

/*
 * <p/>This class contains data for the value of the isAwaking property of the 
 * device and object on which will wait and will be notified when this property
 * will be reseted.
 */

public class SleepData {

    /*
     * Indicates that the device goes from sleep to awake in the moment of 
     * enqueueing an asynchronous request for it.
     * In this case the thread which enqueues the request will wait until the 
     * device becomes awake to process the request's callback. And this thread 
     * should be notified when the device becomes awake.
     */
    private boolean isAwaking = false;

    /**
     * A lock used to put the thread which enqueues asynchronous request to 
     * sleep and wake up when the state of the device changes.
     */
    private Object awakingLock;

    /*
     * Indicates that GoToSleep method is already sent for the device and the 
     * attempt for sending GoToSleep method could be avoided for this device.
     */
    private boolean isSendGoToSleep = false;

    public SleepData() {
        awakingLock = new Object();
    }

    /*
     * Sets the property which indicates that the device goes from sleep to 
     * awake in order to notify the threads waiting for awakening of the device.
     * @param isAwaking Indicates whether the awakening of the device is completed
     */
    public void setAwaking(boolean isAwaking) {
        // The flag is written outside awakingLock. Waiters are woken only when it becomes false,
        // and they re-check it in a loop.
        this.isAwaking = isAwaking;
        if (!isAwaking) {
        	synchronized (awakingLock) {
        		awakingLock.notifyAll();
			}
        }
    }
    
    /*
     * Puts the current thread to sleep until it is notified that the awakening of
     * the device is complete. 
     */
    public void waitAwaking() {
    	try {
    		synchronized (awakingLock) {
    			// The loop guards against spurious wakeups and returns at once if awakening has
    			// already finished.
    			while (isAwaking) {
    				// An interrupt ends the wait silently, so the caller may continue while the
    				// device is still awaking.
    				awakingLock.wait();
    			}
			}
		} catch (InterruptedException e) {}
    }
    
    /*
     * Indicates whether GoToSleep method is already sent for the device and the 
     * attempt for sending GoToSleep method could be avoided for the device.
     */
    public boolean isSendGoToSleep() {
        return isSendGoToSleep;
    }
    
    /*
     * Sets the property which indicates whether GoToSleep method is already 
     * sent for the device and the attempt for sending GoToSleep method could 
     * be avoided for the device.
     * @param isSendGoToSleep Indicates whether GoToSleep method is already sent
     */
    public void setSendGoToSleep(boolean isSendGoToSleep) {
		this.isSendGoToSleep = isSendGoToSleep;
	}
}
