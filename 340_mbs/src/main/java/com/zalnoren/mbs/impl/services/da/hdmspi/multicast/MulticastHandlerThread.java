package com.zalnoren.mbs.impl.services.da.hdmspi.multicast;

import com.zalnoren.mbs.impl.services.da.common.queue.ArrayQueue;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.AsyncMethodInvokePool;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools.MulticastPoolManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AbstractMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddDeviceMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.AddGroupMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.DCOOperationMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.GroupOperationMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveDeviceMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.RemoveGroupMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.SetDCOPropertyMulticastCommand;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.tasks.SetGroupsMulticastCommand;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.thread.HDMTemporaryThread;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.MulticastHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Thread responsible for working on the multicast of device access.
 */
public class MulticastHandlerThread extends HDMTemporaryThread {
    /**
     * The name of the thread.
     */
    public final static String THREAD_NAME = "Device Access Multicast Thread";

    /**
     * Device access core
     */
    private DACore da;

    /**
     * Manager of protocol adapters and HDMSpi service which provides support for multicast.
     */
    private HDMSpiMulticastManager manager;

    /**
     * Manager of object pools
     */
    private MulticastPoolManager poolManager;

    /**
     * Queue of tasks to be executed.
     */
    private ArrayQueue queue;

    /**
     * Constructor
     *
     * @param activator the activator
     * @param da the device access core
     * @param manager the multicast manager
     * @param poolManager the pool manager
     */
    public MulticastHandlerThread(Activator activator, DACore da, HDMSpiMulticastManager manager,
                                  MulticastPoolManager poolManager) {
        super(activator);
        this.da = da;
        this.manager = manager;
        this.poolManager = poolManager;
        queue = new ArrayQueue(8);
    }

    /**
     * Gets the thread name.
     */
    protected String getThreadName() {
        return THREAD_NAME;
    }

    /**
     * Returns the value of the DA's initialization in progress flag.
     *
     * @return the value of the DA's initialization in progress flag.
     */
    public boolean hasToSkipThreadStarting() {
        // While DA is still initializing, the thread is not started.
        return da.isInitializing();
    }

    /**
     * Called if the thread is closed, but at that time are not performed all tasks it. Sets the status flag of the task
     * like executed.
     */
    protected void closed() {
        // Drains the tasks still waiting at close. Only the group operation commands, types 6 and
        // 7, are marked executed, which lets whoever waits on them go on. Other command types are
        // dequeued and dropped without being released to their pools.
        AbstractMulticastCommand multicastTask;
        int taskType;
        while (queue.size() > 0) {
            multicastTask = (AbstractMulticastCommand) queue.dequeueElement();
            taskType = multicastTask.getMulticastCommandType();
            switch (taskType) {
                // Types 6 and 7 are both GroupOperationMulticastCommand, so the cast holds for
                // both.
                case 6: // invoke operation
                case 7: // set property
                    GroupOperationMulticastCommand groupOperation = (GroupOperationMulticastCommand) multicastTask;
                    groupOperation.setExecuted();
            }
        }
    }

    /**
     * Dequeue the next task from the queue with tasks.
     *
     * @return the next task from the queue with tasks. Or null if there are not next task.
     */
    protected Object getNextElement() {
        return queue.dequeueElement();
    }

    /**
     * Performs the next task.
     *
     * @param element the element to be performed.
     */
    protected void performTask(Object element) {
        AbstractMulticastCommand task = (AbstractMulticastCommand) element;
        String adapterName = task.getAdapterName();
        MulticastHandlerData handlerData = task.getMulticastHandlerData();

        int taskType = task.getMulticastCommandType();
        switch (taskType) {
            case 1: // add device
                AddDeviceMulticastCommand addDeviceTask = (AddDeviceMulticastCommand) task;

                // Every structural command, types 1 to 5, must get TRUE from the manager before it
                // is handled. Anything else, including null or FALSE, returns the command to its
                // pool without doing the work. For each type the release on the normal path and on
                // the early return goes to that type's own pool.
                Boolean isValid = manager.checkHandlerAndStoreData(adapterName, task,
                        1, null, null, null, false);
                if (isValid != Boolean.TRUE) {
                    poolManager.getAddDeviceMulticastCommandPool().release(addDeviceTask);
                    return;
                }

                String groupID = addDeviceTask.getGroupID();
                // If the group already exists, only the single device is added to it. Otherwise
                // the whole group is created from the device list the command carries.
                if (handlerData.hasGroup(groupID)) {
                    String deviceSpiUID = addDeviceTask.getHomeDeviceSpiImpl().getSpiUID();
                    if (HDMSpiLog.getDebugMulticast()) {
                        logDebug("There is a multicast command group for protocol adapter '" + adapterName + "' and " +
                                "the HomeDeviceSpi '" + deviceSpiUID + "' will be added to the group '" + groupID + '\'', null);
                    }
                    // A device that is already a member is not sent to the handler again, so
                    // handler data and handler stay consistent.
                    if (handlerData.hasGroupDevice(groupID, addDeviceTask.getHomeDeviceSpiImpl())) {
                        if (HDMSpiLog.getDebugMulticast()) {
                            logDebug("HomeDeviceSpi '" + deviceSpiUID + "' of adapter '" + adapterName + "' is already " +
                                    "in multicast command group '" + groupID + "'. The HomeDeviceSpi will not be added " +
                                    "to the group.", null);
                        }
                        poolManager.getAddDeviceMulticastCommandPool().release(addDeviceTask);
                        return;
                    } else {
                        processAddGroupDevice(adapterName, groupID, addDeviceTask);
                    }
                } else {
                    processAddGroup(groupID, adapterName, addDeviceTask.getGroupDeviceSpiImpls(),
                            addDeviceTask.getGroupDeviceSpis(), task);
                }
                poolManager.getAddDeviceMulticastCommandPool().release(addDeviceTask);
                break;

            case 2: // remove device
                RemoveDeviceMulticastCommand removeDeviceTask = (RemoveDeviceMulticastCommand) task;
                isValid = manager.checkHandlerAndStoreData(adapterName, task,
                        2, null, null, null, false);
                if (isValid != Boolean.TRUE) {
                    poolManager.getRemoveDeviceMulticastCommandPool().release(removeDeviceTask);
                    return;
                }

                HomeDeviceSpiImpl deviceSpiImpl = removeDeviceTask.getHomeDeviceSpiImpl();
                groupID = removeDeviceTask.getGroupID();
                // Removing a device that would leave the group too small removes the whole group,
                // going by the shown branch. Otherwise only the device is removed, if it is a
                // member.
                if (handlerData.hasToRemoveGroup(groupID, deviceSpiImpl)) {
                    processRemoveGroup(groupID, adapterName, task);
                } else if (handlerData.hasGroupDevice(groupID, deviceSpiImpl)) {
                    processRemoveGroupDevice(groupID, adapterName, deviceSpiImpl, removeDeviceTask.getHomeDeviceSpi(),
                            task);
                } else if (HDMSpiLog.getDebugMulticast()) {
                    logDebug("HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl
                            .getAdapterName() + "' is not in multicast command group '" + groupID + "'. The home device " +
                            "will not be removed from the group.", null);
                }
                poolManager.getRemoveDeviceMulticastCommandPool().release(removeDeviceTask);
                break;

            case 3: // add group
                AddGroupMulticastCommand addGroupTask = (AddGroupMulticastCommand) task;
                isValid = manager.checkHandlerAndStoreData(adapterName, task,
                        3, null, null, null, false);
                if (isValid != Boolean.TRUE) {
                    poolManager.getAddGroupMulticastCommandPool().release(addGroupTask);
                    return;
                }

                groupID = addGroupTask.getGroupID();
                processAddGroup(groupID, adapterName, addGroupTask.getGroupDeviceSpiImpls(), addGroupTask
                        .getGroupDeviceSpis(), task);
                poolManager.getAddGroupMulticastCommandPool().release(addGroupTask);
                break;

            case 4: // remove group
                RemoveGroupMulticastCommand removeGroupTask = (RemoveGroupMulticastCommand) task;
                isValid = manager.checkHandlerAndStoreData(adapterName, task,
                        4, null, null, null, false);
                if (isValid != Boolean.TRUE) {
                    poolManager.getRemoveGroupMulticastCommandPool().release(removeGroupTask);
                    return;
                }

                groupID = removeGroupTask.getGroupID();
                if (handlerData.hasGroup(groupID)) {
                    processRemoveGroup(groupID, adapterName, task);
                } else if (HDMSpiLog.getDebugMulticast()) {
                    logDebug("There is no multicast command group with ID '" + groupID + "'. Multicast command group " +
                            "will not be removed.", null);
                }
                poolManager.getRemoveGroupMulticastCommandPool().release(removeGroupTask);
                break;

            case 5: // set groups
                SetGroupsMulticastCommand setGroupsTask = (SetGroupsMulticastCommand) task;
                isValid = manager.checkHandlerAndStoreData(adapterName, task,
                        5, null, null, null, false);
                if (isValid != Boolean.TRUE) {
                    poolManager.getSetGroupsMulticastCommandPool().release(setGroupsTask);
                    return;
                }

                processSetGroups(setGroupsTask);
                poolManager.getSetGroupsMulticastCommandPool().release(setGroupsTask);
                break;

            case 6: // invoke operation
                DCOOperationMulticastCommand dcoOperationTask = (DCOOperationMulticastCommand) task;
                // Group operation commands are not released here. processDCOOperation and
                // processSetDCOProperty mark them executed in finally instead.
                processDCOOperation(dcoOperationTask);
                break;

            case 7: // set property
                SetDCOPropertyMulticastCommand setPropertyTask = (SetDCOPropertyMulticastCommand) task;
                processSetDCOProperty(setPropertyTask);
                break;
        }
    }

