package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookSecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceAddHook;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceAddHookHandler;

/**
 * Implementation of {@link HomeDeviceAddHookHandler}.
 */
public class HookHandlerImpl implements HomeDeviceAddHookHandler {

    /**
     * {@link DeviceAddHookTracker} object
     */
    private DeviceAddHookTracker manager;

    /**
     * {@link HomeDeviceAddHook} object
     */
    private HomeDeviceAddHook hook;

    /**
     * Creates a handler object for the {@link HomeDeviceAddHook}.
     * 
     * @param manager the {@link DeviceAddHookTracker}
     * @param hook the {@link HomeDeviceAddHook}
     */
    public HookHandlerImpl(DeviceAddHookTracker manager,
            HomeDeviceAddHook hook) {
        
        this.manager = manager;
        this.hook = hook;
    }

    /**
     * Calls {@link DeviceAddHookTracker#accept(HomeDeviceAddHook, 
     * HomeDeviceImpl)}.
     * 
     * @param device the {@link HomeDevice} object
     */
    public void accept(HomeDevice device) {

        // The throw helper is expected to throw; the return keeps the method safe if it does not.
        if (device == null) {
            
            Utility.throwIllegalArgumentException("The HomeDeviceAddHook "
                    + hook + " invokes accept with 'null' HomeDevice", 
                    HDMApiLog.HOOKS);
            return;
            
        } else if (!(device instanceof HomeDeviceImpl)) {
            
            Utility.throwIllegalArgumentException("The HomeDeviceAddHook "
                    + hook + " invokes accept with HomeDevice '" 
                    + device.getUID()
                    + "' not instance of HomeDeviceImpl " + device 
                    + " or loaded by different ClassLoader", 
                    HDMApiLog.HOOKS);
            return;
        }

        // Under a security manager the call runs as a privileged action.
        if (BaseSecurity.hasSecurity()) {
            manager.getHookManager().getSecurityImpl().privileged(
                    HookSecurityImpl.HD_ADD_HOOK_ACCEPT, this, device);
        } else {
            acceptSecure(device);
        }
    }

    /**
     * Calls {@link DeviceAddHookTracker#accept(HomeDeviceAddHook, 
     * HomeDeviceImpl)}.
     * 
     * @param device the not cloned {@link HomeDeviceImpl} object
     */
    public void acceptSecure(HomeDevice device) {

        // Works asynchronously; it only schedules the acceptance on the hook thread.
        manager.accept(hook, (HomeDeviceImpl) device);
    }

    /**
     * Calls {@link DeviceAddHookTracker#reject(HomeDeviceAddHook, 
     * HomeDeviceImpl, int)}
     * 
     * @param device the {@link HomeDevice} object
     * @param rejectArguments the reject arguments for the adding
     */
    public boolean reject(HomeDevice device, int rejectArguments) {

        if (device == null) {
            
            Utility.throwIllegalArgumentException("The HomeDeviceAddHook "
                    + hook + " invokes reject with 'null' HomeDevice", 
                    HDMApiLog.HOOKS);
            return false;
            
        } else if (!(device instanceof HomeDeviceImpl)) {
            
            Utility.throwIllegalArgumentException("The HomeDeviceAddHook "
                    + hook + " invokes reject with HomeDevice '" 
                    + device.getUID() 
                    + "' not instance of HomeDeviceImpl " + device 
                    + " or loaded by different ClassLoader", 
                    HDMApiLog.HOOKS);
            return false;
        }

        // The result comes back boxed as a Boolean.
        if (BaseSecurity.hasSecurity()) {
            return ((Boolean) manager.getHookManager().getSecurityImpl().privileged(
                    HookSecurityImpl.HD_ADD_HOOK_REJECT, this, device, 
                    new Integer(rejectArguments), null)).booleanValue();
        } 
        
        return rejectSecure(device, rejectArguments);
    }

    /**
     * Calls {@link DeviceAddHookTracker#reject(HomeDeviceAddHook, 
     * HomeDeviceImpl, int)}.
     * 
     * @param device the not cloned {@link HomeDeviceImpl} object
     * @param rejectArguments the reject arguments for the adding
     */
    public boolean rejectSecure(HomeDevice device, int rejectArguments) {
        // The result is true only when the core removed the device.
        return manager.reject(hook, (HomeDeviceImpl) device, rejectArguments);
    }
}
