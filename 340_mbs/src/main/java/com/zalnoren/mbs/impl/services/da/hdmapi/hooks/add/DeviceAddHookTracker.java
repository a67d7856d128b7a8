package com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.OperationRemoveManualFromHDMCore;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.HookTracker;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAccept;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HookPool;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceAddHook;

import java.util.ArrayList;
import java.util.HashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of the customizing of the {@link ServiceTracker} for
 * {@link HomeDeviceAddHook} services.
 */
public class DeviceAddHookTracker extends HookTracker<HomeDeviceAddHook> {

    /**
     * stores the current {@link DeviceManager} object of the Device Access
     * specification.
     */
    private DeviceManager deviceManager;

    /**
     * stores tracked {@link HomeDeviceAddHook} services.
     */
    private HashMap<HomeDeviceAddHook, HookElement> hooks;

    /**
     * device hooks for which the {@link HomeDeviceAddHook} must be called. The
     * key is the {@link HomeDeviceImpl} object.
     */
    private HashMap<HomeDeviceImpl, DeviceHooks> deviceHooks;

    /**
     * {@link HDMApiManager} object of the HDM API specification.
     */
    private HDMApiManager apiManager;

    /**
     * the {@link HookThread} object. All hooks are called via this thread.
     */
    private HookThread hookThread;

    /**
     * stores the hook specific pool.
     */
    private HookPool hookPool;

    /**
     * The constructor of the {@link ServiceTracker} for tracking of
     * {@link HomeDeviceAddHook} services.
     * 
     * @param hookManager
     *            the hook manager
     * @param activator
     *            to use
     * @param bc
     *            the device access implementation bundle context
     * @param da
     *            the device access implementation
     * @param deviceManager
     *            the current {@link DeviceManager} object of the Device Access
     *            specification
     * @param apiManager
     *            the HDMApiManager object
     */
    public DeviceAddHookTracker(HookManager hookManager, Activator activator,
            BundleContext bc, DACore da, DeviceManager deviceManager,
            HDMApiManager apiManager) {

        // The super constructor gets the service class name so only HomeDeviceAddHook services are
        // tracked.
        super(hookManager, bc, da, HomeDeviceAddHook.class.getName());
        this.deviceManager = deviceManager;
        this.apiManager = apiManager;

        // Small initial capacities: few hooks are expected, and entries only live while a device
        // is being added.
        hooks = new HashMap<HomeDeviceAddHook, HookElement>(4);
        deviceHooks = new HashMap<HomeDeviceImpl, DeviceHooks>(16);

        hookPool = da.getPoolManager().getHookPool();

        // The thread must exist before open() below, because open() can report already registered
        // hooks at once and hookTracked hands work to this thread.
        hookThread = new HookThread(activator, this, hookPool);

        // starts tracking
        open();
    }

    @Override
    public void close() {
        // The hook thread is closed first so no queued hook call runs after the tracker stops;
        // super.close() then untracks the remaining services.
        hookThread.close();
        super.close();
    }

    /**
     * {@inheritDoc}
     */
    protected String getHookName() {
        return "HomeDeviceAddHook";
    }

    /**
     * The {@link HomeDeviceAddHook} use filters.
     * 
     * @return true
     */
    protected boolean isFilterHook() {
        return true;
    }

    /**
     * Does nothing; the hook is registered in hookTracked.
     * 
     * {@inheritDoc}
     */
    protected void addHook(ServiceReference<HomeDeviceAddHook> reference,
            HomeDeviceAddHook hookObject, Filter filter) {
    }

    /**
     * Does nothing; the hook is unregistered in hookUntracked.
     * 
     * {@inheritDoc}
     */
    protected void removeHook(HomeDeviceAddHook hook) {
    }