    /**
     * Sets the value of the DCO property of group of the home devices
     *
     * @param task the task of DCO operation invoke of the group of the home devices
     */
    private void processSetDCOProperty(SetDCOPropertyMulticastCommand task) {
        try {
            String propertyName = task.getPropertyName();
            // A property set travels through the common path as a one-element argument array, and
            // arguments[0] is read from it later.
            Object[] arguments = new Object[]{task.getPropertyValue()};
            processGroupOperation(propertyName, arguments, task);
        } catch (Throwable t) {
            // Failures raised while the thread is closing are not logged. The finally block still
            // marks the task executed.
            if (isClosed) {
                return;
            }
            HDMSpiLog.errorMulticast("Unexpected throwable occurred while executing multicast command on " +
                    manager.getApiMulticastManager().formatMessage(task.getGroupID()), t);
        } finally {
            // Always runs, so a caller waiting on the command is released even after an exception.
            task.setExecuted();
        }
    }

    /**
     * Invokes DCO operation on home devices in multicast command group. Invokes operation on DCOSpi object or in case
     * of UnsupportedOperationException is invoked on each DCOSpi object of the HomeDeviceSpi.
     *
     * @param task the task of DCO operation invoke of the group of the home devices.
     */
    private void processDCOOperation(DCOOperationMulticastCommand task) {
        try {
            String operationName = task.getOperationName();
            Object[] operationArguments = task.getOperationArguments();
            processGroupOperation(operationName, operationArguments, task);
        } catch (Throwable t) {
            if (isClosed) {
                return;
            }
            HDMSpiLog.errorMulticast("Unexpected throwable occurred while executing multicast command on " +
                    manager.getApiMulticastManager().formatMessage(task.getGroupID()), t);
        } finally {
            // Always runs, so a waiting caller is released even when the invocation threw.
            task.setExecuted();
        }
    }

    /**
     * If common home device spi objects are absent invokes operation or set property through the multicast handler.
     *
     * @param name the name of the property or operation.
     * @param arguments the arguments only of operation.
     * @param task the task of group operation.
     */
    private void processGroupOperation(String name, Object[] arguments,
                                       GroupOperationMulticastCommand task) {
        String adapterName = task.getAdapterName();
        Boolean isValid = manager.checkHandlerAndStoreData(adapterName, task,
                6, null, null, null, false);
        // A null result means the command is dropped without any invocation. FALSE still leads to
        // the unicast path below. The finally block of the caller marks the task executed either
        // way.
        if (isValid == null) {
            return;
        }

        MulticastHandlerData handlerData = task.getMulticastHandlerData();
        String groupID = task.getGroupID();
        String deviceClass = task.getDeviceClass();
        ArrayList<HomeDeviceSpiImpl> deviceSpiImpls = task.getAccessibleDeviceSpiImpls();

        // Falls back to unicast for every device when there is no handler data, when fewer than
        // two devices are accessible, when checkHandlerAndStoreData returned FALSE, or when the
        // target is the system group. In every case the operation still reaches the devices, only
        // not through the multicast handler.
        if (handlerData == null
                || deviceSpiImpls.size() < 2
                || isValid == Boolean.FALSE /* check if the multicast handler does not execute normal for the adapterName */
                || groupID.equals(manager.getApiMulticastManager().getSystemGroupID())) {
            invokeOperationUnicast(groupID, deviceClass, name, arguments, deviceSpiImpls, task);
            return;
        }

        HashSet<HomeDeviceSpiImpl> groupDeviceSpiImpls = handlerData.getGroupDevices(groupID);
        // Multicast is used only when the handler's group has at least two members, none of them
        // shared with another zone or non-accessible, and at least one of them owns a DCO of the
        // device class. Otherwise a single multicast call could reach devices it must not reach,
        // or none at all, so every accessible device is invoked unicast.
        if (groupDeviceSpiImpls == null
                || groupDeviceSpiImpls.size() < 2
                || hasCommonDevice(groupDeviceSpiImpls, task.getCommonDeviceSpiImpls())
                || hasCommonDevice(groupDeviceSpiImpls, task.getNonAccessibleDeviceSpiImpls())
                || hasNoDevicesByDeviceClass(groupDeviceSpiImpls, deviceClass)) {
            invokeOperationUnicast(groupID, deviceClass, name, arguments, deviceSpiImpls, task);
            return;
        }

        int devicesSize = deviceSpiImpls.size();
        ArrayList<HomeDeviceSpiImpl> unicastDeviceSpiImpls = new ArrayList<HomeDeviceSpiImpl>(devicesSize);
        ArrayList<HomeDeviceSpiImpl> multicastDeviceSpiImpls = new ArrayList<HomeDeviceSpiImpl>(devicesSize);
        // Splits the accessible devices into those already in the handler's group, which go to
        // multicast, and the rest, which go to unicast. The two target lists start empty and are
        // filled here.
        getUnicastAndMulticastDevices(groupDeviceSpiImpls, deviceSpiImpls, unicastDeviceSpiImpls,
                multicastDeviceSpiImpls);

        // invoke the operation with unicast
        if (unicastDeviceSpiImpls.size() > 0) {
            invokeOperationUnicast(groupID, deviceClass, name, arguments, unicastDeviceSpiImpls, task);
        }

        // filter home devices with at least two home devices and invoke the operation with multicast
        int multicastDevicesSize = multicastDeviceSpiImpls.size();
        // One multicast call is worth making only for two or more devices. A single group member
        // is invoked unicast, as done below.
        if (multicastDevicesSize > 1) {
            int taskType = task.getMulticastCommandType();
            if (taskType == 6) {
                invokeDCOOperationMulticast(groupID, deviceClass, name, arguments, multicastDeviceSpiImpls,
                        handlerData.getMulticastHandler(), task);
            } else{
                setDCOPropertyMulticast(groupID, deviceClass, name, arguments, multicastDeviceSpiImpls,
                        handlerData.getMulticastHandler(), task);
            }
        } else if (multicastDevicesSize == 1) {
            invokeOperationUnicast(groupID, deviceClass, name, arguments, multicastDeviceSpiImpls, task);
        }
    }

