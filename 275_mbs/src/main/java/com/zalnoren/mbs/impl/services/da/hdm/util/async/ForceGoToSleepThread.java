package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.HomeDevice;

/*
 * This class is used to run the GoToSleep procedure for a device in a 
 * separate thread.
 */
public class ForceGoToSleepThread implements Runnable {

    /*
     * The thread name used for a forced GoToSleep procedure.
     */
    public static final String THREAD_NAME = "HDM Util Force Go To Sleep Thread ";
    
    /*
     * The device for which the forced GoToSleep method has to be executed.
     */
    private HomeDevice device;

    /**
     * The thread name ends in a space, which suggests a caller appends a suffix such as the device
     * id.
     */
    public ForceGoToSleepThread(HomeDevice device) {
        this.device = device;
    }
    
    /*
     * Executes forced GoToSleep procedure for the home device which assigned
     * to this thread.
     */
    public void run() {
        // Any throwable, including errors, is logged as a warning so a failed GoToSleep ends only
        // this helper thread quietly.
        try {
            WakeUpUtility.goToSleep(device);
        } catch (Throwable e) {
        	Log.warningAsync(e.getMessage(), e);
		}
    }
}