    /**
     * Adds the {@link HomeDeviceAddHook} to the hook list and schedules the
     * setting of its handler in the hook thread.
     * 
     * {@inheritDoc}
     */
    protected void hookTracked(ServiceReference<HomeDeviceAddHook> reference,
            HomeDeviceAddHook hookObject) {

        // The element is built outside the lock; it is only made visible by the put below.
        HookElement hookElement = new HookElement(hookObject);

        // All hook and device-hook maps are guarded by the device manager lock, the same lock the
        // add and remove paths use.
        synchronized (deviceManager.getLock()) {
            if (da.isClosed()) {
                return;
            }

            hooks.put(hookObject, hookElement);
        }

        // The handler is set on the hook thread, never on the tracking thread, so a slow
        // setHandler cannot block service events.
        ThreadElement threadElement = hookPool.getAddThreadElementSetHandler(hookElement);
        hookThread.addElement(threadElement);
    }

    /**
     * Removes the {@link HomeDeviceAddHook} from the hook list and from the
     * hooks of all adding devices.
     * 
     * {@inheritDoc}
     */
    protected void hookUntracked(HomeDeviceAddHook hookObject) {

        CorePoolManager poolManager = da.getPoolManager();

        HookElement hookElement;
        ArrayListPool arrayPool = poolManager.getArrayListPool();
        // Pooled list; it must be handed back to the pool on every path that took it, including
        // the loop below.
        ArrayList<HomeDeviceImpl> deviceAvailable = arrayPool.getList(4, false);

        int size;

        synchronized (deviceManager.getLock()) {
            // On a closed core the pooled list is not released; the whole pool is going away with
            // the core.
            if (da.isClosed()) {
                return;
            }

            // remove the hook from the list of hooks
            hookElement = hooks.remove(hookObject);
            // An unknown hook means it was never added, for example because the core was already
            // closed in hookTracked.
            if (hookElement == null) {
                return;
            }

            // Do removeHook(hook) for all adding home devices so that the
            // hook is not longer called for them
            for (DeviceHooks deviceHook : deviceHooks.values()) {
                // A device whose last pending hook is this one becomes ready; it is collected here
                // and handled outside the lock.
                deviceHook.removeHook(hookElement);

                if (deviceHook.size() == 0) {
                    // there is no more hooks for this adding device
                    deviceAvailable.add(deviceHook.getDevice());
                }
            }
        }

        // if due to remove the last hook the adding is done we have a device
        // available
        if ((size = deviceAvailable.size()) > 0) {
            // Each freed device is queued as available on the hook thread rather than continued
            // here, keeping hook calls off this thread and out of the lock.
            for (HomeDeviceImpl device : deviceAvailable) {

                // this method can not be called synchronously, because it
                // calls the hooks
                ThreadElement threadElement = hookPool.getAddThreadElementDeviceAvailable(device);
                hookThread.addElement(threadElement);
            }
            // The list is cleared before release so the pool holds no device references.
            deviceAvailable.clear();
        }
        arrayPool.release(deviceAvailable);
        // Done last and outside the lock: remove() may wait for a running hook call on this
        // element and then calls setHandler(null) on the hook.
        hookElement.remove();

    }

    /**
     * Prepares the available of the device hooks. The method is called after
     * the device is accepted by the whole system. This must be the latest step
     * of device adding and by this point all active HomeDeviceAddHook services
     * must be called for the device.
     * 
     * @param device
     *            the device which is configured and saved
     * @param operationAccept
     *            The operation which cares for the device saving and for the
     *            device availability hooks calling. The class contains all info
     *            for operation repeat, e.g. the {@link HomeDeviceInternal},
     *            {@link Adapter} and {@link DeviceManagerImpl} objects.
     * 
     * 
     */
    public void deviceConfigured(HomeDeviceImpl device,
            OperationAccept operationAccept) {
        // add type 1: configured device
        deviceAdded(device, (byte) 1, null, null, operationAccept,
                null);
    }