    /**
     * Sets value to property through the multicast handler. In case of UnsupportedOperationException sets value to
     * each DCOSpi
     *
     * @param groupID the group of the multicast command.
     * @param deviceClass the device class of the device class object.
     * @param propertyName the operation name of the device class object.
     * @param arguments the operation arguments of the device class object.
     * @param deviceSpiImpls the home device spi objects of the home devices.
     * @param handler the handler for access to the group and home devices for the multicast handler.
     * @param task the task of DCO operation.
     */
    private void setDCOPropertyMulticast(String groupID, String deviceClass, String propertyName, Object[] arguments,
                                         ArrayList<HomeDeviceSpiImpl> deviceSpiImpls, MulticastHandler handler,
                                         GroupOperationMulticastCommand task) {
        String adapterName = task.getAdapterName();
        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Set dco property will be invoked on multicast command group '" + groupID + "' for" +
                    " home devices with device class '" + deviceClass + "' and property '" + propertyName + "' " +
                    "for protocol adapter '" + adapterName + '\'',
                    null);
        }
        try {
            // Only arguments[0] is sent. processSetDCOProperty always builds a one-element array
            // holding the value.
            handler.setDCOProperty(groupID, deviceClass, propertyName, arguments[0]);
        } catch (UnsupportedOperationException e) {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("UnsupportedOperationException occurred during setting dco property on multicast command " +
                        "group '" + groupID + "', for home devices with " +
                        "device class '" + deviceClass + "' and property '" + propertyName + "' for protocol adapter '"
                        + adapterName + '\'', e);
            }

            // In case of UnsupportedOperationException, invoke unicast set property for the home devices in multicast group
            invokeOperationUnicast(groupID, deviceClass, propertyName, arguments, deviceSpiImpls, task);
        } catch (IOException e) {
            logError("IOException occurred during setting dco property" +
                    " on multicast command group '" + groupID + "', for home devices" +
                    " with device class '" + deviceClass + "' and property '" + propertyName + "'" +
                    " for protocol adapter '" + adapterName + '\'', e);
        } catch (Throwable t) {
            logError("Throwable occurred during setting dco property on multicast command group '" + groupID + "'" +
                    ", for home devices" +
                    " with device class '" + deviceClass + "' and property '" + propertyName + "'" +
                    " for protocol adapter '" + adapterName + '\'', t);
        }
        // This debug message is written even after an IOException or other throwable has been
        // caught above, so it does not prove success.
        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Set dco property has been successfully invoked on multicast command " +
                    "group '" + groupID + "' for home devices with " +
                    "device class '" + deviceClass + "' and property '" + propertyName + "' for protocol adapter '"
                    + adapterName + '\'', null);
        }
    }

    /**
     * Has common home device spi object in two home device spi object collections.
     *
     * @param groupDeviceSpiInternals the first home device spi object collection.
     * @param deviceSpiInternals the second home device spi object collection.
     * @return true if there are common objects, otherwise false
     */
    private static boolean hasCommonDevice(HashSet<HomeDeviceSpiImpl> groupDeviceSpiInternals,
                                           ArrayList<HomeDeviceSpiImpl> deviceSpiInternals) {
        if (deviceSpiInternals == null) {
            return false;
        }
        int size = deviceSpiInternals.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (groupDeviceSpiInternals.contains(deviceSpiInternals.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Invokes DCO operation with the multicast handler.
     *
     * @param groupID the group of the multicast command.
     * @param deviceClass the device class of the device class object.
     * @param operationName the operation name of the device class object.
     * @param operationArguments the operation arguments of the device class object.
     * @param deviceSpiImpls the home device spi objects of the home devices.
     * @param handler the handler for access to the group and home devices for the multicast handler.
     * @param task the task of DCO operation.
     */
    private void invokeDCOOperationMulticast(String groupID, String deviceClass, String operationName,
                                             Object[] operationArguments,
                                             ArrayList<HomeDeviceSpiImpl> deviceSpiImpls, MulticastHandler handler,
                                             GroupOperationMulticastCommand task) {
        String adapterName = task.getAdapterName();
        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("DCO operation will be invoked on multicast command group '" + groupID + "', for home devices" +
                    " with device class '" + deviceClass + "' and operation '" + operationName + "' for protocol " +
                    "adapter '" + adapterName + '\'',
                    null);
        }
        try {
            handler.invokeDCOOperation(groupID, deviceClass, operationName, operationArguments);
        } catch (UnsupportedOperationException e) {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("UnsupportedOperationException occurred during invoking dco operation on multicast command group '"
                        + groupID + "', for home devices" +
                        " with device class '" + deviceClass + "' and operation name '" + operationName +
                        "' for protocol adapter '" + adapterName + '\'', e);
            }

            // In case of UnsupportedOperationException, invoke unicast the operation for the home devices in multicast group
            invokeOperationUnicast(groupID, deviceClass, operationName, operationArguments, deviceSpiImpls, task);
        } catch (IOException e) {
            logError("IOException occurred during invoking dco operation" +
                    " on multicast command group'" + groupID + "', for home devices" +
                    " with  device class '" + deviceClass + "' and operation name '" + operationName +
                    "' for protocol adapter '" + adapterName + '\'', e);
        } catch (Throwable t) {
            logError("Throwable occurred during invoking dco operation on multicast command group '" + groupID + "', " +
                    "for home devices" +
                    " with  device class '" + deviceClass + "' and operation name '" + operationName +
                    "' for protocol adapter '" + adapterName + '\'', t);
        }

        // As in the property path, this message is logged even when the multicast call failed and
        // was only logged.
        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("DCO operation has been successfully invoked on multicast command group '" + groupID + "', for " +
                    "home devices with device class '" + deviceClass + "' and operation '" + operationName + "' " +
                    "for protocol adapter '" + adapterName + '\'', null);
        }
    }

    /**
     * Performs the adding of multicast handler groups.
     *
     * @param task the task with the id of the protocol adapter and the new groups with their home device spi objects.
     */
    private void processSetGroups(SetGroupsMulticastCommand task) {
        String adapterName = task.getAdapterName();
        HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups = task.getGroups();

        // Groups with fewer than two resolved HomeDeviceSpi objects are dropped here, since
        // getDeviceSpiObjectsMap keeps only arrays longer than one.
        HashMap<String, HomeDeviceSpi[]> addingDeviceSpiMap = getDeviceSpiObjectsMap(groups);

        if (addingDeviceSpiMap.size() == 0) {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("There are no groups with at least two home device spi objects. Multicast command groups " +
                        "for protocol adapter '" + adapterName + "' will not be set",
                        null);
            }
            return;
        }

        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Setting multicast command groups to MulticastHandler for protocol adapter '" + adapterName + "' " +
                    "will be performed",
                    null);
        }

        MulticastHandlerData handlerData = task.getMulticastHandlerData();
        MulticastHandler handler = handlerData.getMulticastHandler();
        Map<String, HomeDeviceSpi[]> result;
        try {
            // Any throwable from the handler aborts the whole set without storing any group.
            result = handler.setGroups(addingDeviceSpiMap);
        } catch (Throwable t) {
            logError("Throwable occurred during setting multicast command groups to MulticastHandler for protocol" +
                    " adapter '" + adapterName + '\'', t);
            return;
        }

        if (result == null || result.size() == 0) {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("There are no created multicast command groups for protocol adapter '"
                        + adapterName + '\'',
                        null);
            }
            return;
        }

        for (Map.Entry<String, HomeDeviceSpi[]> entry : addingDeviceSpiMap.entrySet()) {
            String groupID = entry.getKey();
            // A group the handler left out of its result is not stored. A group it kept is stored
            // only with the devices it reports as added.
            if (result.containsKey(groupID)) {
                HomeDeviceSpi[] addedDevicesSpi = result.get(groupID);
                if (addedDevicesSpi == null || addedDevicesSpi.length == 0) {
                    logWarning("There are no devices added to multicast command group. " +
                            "Multicast command group with ID '" + groupID + "' for protocol adapter " +
                            "'" + adapterName + "' will not be created");
                    continue;
                }
                ArrayList<HomeDeviceSpiImpl> addingDeviceSpiList = groups.get(groupID);

                HomeDeviceSpi[] addingDevicesSpi = entry.getValue();

                // Walks backwards so that removing index i never shifts the indexes still to be
                // visited. It pairs addingDevicesSpi[i] with addingDeviceSpiList.get(i), so both
                // must keep the same order and length. Matching is by identity (==), not equals.
                // Example: with 3 devices sent and the handler reporting back only the one at
                // index 1, indexes 2 and then 0 are removed, leaving one entry.
                int i = addingDeviceSpiList.size() - 1;
                int j;
                while (i >= 0) {
                    for (j = 0; j < addedDevicesSpi.length; j++) {
                        if (addingDevicesSpi[i] == addedDevicesSpi[j]) {
                            break;
                        }
                    }
                    if (j == addedDevicesSpi.length) {
                        addingDeviceSpiList.remove(i);
                    }
                    i--;
                }
                if (addingDeviceSpiList.size() == 0) {
                    logWarning("There are no devices added to multicast command group. " +
                            "Multicast command group with ID '" + groupID + "' for protocol adapter " +
                            "'" + adapterName + "' will not be created");
                    continue;
                }

                // Stores the accepted group with type 3, the same type used when a group is added.
                manager.checkHandlerAndStoreData(adapterName, task, 3,
                        groupID, null, addingDeviceSpiList, true);
            } else if (HDMSpiLog.getDebugMulticast()) {
                logDebug("MulticastHandler for protocol adapter '" + adapterName +
                        "' did not create multicast command group with ID '" + groupID + '\'', null);
            }
        }
        // This can never be true here, because an empty result already returned earlier.
        if (result.isEmpty() && HDMSpiLog.getDebugMulticast()) {
            logDebug("There are no created multicast command groups for protocol adapter '"
                    + adapterName + '\'',
                    null);
        }
    }

    /**
     * Removes a home device from the group of multicast command
     *
     * @param groupID the group of multicast command .
     * @param adapterName the name of protocol adapter.
     * @param deviceSpiImpl the HomeDeviceSpiImpl object.
     * @param deviceSpi the HomeDeviceSpi object.
     * @param task the task of the removing the home device from the group of multicast command
     */
    private void processRemoveGroupDevice(String groupID, String adapterName, HomeDeviceSpiImpl deviceSpiImpl,
                                          HomeDeviceSpi deviceSpi,
                                          AbstractMulticastCommand task) {
        MulticastHandlerData handlerData = task.getMulticastHandlerData();

        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Removing HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl
                    .getAdapterName() + "' from multicast command group "
                    + "'" + groupID + "' for protocol adapter '" + adapterName + "' will be performed",
                    null);
        }
        MulticastHandler handler = handlerData.getMulticastHandler();
        try {
            // A failure in the handler is only logged, and the device is then removed from the
            // stored data anyway, so the local state always drops the device.
            handler.removeHomeDevice(groupID, deviceSpi);
        } catch (Throwable t) {
            logError("Throwable occurred during removing HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' " +
                    "of adapter '" + deviceSpiImpl.getAdapterName() + "' from multicast command group '" +
                    groupID + "' for protocol adapter '" + adapterName + '\'', t);
        }
        manager.checkHandlerAndStoreData(adapterName, task, 2, groupID,
                deviceSpiImpl, null, true);
    }

    /**
     * Removes a multicast command group.
     *
     * @param groupID the multicast command group.
     * @param adapterName the name of protocol adapter.
     * @param task the task of removing the group of multicast command.
     */
    private void processRemoveGroup(String groupID, String adapterName, AbstractMulticastCommand task) {
        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Multicast command group '" + groupID + "' for protocol adapter '" + adapterName + "' " +
                    "will be removed",
                    null);
        }

        MulticastHandlerData handlerData = task.getMulticastHandlerData();
        MulticastHandler handler = handlerData.getMulticastHandler();
        try {
            // As with device removal, the stored group is removed even when the handler threw.
            handler.removeGroup(groupID);
        } catch (Throwable t) {
            logError("Throwable occurred during removing multicast command group '" + groupID + "'" +
                    " for protocol adapter '" + adapterName + '\'', t);
        }
        manager.checkHandlerAndStoreData(adapterName, task, 4, groupID, null,
                null, true);
    }

    /**
     * Adds multicast command group to HDMSpi.
     *
     * @param groupID the multicast command group.
     * @param adapterName the name of protocol adapter.
     * @param groupDeviceSpiImpls the all device spi objects from the group.
     * @param groupDeviceSpis the all home device spi objects from group.
     * @param task the task of adding group to HDMSpi.
     */
    private void processAddGroup(String groupID, String adapterName, ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls,
                                 ArrayList<HomeDeviceSpi> groupDeviceSpis, AbstractMulticastCommand task) {
        // for local group must has at least two home devices
        if (groupDeviceSpiImpls.size() < 2) {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("There are less than two home devices with HomeDeviceSpi objects. " +
                        "Multicast command group with ID '" + groupID + "' " +
                        "will not be created for protocol adapter '" + adapterName + '\'',
                        null);
            }
            return;
        }
        // The array is sized by the impl list but filled from groupDeviceSpis. The trimming loop
        // below relies on both lists having the same length and order.
        HomeDeviceSpi[] deviceSpi = new HomeDeviceSpi[groupDeviceSpiImpls.size()];
        // toArray may return a new array, so the result is assigned back.
        deviceSpi = groupDeviceSpis.toArray(deviceSpi);

        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Multicast command group with ID '" + groupID + "' will be created for protocol adapter '" +
                    adapterName + "' and HomeDeviceSpi objects '" + getDevicesList(groupDeviceSpiImpls) + '\'',
                    null);
        }

        MulticastHandlerData handlerData = task.getMulticastHandlerData();
        MulticastHandler handler = handlerData.getMulticastHandler();
        HomeDeviceSpi[] addedDeviceSpi;
        try {
            addedDeviceSpi = handler.addGroup(groupID, deviceSpi);
        } catch (Throwable t) {
            logError("Throwable occurred during creating multicast command group with ID '" + groupID + "' for " +
                    "protocol adapter '" + adapterName + '\'', t);
            return;
        }
        // A null or empty result from the handler means no group is stored at all.
        if (addedDeviceSpi == null || addedDeviceSpi.length == 0) {
            logWarning("There are no devices added to multicast command group. " +
                    "Multicast command group with ID '" + groupID + "' " +
                    "for protocol adapter '" + adapterName + "' can not be created");
            return;
        }

        // Trims groupDeviceSpiImpls down to the devices the handler really accepted, walking from
        // the end so that remove(i) does not shift indexes still to be checked. The array was
        // filled from groupDeviceSpis, so index i of the array and of groupDeviceSpiImpls must
        // refer to the same device. Matching is by reference. This changes the caller's list in
        // place.
        int i = deviceSpi.length - 1;
        int j;
        while (i >= 0) {
            for (j = 0; j < addedDeviceSpi.length; j++) {
                if (deviceSpi[i] == addedDeviceSpi[j]) {
                    break;
                }
            }
            if (j == addedDeviceSpi.length) {
                groupDeviceSpiImpls.remove(i);
            }
            i--;
        }

        if (groupDeviceSpiImpls.size() == 0) {
            logWarning("There are no devices added to multicast command group. " +
                    "Multicast command group with ID '" + groupID + "' for protocol adapter " +
                    "'" + adapterName + "' can not be created");
            return;
        }

        manager.checkHandlerAndStoreData(adapterName, task, 3, groupID, null,
                groupDeviceSpiImpls, true);
    }

    /**
     * Adds a home device to multicast command group.
     *
     * @param adapterName the name of the protocol adapter
     * @param groupID the group of multicast command
     * @param task the task of adding a home device to multicast command group.
     */
    private void processAddGroupDevice(String adapterName, String groupID, AddDeviceMulticastCommand task) {
        HomeDeviceSpiImpl deviceSpiImpl = task.getHomeDeviceSpiImpl();
        HomeDeviceSpi deviceSpi = task.getHomeDeviceSpiImpl().getHomeDeviceSpi();
        MulticastHandlerData handlerData = task.getMulticastHandlerData();
        MulticastHandler handler = handlerData.getMulticastHandler();

        if (HDMSpiLog.getDebugMulticast()) {
            logDebug("Adding HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' to group with ID '" + groupID + "' " +
                    "for adapter with name '" + adapterName + "' will be performed", null);
        }

        boolean result;
        try {
            result = handler.addHomeDevice(groupID, deviceSpi);
        } catch (Throwable t) {
            logError("Exception occurred during adding HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' to multicast" +
                    " command group '" + groupID + "' for protocol adapter '" + adapterName + "'", t);
            return;
        }

        // The device is stored only when the handler reports success. A false result is only
        // logged in debug mode.
        if (result) {
            manager.checkHandlerAndStoreData(adapterName, task, 1, groupID,
                    deviceSpiImpl, null, true);
        } else {
            if (HDMSpiLog.getDebugMulticast()) {
                logDebug("HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' has not been added successfully " +
                        "to multicast command group '" + groupID + "' " +
                        "for protocol adapter '" + adapterName + "'", null);
            }
        }
    }

    /**
     * Gets all unicast and multicast devices.
     *
     * @param groupDeviceSpiImpls the collection of the home device spi objects from the group
     * @param deviceSpiImpls the all home device spi objects which must be filtered on two collections.
     * @param unicastDeviceSpiImpls the collection of the unicast devices of all given home devices
     * @param multicastDeviceSpiImpls the collection of the multicast devices of all given home devices
     */
    private static void getUnicastAndMulticastDevices(HashSet<HomeDeviceSpiImpl> groupDeviceSpiImpls,
                                                      ArrayList<HomeDeviceSpiImpl> deviceSpiImpls,
                                                      ArrayList<HomeDeviceSpiImpl> unicastDeviceSpiImpls,
                                                      ArrayList<HomeDeviceSpiImpl> multicastDeviceSpiImpls) {
        // A null group set leaves both output lists empty.
        if (groupDeviceSpiImpls == null) {
            return;
        }

        int size = deviceSpiImpls.size();
        for (int i = 0; i < size; i++) {
            HomeDeviceSpiImpl deviceSpiImpl = deviceSpiImpls.get(i);
            if (groupDeviceSpiImpls.contains(deviceSpiImpl)) {
                multicastDeviceSpiImpls.add(deviceSpiImpl);
            } else {
                unicastDeviceSpiImpls.add(deviceSpiImpl);
            }
        }
    }

    /**
     * Sets the given multicast command groups to the MulticastHandler of the adapterName. Firstly the groups and the
     * home devices in them will be verified, that contains only valid data. After that will be performed request to the
     * MulticastHandler to set groups and devices to it.
     *
     * @param groups the new multicast command groups for the same protocol adapter only
     * @param adapterName the adapter name of all groups
     * @param handlerData the MulticastHandler data of the corresponding protocol adapter
     */
    public void setGroups(HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups, String adapterName,
                          MulticastHandlerData handlerData) {
        AbstractMulticastCommand multicastTask = poolManager.getSetGroupsMulticastCommandPool().get(groups, adapterName, handlerData);
        // Queues the command. The work runs later on this thread in performTask.
        addElement(multicastTask, null);
    }

    /**
     * Adds a home device to multicast command group.
     *
     * @param groupID the group of multicast command
     * @param deviceSpiImpl the HomeDeviceSpiImpl object
     * @param groupDeviceSpiImpls the collection of the HomeDeviceSpiImpl objects from the group of multicast command.
     * @param groupDeviceSpis the collection of the HomeDeviceSpi objects from the group.
     * @param adapterName the name of protocol adapter.
     * @param handlerData the MulticastHandler data of the corresponding protocol adapter.
     */
    public void addHomeDevice(String groupID, HomeDeviceSpiImpl deviceSpiImpl, ArrayList<HomeDeviceSpiImpl> groupDeviceSpiImpls,
                              ArrayList<HomeDeviceSpi> groupDeviceSpis, String adapterName,
                              MulticastHandlerData handlerData) {
        AbstractMulticastCommand multicastTask = poolManager.getAddDeviceMulticastCommandPool().get(groupID, deviceSpiImpl,
                groupDeviceSpiImpls, groupDeviceSpis, adapterName, handlerData);
        addElement(multicastTask, null);
    }

    /**
     * Removes a home device from the group of multicast command.
     *
     * @param groupID the group of multicast command
     * @param deviceSpiImpl the HomeDeviceSpiImpl object
     * @param deviceSpi the HomeDeviceSpi object
     * @param adapterName the name of protocol adapter.
     * @param handlerData the MulticastHandler data of the corresponding protocol adapter.
     */
    public void removeHomeDevice(String groupID, HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceSpi deviceSpi, String adapterName,
                                 MulticastHandlerData handlerData) {
        AbstractMulticastCommand multicastTask = poolManager.getRemoveDeviceMulticastCommandPool().get(groupID, deviceSpiImpl,
                deviceSpi, adapterName, handlerData);
        addElement(multicastTask, null);
    }

    /**
     * Adds multicast command group to HDMSpi.
     *
     * @param groupID the multicast command group.
     * @param deviceSpiImpls the all device spi objects from the group.
     * @param deviceSpis the all home device spi objects from group.
     * @param adapterName the name of protocol adapter.
     * @param handlerData the MulticastHandler data of the corresponding protocol adapter.
     */
    public void addGroup(String groupID, ArrayList<HomeDeviceSpiImpl> deviceSpiImpls, ArrayList<HomeDeviceSpi> deviceSpis,
                         String adapterName, MulticastHandlerData handlerData) {
        AbstractMulticastCommand multicastTask = poolManager.getAddGroupMulticastCommandPool().get(groupID, deviceSpiImpls,
                deviceSpis, adapterName, handlerData);
        addElement(multicastTask, null);
    }

    /**
     * Removes a multicast command group.
     *
     * @param groupID the multicast command group.
     * @param adapterName the name of protocol adapter.
     * @param handlerData the MulticastHandler data of the corresponding protocol adapter.
     */
    public void removeGroup(String groupID, String adapterName, MulticastHandlerData handlerData) {
        AbstractMulticastCommand multicastTask = poolManager.getRemoveGroupMulticastCommandPool().get(groupID, adapterName,
                handlerData);
        addElement(multicastTask, null);
    }

    /**
     * Performs next task of DCO operation invoke with multicast.
     *
     * @param groupID the group of the multicast command.
     * @param deviceClass the device class of the device class object.
     * @param name the operation or property name of the device class object.
     * @param arguments the operation arguments of the device class object.
     * @param propertyValue the value of setting property.
     * @param includeChildZones include child zones if the operation is invoked over zone.
     * @param accessibleDeviceSpiImpls the collection of the home device spi objects which must be filtered on two collections. 
     * @param nonAccessibleDeviceSpiImpls collection of home devices which are non accessible, i.e. the job for them will be discarded.
     * @param commonDeviceSpiImpls collection of home devices which are common for at least two of the given zones, in case when multiple zones are given.
     * @param adapterName the name of protocol adapter 
     * @param handlerData the data of the multicast handler
     * @param isDCOOperation true if the invoked command is DCO operation, otherwise false.
     * @return the added command, or null if it could not be added
     */
    private GroupOperationMulticastCommand invokeGroupOperation(String groupID, String deviceClass, String name,
                                                                Object[] arguments, Object propertyValue, boolean includeChildZones, 
                                                                ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls, 
                                                                ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls,
                                                                ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls, String adapterName, 
                                                                MulticastHandlerData handlerData,
                                                                boolean isDCOOperation) {
        GroupOperationMulticastCommand groupOperation = isDCOOperation 
                ? poolManager.getDCOOperationMulticastCommandPool()
                                .get(groupID, deviceClass, name, arguments, includeChildZones, 
                                     accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, adapterName, handlerData) 
                : poolManager.getSetPropertyMulticastCommandPool()
                                .get(groupID, deviceClass, name, propertyValue, includeChildZones, 
                                     accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls, adapterName, handlerData);
        // If the queue refuses the command, it goes back to its pool and null is returned, so the
        // caller must not wait on it.
        if (addElement(groupOperation, null)) {
            return groupOperation;
        }
        groupOperation.release();
        return null;
    }

    /**
     * Creates DCO operation multicast command and adds it to the thread.
     *
     * @param groupID the multicast command group.
     * @param adapterName the name of the protocol adapter
     * @param deviceClass the name of device class of the device class object.
     * @param operationName the operation name of the device class object.
     * @param arguments the operation arguments of the device class object.
     * @param includeChildZones include child zones if the operation is invoked over zone.
     * @param accessibleDeviceSpiImpls the collection of the home device spi objects which must be filtered on two collections. 
     * @param nonAccessibleDeviceSpiImpls collection of home devices which are non accessible, i.e. the job for them will be discarded.
     * @param commonDeviceSpiImpls collection of home devices which are common for at least two of the given zones, in case when multiple zones are given.
     * @param handlerData the data of the multicast handler
     * @return the DCO operation command, or null if it could not be added
     */
    public GroupOperationMulticastCommand invokeDCOOperation(String groupID, String adapterName, String deviceClass,
                                                             String operationName, Object[] arguments, 
                                                             boolean includeChildZones, ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls, 
                                                             ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls,
                                                             ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls,  
                                                             MulticastHandlerData handlerData) {
        return invokeGroupOperation(groupID, deviceClass, operationName, arguments, null, includeChildZones, 
                accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls,
                adapterName, handlerData, true);
    }

    /**
     * Creates set dco property multicast command and adds it to the thread.
     *
     * @param groupID the multicast command group.
     * @param adapterName the name of the protocol adapter
     * @param deviceClass the name of device class of the device class object.
     * @param propertyName the name of the property.
     * @param propertyValue the value of property.
     * @param includeChildZones include child zones if the operation is invoked over zone.
     * @param accessibleDeviceSpiImpls the collection of the home device spi objects which must be filtered on two collections. 
     * @param nonAccessibleDeviceSpiImpls collection of home devices which are non accessible, i.e. the job for them will be discarded.
     * @param commonDeviceSpiImpls collection of home devices which are common for at least two of the given zones, in case when multiple zones are given.
     * @param handlerData the data of the multicast handler
     * @return the set dco property command
     */
    public GroupOperationMulticastCommand setDCOProperty(String groupID, String adapterName, String deviceClass, String propertyName, 
                                Object propertyValue, boolean includeChildZones, ArrayList<HomeDeviceSpiImpl> accessibleDeviceSpiImpls, 
                                ArrayList<HomeDeviceSpiImpl> nonAccessibleDeviceSpiImpls, ArrayList<HomeDeviceSpiImpl> commonDeviceSpiImpls,
                                MulticastHandlerData handlerData) {
        return invokeGroupOperation(groupID, deviceClass, propertyName, null, propertyValue, 
                includeChildZones, accessibleDeviceSpiImpls, nonAccessibleDeviceSpiImpls, commonDeviceSpiImpls,
                adapterName, handlerData, false);
    }

    /**
     * Adds the next task to the queue with tasks.
     *
     * @param element the task to be added.
     * @return true if the task has been added successfully, otherwise false
     */
    protected boolean performAddElementRequest(Object element, Object elementInfo) {
        // Queuing always succeeds here. The queue starts with a capacity of 8.
        queue.enqueueElement(element);
        return true;
    }

    /**
     * Return true if there are tasks into queue with the tasks.
     *
     * @return true if there is at least one task in the queue, otherwise false.
     */
    protected boolean hasMoreElements() {
        return queue.size() > 0;
    }

    /**
     * Handles a remove request for a task. Nothing is removed from the queue.
     *
     * @param element the task to be removed.
     * @return always true.
     */
    protected boolean performRemoveElementRequest(Object element) {
        // Removal is acknowledged without touching the queue, so a task that was already queued
        // still runs.
        return true;
    }

    /**
     * Takes HomeDeviceSpi objects for the given multicast command groups.
     *
     * @param groups the multicast group.
     * @return the given groups with HomeDeviceSpi objects.
     */
    private HashMap<String, HomeDeviceSpi[]> getDeviceSpiObjectsMap(HashMap<String, ArrayList<HomeDeviceSpiImpl>> groups) {
        // Uses a load factor of 1.0 with a capacity equal to the number of input groups, so the
        // map never has to grow, since at most one entry is made per group.
        HashMap<String, HomeDeviceSpi[]> deviceSpiGroups = new HashMap<String, HomeDeviceSpi[]>(groups.size(), 1.0f);
        HomeDeviceSpi[] deviceSpi;
        String groupID;
        ArrayList<HomeDeviceSpiImpl> deviceSpiImpls;
        for (Map.Entry<String, ArrayList<HomeDeviceSpiImpl>> entry : groups.entrySet()) {
            groupID = entry.getKey();
            deviceSpiImpls = entry.getValue();
            deviceSpi = HDMSpiUtility.getDeviceSpiObjects(da, deviceSpiImpls);
            if (deviceSpi.length > 1) {
                deviceSpiGroups.put(groupID, deviceSpi);
            }
        }
        return deviceSpiGroups;
    }

    /**
     * Invokes operation with unicast.
     *
     * @param groupID the group ID of the multicast command
     * @param deviceClass the name device class of the device class object.
     * @param name the operation or property name of the device class object.
     * @param arguments the arguments of the operation.
     * @param deviceSpiImpls the collection of the home devices to invoke the operation.
     * @param task the task of group operation.
     */
    private void invokeOperationUnicast(String groupID, String deviceClass, String name, Object[] arguments,
                                        ArrayList<HomeDeviceSpiImpl> deviceSpiImpls,
                                        GroupOperationMulticastCommand task) {
        HomeDeviceSpiInternal deviceSpiInternal;
        DeviceClassObjectSpiInternal dcoSpiInternal;
        int i, size = deviceSpiImpls.size();
        boolean isOperation = task.getMulticastCommandType() == 6;
        // In async mode, each device with a DCO that supports the name gets its own thread, and
        // the task keeps these threads so they can be tracked. In sync mode the capability check
        // is skipped and the DeviceManager reports any failure.
        if (DACore.asyncInvokeMethod) {
            ArrayList<AsyncMethodInvoke> asyncThreads = new ArrayList<AsyncMethodInvoke>(size);
            StringBuffer buffer = new StringBuffer(80);
            String asyncThreadName;
            for (i = 0; i < size; i++) {
                deviceSpiInternal = deviceSpiImpls.get(i);
                dcoSpiInternal = getDCOSpiInternal(deviceSpiInternal, deviceClass);

                // only a present DCO that supports the property/operation at that moment is invoked asynchronously
                if (dcoSpiInternal != null
                        && isSupportedPropertyOrOperation(deviceSpiInternal, deviceClass, name, dcoSpiInternal,
                        isOperation)) {
                    asyncThreadName = getAsyncThreadName(buffer, groupID, deviceSpiInternal, deviceClass, name, isOperation);
                    asyncThreads.add(invokeAsyncMethod(groupID, dcoSpiInternal, name, arguments, isOperation, asyncThreadName));
                }
            }
            task.addAsyncThreads(asyncThreads);
        } else {
            for (i = 0; i < size; i++) {
                deviceSpiInternal = deviceSpiImpls.get(i);
                dcoSpiInternal = getDCOSpiInternal(deviceSpiInternal, deviceClass);
                if (dcoSpiInternal != null) {
                    invokeDCOMethod(groupID, dcoSpiInternal, name, arguments, isOperation);
                }
            }
        }
    }

    /**
     * Invokes operation/set property of the device class object in synchronous mode through the DeviceManager. The
     * exception handling is performed.
     *
     * @param groupID the group ID of the multicast command
     * @param dcoSpiInternal
     *         the DCOSpi object of the device class object.
     * @param name the property or operation name of the device class object.
     * @param arguments the arguments of the operation.
     * @param isOperation true if is sent operation command, otherwise false.
     */
    public void invokeDCOMethod(String groupID, DeviceClassObjectSpiInternal dcoSpiInternal, String name,
                                 Object[] arguments, boolean isOperation) {
        DeviceManager deviceManager = da.getDeviceManager();
        try {
            if (isOperation) {
                deviceManager.invokeDCOSpiOperation(dcoSpiInternal, name, arguments);
            } else {
                // A property set always passes a one-element argument array.
                deviceManager.setDCOSpiValue(dcoSpiInternal, name, arguments[0]);
            }
        } catch (Throwable t) {
            if (isOperation) {
                HDMSpiLog.errorZones("Invoke operation '" + name + "' of device class '" + dcoSpiInternal
                        .getDeviceClass() + "' on " + manager.getApiMulticastManager().formatMessage(groupID) +
                        " with invalid arguments", t);
            } else {
                HDMSpiLog.errorZones("Set property '" + name + "' of device class '" + dcoSpiInternal
                        .getDeviceClass() + "' on " + manager.getApiMulticastManager().formatMessage(groupID) +
                        " with invalid value", t);
            }
        }
    }

    /**
     * Gets the DCOSpi object for the given home device and device class name.
     *
     * @param deviceSpiInternal the home device
     * @param deviceClass the device class of the DCO
     * @return got DCOSpi object or null if no DCOSpi object matching the given parameters is found.
     */
    private static DeviceClassObjectSpiInternal getDCOSpiInternal(HomeDeviceSpiInternal deviceSpiInternal, String deviceClass) {
        DeviceClassObjectSpiInternal dcoSpiInternal = deviceSpiInternal.getDCOSpiInternal(deviceClass);
        if (dcoSpiInternal == null && HDMSpiLog.getDebugZones()) {
            HDMSpiLog.debugZones("The HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" +
                    deviceSpiInternal.getAdapterName()
                    + "' does not have device class object with device class '" + deviceClass + '\'');
        }
        return dcoSpiInternal;
    }

    /**
     * Checks whether the device class object supports the given property of operation.
     *
     * @param deviceSpiInternal the home device internal spi object
     * @param deviceClass the device class name of the DCO
     * @param name the property or operation name
     * @param dcoSpiInternal the DCOSpi object
     * @param isOperation true if it will check the operation otherwise property.
     * @return true if the DCO supports this property or operation.
     */
    private static boolean isSupportedPropertyOrOperation(HomeDeviceSpiInternal deviceSpiInternal,
                                                          String deviceClass, String name,
                                                          DeviceClassObjectSpiInternal dcoSpiInternal, boolean isOperation) {
        boolean hasPropertyNoWriteAccess;
        if (isOperation) {
            if (!Utility.containsString(dcoSpiInternal.getOperationNames(), name)) {
                if (HDMSpiLog.getDebugZones()) {
                    HDMSpiLog.debugZones("The device class object '" + deviceClass + "' of " +
                            "HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' " +
                            "of adapter '" + deviceSpiInternal.getAdapterName() + "' does not support " +
                            "operation '" + name + '\'');
                }
                return false;
            }
        } else {
            // If the write-access check throws, the property counts as not writable and the device
            // is skipped.
            try {
                hasPropertyNoWriteAccess = dcoSpiInternal.hasPropertyNoWriteAccess(name);
            } catch (Throwable t) {
                return false;
            }
            if (hasPropertyNoWriteAccess) {
                if (HDMSpiLog.getDebugZones()) {
                    HDMSpiLog.debugZones("The device class object '" + deviceClass + "' of HomeDeviceSpi '" + deviceSpiInternal
                            .getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' does not " +
                            "support " +
                            "property '" + name + "' with writable access");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Invokes the operation or set property of the device class object in asynchronous mode through the
     * AsyncMethodInvokePool
     *
     * @param groupID the group ID of the multicast command
     * @param dcoSpiInternal the DCOSpi object of the device class object.
     * @param name the property or operation name of the device class object.
     * @param arguments the arguments of the operation.
     * @param isOperation true if is sent operation command, otherwise false.
     * @param threadName the name of started async thread from Activator
     * @return the async operation invoke task.
     */
    private AsyncMethodInvoke invokeAsyncMethod(String groupID, DeviceClassObjectSpiInternal dcoSpiInternal, String name,
                                                Object[] arguments, boolean isOperation, String threadName) {
        AsyncMethodInvokePool pool = poolManager.getAsyncMethodInvokePool();
        AsyncMethodInvoke asyncOperationInvoke = pool.get(groupID, manager, dcoSpiInternal, name, arguments, isOperation);
        // If the activator cannot start the thread, the invocation is marked executed at once, so
        // a waiting task does not block on it.
        if (!activator.executeThread(asyncOperationInvoke, threadName)) {
            asyncOperationInvoke.setExecuted();
        }
        return asyncOperationInvoke;
    }

    /**
     * Takes the thread name of the thread for async invoke of method
     *
     * @param buffer the buffer to be used for creating the thread name.
     * @param groupID the group ID of the multicast command
     * @param deviceSpiInternal the home device
     * @param dcoName the name of the device class object.
     * @param operationName the property or operation name of the device class object.
     * @param isOperation true if is sent operation command, otherwise false.
     * @return creates thread name formatted as "Device Access - Multicast
     *         Group:MULTICAST_GROUP_ID/HomeDeviceSpi:UID/Adapter:ADAPTER_NAME/DC:DC_NAME/Operation(Property):OPERATION(PROPERTY)_NAME"
     */
    private static String getAsyncThreadName(StringBuffer buffer, String groupID,
                                             HomeDeviceSpiInternal deviceSpiInternal, String dcoName, String operationName,
                                             boolean isOperation) {
        buffer.append("Device Access - Multicast Group:").append(groupID);
        buffer.append("/HomeDeviceSpi:").append(deviceSpiInternal.getSpiUID());
        buffer.append("/Adapter:").append(deviceSpiInternal.getAdapterName());
        buffer.append("/DC:").append(dcoName);
        buffer.append('/');
        buffer.append(isOperation ? "Operation:" : "Property:").append(operationName);

        String threadName = buffer.toString();
        // Clears the shared buffer so the next call starts empty. The buffer is reused for every
        // device in the loop.
        buffer.setLength(0);

        return threadName;
    }

    /**
     * Returns in readable format collection with home device spi objects UIDs.
     *
     * @param deviceSpiImpls the given collection with home device spi objects UIDs.
     * @return the home device spi objects UIDs in readable format
     */
    public static String getDevicesList(ArrayList<HomeDeviceSpiImpl> deviceSpiImpls) {
        StringBuffer buffer = new StringBuffer(deviceSpiImpls.size() * 10);
        // Lists the UIDs from the last element to the first, separated by ", ". For example, [a,
        // b, c] gives "c, b, a".
        for (int i = deviceSpiImpls.size() - 1; i >= 0; i--) {
            buffer.append(deviceSpiImpls.get(i).getSpiUID());
            if (i > 0) {
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    /**
     * Determines whether the given home device spi objects contain in its home devices some DCOSpi object with given
     * device class.
     *
     * @param deviceSpiInternals the home devices which will be checked to have some device with given device class.
     * @param deviceClass the device class
     * @return true if the given home devices do not have some device with given device class.
     */
    private static boolean hasNoDevicesByDeviceClass(HashSet<? extends HomeDeviceSpiInternal> deviceSpiInternals,
                                                     String deviceClass) {
        // Returns false as soon as one member owns a DCO of the class, and true only if none does.
        // An empty set also gives true.
        for (HomeDeviceSpiInternal deviceSpiInternal : deviceSpiInternals) {
            if (deviceSpiInternal.getDCOSpiInternal(deviceClass) == null) {
                if (HDMSpiLog.getDebugMulticast()) {
                    HDMSpiLog.debugMulticast("The HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '"
                            + deviceSpiInternal.getAdapterName() + "' does not have device class object with device " +
                            "class '" + deviceClass + '\'');
                }
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Logs debug message.
     *
     * @param message the message to be logged
     * @param t the throwable occurred. Can be null.
     */
    public static void logDebug(String message, Throwable t) {
        // Adds a "[Thread] " prefix so that this thread's messages stand out in the multicast log.
        HDMSpiLog.debugMulticast("[Thread] " + message, t);
    }

    /**
     * Logs error message
     *
     * @param message the message to be logged
     * @param t the throwable occurred. Can be null.
     */
    private static void logError(String message, Throwable t) {
        HDMSpiLog.errorMulticast("[Thread] " + message, t);
    }

    /**
     * Logs warning message
     *
     * @param message the message to be logged
     */
    private static void logWarning(String message) {
        HDMSpiLog.warningMulticast("[Thread] " + message);
    }

    /**
     * Gets the flag that shows whether debug messages are enabled.
     *
     * @return the flag that shows whether debug messages are enabled.
     */
    protected boolean getElementDebug() {
        return HDMSpiLog.getDebugMulticast();
    }

    /**
     * Logs debug message for the work of the thread. This message can be logged in several cases - during perform add a
     * task to the thread, during perform of the tasks and etc.
     *
     * @param message the debug message.
     */
    protected void logElementDebug(String message) {
        HDMSpiLog.debugMulticast(message);
    }

    /**
     * Logs error message for the work of the thread. This message can be logged in several cases - during perform add a
     * task to the thread, during perform of the tasks and etc.
     *
     * @param message the error message.
     * @param t the throwable occured.
     */
    protected void logElementError(String message, Throwable t) {
        logError(message, t);
    }
}
