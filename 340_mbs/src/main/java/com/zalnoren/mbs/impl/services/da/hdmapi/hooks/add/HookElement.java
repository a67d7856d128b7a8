package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceAddHook;

/**
 * Wraps a {@link HomeDeviceAddHook} for the Home Device Add Hooks.
 * 
 * The hook elements are used by {@link HookThread}; the calls to the hook
 * are synchronized with the removal of the element.
 *
 */
public class HookElement {
    
    /**
     * The {@link HomeDeviceAddHook} object
     */
    private HomeDeviceAddHook hook;
    
    /**
     * The locking object of the HookElement
     */
    private Object elementLock;
    
    /**
     * The thread which has locked the element
     */
    private Thread lockThread;
    
    /**
     * Indicates whether the hook is not yet set to the {@link HookHandlerImpl}
     */
    private boolean isHandlerNotSet;
    
    /**
     * Indicates whether the element is removed by the {@link DeviceAddHookTracker}
     */
    private boolean isRemoved;
    
    /**
     * The main constructor
     * @param hook The {@link HomeDeviceAddHook} object
     */
    public HookElement(HomeDeviceAddHook hook) {
        // A new element starts without a handler; no hook method except setHandler is called until
        // that is set.
        this.hook = hook;
        elementLock = new Object();
        lockThread = null;
        isHandlerNotSet = true;
        isRemoved = false;
    }

    /**
     * Gets the {@link HomeDeviceAddHook} object.
     * 
     * @return the {@link HomeDeviceAddHook} object.
     */
    public HomeDeviceAddHook getHook() {
        return hook;
    }

    /**
     * Is called by the {@link DeviceAddHookTracker} to remove the current hook 
     * element from the hook list. The method checks if there is a handler, to 
     * which the hook is set and it calls its {@link 
     * HomeDeviceAddHook#setHandler(HomeDeviceAddHookHandler)} method with 
     * {@code null} parameter. 
     * 
     * The method works synchronously with the current hook element 
     * synchronization object.
     */
    public void remove() {
        
        Thread currentThread = Thread.currentThread();
        try {
            synchronized (elementLock) {
                if (isRemoved) {
                    return;
                }

                // The flag is set before waiting, so setHandler and deviceAvailable started after
                // this point return at once.
                isRemoved = true;

                // Waits for a hook call running on another thread; the owning thread itself does
                // not wait on itself.
                while ((lockThread != null) && (lockThread != currentThread)) {
                    elementLock.wait();
                }
                
                // Without a handler there is nothing to clear on the hook.
                if (isHandlerNotSet) {
                    return;
                }
            }
        } catch (InterruptedException ex) {
            // If interrupted the element stays removed but setHandler(null) is skipped.
            return;
        }
        // Called outside the lock so the hook's own code cannot block other element users.
        hook.setHandler(null);
    }
    
    /**
     * Unlocks the set handler of the {@link HookElement}
     */
    private void unlock() {
        synchronized (elementLock) {
            lockThread = null;
            // Wakes remove() waiting for the call to end.
            elementLock.notifyAll();
        }
    }

    /**
     * Calls the {@link HomeDeviceAddHook#setHandler(HomeDeviceAddHookHandler)}
     * method to set a {@link HookHandlerImpl} object.
     * 
     * @param hookManager the {@link DeviceAddHookTracker} object
     */
    public void setHandler(DeviceAddHookTracker hookManager) {

        synchronized (elementLock) {
            if (isRemoved) {
                return;
            }
            
            isHandlerNotSet = false;
            // Marks this thread as owner so remove() waits until the call below ends.
            lockThread = Thread.currentThread();
        }
        
        if (HDMApiLog.getDebugHooks()) {
            HookThread.logThreadDebug("The Device Access will invoke "
                    + "HomeDeviceAddHook " + hook + " method 'setHandler'");
        }

        try {
            // unlock runs even when the hook throws, or remove() would wait forever.
            hook.setHandler(new HookHandlerImpl(hookManager, hook));
        } finally {
            // unlocks the handler
            unlock();
        }
    }

    /**
     * Calls the {@link HomeDeviceAddHook#deviceAvailable(HomeDevice)} method
     * 
     * @param device the available device.
     * @param da the {@link DACore} object
     * @return false if the element is removed or its handler is not set
     */
    public boolean deviceAvailable(HomeDeviceImpl device, DACore da) {    
        
        synchronized (elementLock) {
            // Returns false so the caller can tell that the hook was not called.
            if (isRemoved || isHandlerNotSet) {
                return false;
            }
            
            lockThread = Thread.currentThread();
        }
        
        String deviceUID = device.getUID();

        if (HDMApiLog.getDebugHooks()) {
            HookThread.logThreadDebug("The Device Access will invoke "
                    + "HomeDeviceAddHook " + hook + " method "
                    + "'deviceAvailable' with HomeDevice '" + deviceUID + '\'');
        }
        
        try {
            hook.deviceAvailable(device);
        } finally {
            unlock();
        }
        return true;
    }

    /**
     * Calls the {@link HomeDeviceAddHook#deviceAvailable(HomeDevice)} method
     * 
     * @param device the device.
     */
    public void deviceUnavailable(HomeDeviceImpl device) {
        
        synchronized (elementLock) {
            // Same guard as deviceAvailable; the call below goes to the hook's deviceAvailable
            // method.
            if (isRemoved || isHandlerNotSet) {
                return;
            }
            
            lockThread = Thread.currentThread();
        }
        
        try {
            hook.deviceAvailable(device);
        } finally {
            unlock();
        }
    }
    
    
}