    /**
     * Is called after the Device Adapter manual adding succeeds and the device
     * is available in HDM Core.
     * 
     * @param existDevice
     *            the device, that already had been added.
     * @param addingDeviceSpiInternals
     *            the tree of the adding home devices. This is started with the
     *            adding root spi device. The first object in this array is the
     *            adding spi device and his children follows in the array.
     * @param modes
     *            the modes for the tree of the adding SPI objects
     * @param operationAddSpiMap
     *            the map of the new SPI devices adding. The keys are the SPI
     *            devices and the values are the ready for saving operations
     */
    public void deviceReAdded(HomeDeviceImpl existDevice,
            HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
            HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {

        // The flag is reset so deviceAdded below does not treat the re-added device as already
        // handled.
        existDevice.setAddedToHook(false);

        // add type 2: re-added device
        deviceAdded(existDevice, (byte) 2, addingDeviceSpiInternals,
                modes, null, operationAddSpiMap);
    }

    /**
     * Prepares the call of the device hooks.
     * 
     * @param device
     *            the device which is added
     * @param addType
     *            the type of the adding process
     * 
     * @param addingDeviceSpiInternals
     *            the tree of the adding home devices. This is started with the
     *            adding root spi device. The first object in this array is the
     *            adding spi device and his children follows in the array.
     * @param modes
     *            The modes for the tree of the adding SPI objects. They are
     *            important only for HomeDeviceSpiInternal devices. For
     *            HomeDeviceInternal devices the modes are passed directly to
     *            HDM Core.
     * @param operationAccept
     *            the operation which cares for the device availability. The
     *            class contains all info for operation repeat, e.g. the
     *            {@link HomeDeviceInternal}, {@link Adapter} and
     *            {@link DeviceManagerImpl} objects.
     * @param operationAddSpiMap
     *            the map of the new SPI devices adding. The keys are the SPI
     *            devices and the values are the ready for saving operations
     */
    private void deviceAdded(HomeDeviceImpl device, byte addType,
            HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
            OperationAccept operationAccept,
            HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {

        // Read before locking; the status check inside the lock uses it.
        HomeDeviceInternal deviceInternal = device.getDeviceInternal();

        boolean hasHooks;

        synchronized (deviceManager.getLock()) {
            if (da.isClosed()) {
                return;
            }

            // the device can be removed when the adding process starts
            if ((deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED)
                    || device.isAddedToHook()) {
                return;
            }

            // Set inside the lock together with the check, so two concurrent calls cannot both
            // pass.
            device.setAddedToHook(true);

            // sets the list of hooks for the adding device. If the list is
            // empty a device available thread element is scheduled.
            hasHooks = createDeviceHooks(device, addType,
                    addingDeviceSpiInternals, modes, operationAccept,
                    operationAddSpiMap) != null;
        }

        // With matching hooks the device is queued as available on the hook thread; the hooks then
        // accept or reject it and adding continues later from deviceAccepted(HomeDeviceImpl).
        if (hasHooks) {

            ThreadElement threadElement = hookPool.getAddThreadElementDeviceAvailable(device);
            hookThread.addElement(threadElement);
        } else {
            if (HDMApiLog.getDebugHooks()) {
                logDebug("There is no HomeDeviceAddHook service matching to HomeDevice '"
                        + device.getUID() + "' and device adding process continues");
            }

            // Without matching hooks adding continues at once on the calling thread, outside the
            // lock.
            deviceAccepted(addType, deviceInternal, addingDeviceSpiInternals,
                    modes, operationAccept, operationAddSpiMap);
        }
    }

    /**
     * Sets a list of hooks to the adding device. A list of {@link HookElement}
     * objects is created for all {@link HomeDeviceAddHook} objects, which match
     * the device customizing property. This method works synchronously.
     * 
     * @param device
     *            the home device which is adding
     * @param addType
     *            the type of the adding process
     * @param addingDeviceSpiInternals
     *            the tree of the adding home devices. This is started with the
     *            adding root spi device. The first object in this array is the
     *            adding spi device and his children follows in the array.
     * @param modes
     *            The modes for the tree of the adding SPI objects. They are
     *            important only for HomeDeviceSpiInternal devices. For
     *            HomeDeviceInternal devices the modes are passed directly to
     *            HDM Core.
     * @param operationAccept
     *            the operation which cares for the device availability. The
     *            class contains all info for operation repeat, e.g. the
     *            {@link HomeDeviceInternal}, {@link Adapter} and
     *            {@link DeviceManagerImpl} objects.
     * @param operationAddSpiMap
     *            the map of the new SPI devices adding. The keys are the SPI
     *            devices and the values are the ready for saving operations
     * @return the list of the {@link HomeDeviceAddHook} service objects
     */
    private DeviceHooks createDeviceHooks(HomeDeviceImpl device, byte addType,
            HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
            OperationAccept operationAccept,
            HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {

        DeviceHooks deviceHooks;
        // size(), hookList and filterList come from HookTracker; the loop expects the two lists to
        // run in parallel by index.
        int size = size();
        if (size == 0) {
            if (HDMApiLog.getDebugHooks()) {
                logDebug("There is no HomeDeviceAddHook service");
            }
            // Null, not an empty object, means no hooks; deviceAdded relies on this.
            return null;
        }

        CorePoolManager poolManager = da.getPoolManager();

        ArrayListPool arrayPool = poolManager.getArrayListPool();
        HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();

        // copies the device properties to an object, so that the
        // properties can not be changed
        HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(
                device, propertiesPool);

        // Sized for the worst case where every tracked hook matches.
        ArrayList<HookElement> matchedHooks = arrayPool.getList(size, true);

        // verifies each tracked HomeDeviceAddHook object
        String deviceUID = device.getUID();
        HomeDeviceAddHook hook;
        HookElement hookElement;
        Filter filter;
        for (int i = 0; i < size; i++) {
            hook = hookList.get(i);
            // A hook in hookList without an entry in hooks is skipped: it was not yet added by
            // hookTracked or already removed.
            hookElement = hooks.get(hook);
            if (hookElement != null) {
                filter = filterList.get(i);
                // A null filter matches every device; matchCase compares property keys case
                // sensitively.
                if ((filter != null) && !filter.matchCase(properties)) {

                    if (HDMApiLog.getDebugHooks()) {
                        logDebug("The HomeDeviceAddHook " + hook
                                + " with filter " + filter
                                + " doesn't match to home device '" + deviceUID
                                + '\'');
                    }

                    continue;
                }
                matchedHooks.add(hookElement);
            }
        }

        // creates the DeviceHooks object for the found hook services
        if ((size = matchedHooks.size()) == 0) {
            deviceHooks = null;
        } else {
            HookElement[] hookElements = new HookElement[size];
            matchedHooks.toArray(hookElements);
            // Cleared before returning to the pool so the pooled list keeps no elements.
            matchedHooks.clear();

            // creates a new DeviceHooks object
            deviceHooks = hookPool.getAddDeviceHooks(device, hookElements,
                    addType, addingDeviceSpiInternals, modes, operationAccept,
                    operationAddSpiMap);
            // Registered under the device so accept, reject and deviceAccepted can find the
            // pending hooks.
            this.deviceHooks.put(device, deviceHooks);
        }

        // Both pooled objects are released on the empty and non-empty paths alike.
        propertiesPool.release(properties);
        arrayPool.release(matchedHooks);

        return deviceHooks;
    }

    /**
     * Returns the {@link DeviceHooks}, which are for the home device
     * 
     * @param device
     *            the designated home device
     * @return the {@link DeviceHooks}, which are for the home device, or even
     *         {@code null}.
     */
    public DeviceHooks getDeviceHooks(HomeDeviceImpl device) {
        // Read without the lock; callers get whatever the map holds at that moment.
        return deviceHooks.get(device);
    }

    /**
     * Schedules in the hook thread the acceptance of the home device by the
     * hook service. The method works asynchronously.
     * 
     * @param hook
     *            the {@link HomeDeviceAddHook} service object
     * @param device
     *            the home device accepted by the hook
     * 
     */
    public void accept(HomeDeviceAddHook hook, HomeDeviceImpl device) {

        HomeDeviceInternal deviceInternal = device.getDeviceInternal();

        if (HDMApiLog.getDebugHooks()) {
            logDebug("The HomeDeviceAddHook " + hook + " accepts device '"
                    + device.getUID() + '\'');
        }

        HookElement hookElement;

        synchronized (deviceManager.getLock()) {
            if (da.isClosed()) {
                return;
            }

            // the device can be removed when the adding process starts
            if (deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
                return;
            }

            // A hook that was untracked meanwhile has no element and its accept is dropped.
            hookElement = hooks.get(hook);

            if (hookElement == null) {

                if (HDMApiLog.getDebugHooks()) {
                    logDebug("The HomeDeviceAddHook " + hook
                            + " accepts device '" + device.getUID()
                            + "' but the hook is not available any more");
                }

                return;
            }
        }

        // this method can not be called synchronously, because it calls the
        // hooks
        ThreadElement threadElement = hookPool.getAddThreadElementDeviceAccepted(hookElement, device);
        hookThread.addElement(threadElement);
    }

    /**
     * Does reject in the HDM Core. The current method is called from
     * {@link HookHandlerImpl#rejectSecure(HomeDevice, int)}.
     * 
     * @param hook
     *            the {@link HomeDeviceAddHook} service object
     * @param device
     *            the home device to reject
     * @param rejectArguments
     *            the {@link HomeDeviceManager} reject arguments value for the
     *            adding. It should match to some of the
     *            {@link HomeDeviceManager}.REJECT_* constants.
     * @return true or false
     */
    public boolean reject(HomeDeviceAddHook hook, HomeDeviceImpl device,
            int rejectArguments) {

        HomeDeviceInternal deviceInternal = device.getDeviceInternal();

        String uid = device.getUID();

        if (HDMApiLog.getDebugHooks()) {
            logDebug("The HomeDeviceAddHook " + hook + " rejects device '" + uid
                    + "' with arguments " + rejectArguments);
        }

        synchronized (deviceManager.getLock()) {

            if (da.isClosed()) {
                return false;
            }

            // the device can be removed when the adding process starts
            if (deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
                return false;
            }

            // Only a pending device can be rejected; null means accept or reject already finished
            // it.
            DeviceHooks deviceHooks = this.deviceHooks.get(device);

            if (deviceHooks == null) {
                if (HDMApiLog.getDebugHooks()) {
                    logDebug("The HomeDevice '" + uid
                            + "' is already accepted or rejected");
                }
                return false;
            }
        }

        if (HDMApiLog.getDebugHooks()) {
            logDebug("The HomeDevice '" + uid + "' is rejecting");
        }

        // The removal runs outside the lock because it goes into the HDM core.
        SpiDeviceManager spiDeviceManager = deviceInternal.getDeviceSpiInternal().getSpiDeviceManager();
        OperationRemoveManualFromHDMCore operationRemove = new OperationRemoveManualFromHDMCore(
                device.getApiDeviceManager(), spiDeviceManager);

        // The reject arguments are passed on to the core unchanged.
        boolean isRemoved = operationRemove.removeHomeDeviceByHDM(uid,
                deviceInternal.getAdapterName(), true, false, false, true,
                true, rejectArguments);

        if (isRemoved) {
            // the device remove before the adding is completed
            synchronized (deviceManager.getLock()) {
                if (da.isClosed()) {
                    // Returns true even when closed, since the core did remove the device.
                    return true;
                }

                // Dropped so a later accept or deviceAccepted finds no pending entry and stops.
                this.deviceHooks.remove(device);

                return true;
            }
        }

        return false;
    }

    /**
     * Removes a root device from the device hooks and from the hook thread.
     * Child devices are ignored.
     * 
     * @param device
     *            the designated device.
     */
    public void removeDevice(HomeDeviceImpl device) {

        // Only root devices carry hook state, so child devices need no cleanup.
        if (device.getDeviceInternal().getParentDevice() != null) {
            return;
        }

        // This runs without the device manager lock.
        DeviceHooks deviceHooks = this.deviceHooks.remove(device);
        if (deviceHooks != null) {
            // Released to the pool only when an entry was present.
            hookPool.release(deviceHooks);
        }
        // Pending thread elements for the device are dropped too, so no hook is called for it
        // afterwards.
        hookThread.removeDevice(device);
    }

    /**
     * Does the device accepting by all hooks. To this step the device adding
     * must be continued.
     * 
     * @param device
     *            the home device which is accepted by all hooks.
     */
    public void deviceAccepted(HomeDeviceImpl device) {

        HomeDeviceInternal deviceInternal = device.getDeviceInternal();
        DeviceHooks deviceHooks;
        byte addType;
        HomeDeviceSpiInternal[] addingDeviceSpiInternals;
        int[] modes;
        OperationAccept operationAccept;
        HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap;

        synchronized (deviceManager.getLock()) {
            if (da.isClosed()) {
                return;
            }

            // the device can be removed when all hooks are not accepted
            if (deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {

                if (HDMApiLog.getDebugHooks()) {
                    HookThread.logThreadDebug("The HomeDevice '"
                            + device.getUID() + "' is removed");
                }

                return;
            }

            // Removing the entry claims the device; a second call or a reject afterwards finds
            // null and does nothing.
            deviceHooks = this.deviceHooks.remove(device);

            if (deviceHooks == null) {
                if (HDMApiLog.getDebugHooks()) {
                    HookThread.logThreadDebug("The HomeDevice '"
                            + device.getUID() + "' is already accepted or "
                            + "rejected");
                }
                return;
            }

            // All values are copied out before the object goes back to the pool, since pooled
            // objects may be reused.
            addType = deviceHooks.getAddType();
            addingDeviceSpiInternals = deviceHooks.getAddingDeviceSpiInternals();
            modes = deviceHooks.getAddingModes();
            operationAccept = deviceHooks.getOperationAccept();
            operationAddSpiMap = deviceHooks.getOperationAddSpiMap();
            hookPool.release(deviceHooks);
        }

        if (HDMApiLog.getDebugHooks()) {
            HookThread.logThreadDebug("The HomeDevice '" + device.getUID()
                    + "' is accepted and continue with device adding process");
        }

        // Adding continues outside the lock because it calls into the core.
        deviceAccepted(addType, deviceInternal, addingDeviceSpiInternals,
                modes, operationAccept, operationAddSpiMap);
    }

    /**
     * Does the device accepting by all hooks. To this step the device adding
     * must be continued.
     * 
     * @param addType
     *            the type of the adding process
     * @param deviceInternal
     *            the home device internal which is added to the HDM Core
     * @param addingDeviceSpiInternals
     *            the tree of the adding home devices. This is started with the
     *            adding root spi device. The first object in this array is the
     *            adding spi device and his children follows in the array.
     * @param modes
     *            The modes for the tree of the adding SPI objects. They are
     *            important only for HomeDeviceSpiInternal devices. For
     *            HomeDeviceInternal devices the modes are passed directly to
     *            HDM Core.
     * @param operationAccept
     *            the operation which cares for the device availability. The
     *            class contains all info for operation repeat, e.g. the
     *            HomeDeviceInternal, Adapter and DeviceManagerImpl objects.
     * @param operationAddSpiMap
     *            the map of the new SPI devices adding. The keys are the SPI
     *            devices and the values are the ready for saving operations
     */
    private void deviceAccepted(byte addType, HomeDeviceInternal deviceInternal,
            HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
            OperationAccept operationAccept,
            HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {

        // The add type is 1 from deviceConfigured and 2 from deviceReAdded; any other value does
        // nothing.
        switch (addType) {

        // Only type 1 comes with a non-null operationAccept.
        case 1:
            // configured device
            operationAccept.accept(apiManager);
            break;

        // Type 2 has a null operationAccept and uses the SPI tree and modes instead.
        case 2:
            // re-added device

            HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();

            String adapterName = deviceSpiInternal.getAdapterName();
            SpiDeviceManager spiDeviceManager = deviceSpiInternal.getSpiDeviceManager();

            OperationAddingSpiDevice operation = new OperationAddingSpiDevice(
                    deviceManager, spiDeviceManager, addingDeviceSpiInternals,
                    operationAddSpiMap);
            operation.spiDeviceAdded(adapterName, modes);
        }
    }

    /**
     * Logs debug information for {@link HomeDeviceAddHook}.
     * 
     * @param message the log message.
     */
    public static void logDebug(String message) {
        // The prefix marks messages from this tracker in the shared hooks log.
        HDMApiLog.debugHooks("[HomeDeviceAddHook] " + message);
    }

}
