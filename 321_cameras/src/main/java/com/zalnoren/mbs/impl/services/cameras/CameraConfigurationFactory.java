/*
 * Connects camera settings stored as factory configurations to the camera manager, and reports
 * each configured camera's connection state as driver events. The configuration service calls
 * updated and deleted. Those calls add, update or delete a configuration, which creates a camera,
 * adopts existing cameras that carry the same controller id, or detaches them. Two synchronized
 * maps link each configuration pid to its controller id. handleEvent uses them to turn camera
 * status events into connected or disconnected driver events for the matching pid. open must run
 * before any callback, because it creates the event dispatcher that every path posts through.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraConstants;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * As a PrivilegedDispatcher, the class receives its own updated calls back through
 * dispatchPrivileged once PrivilegedRunner has wrapped them.
 */
public class CameraConfigurationFactory implements ManagedServiceFactory, EventHandler , PrivilegedDispatcher {
    private static final String NAME = "Cameras Factory Configuration"; //NOI18N
    private static final String    PID                    = "com.zalnoren.mbs.services.cameras.config";
    /**
     * The System property read once by the constructor. Any value other than the exact string
     * "true" turns the factory off.
     */
    private static final String ENABLE_PROPERTY = "mbs.cameras.factory.config.enable"; //NOI18N

    private ServiceRegistration managedServiceReg;
    private         BundleContext                              bc;
    private         CamerasManagerImpl                camerasManager;

    /**
     * Maps a configuration pid to its CameraConfiguration. It is changed only by
     * addCameraConfiguration and removeCameraConfiguration, together with controllerIds.
     */
    private         Map pids;
    /**
     * The reverse index, from controller id to pid. handleEvent and the duplicate check use it to
     * find which configuration owns a camera.
     */
    private         Map controllerIds;

    /**
     * Stays null until open runs with the factory enabled. close nulls it again after posting its
     * final disconnect events.
     */
    private         DriverEventDispatcher                      eventDispatcher        = null;
    private boolean enabled = false;
    private                 ServiceRegistration               handlerReg;


    public CameraConfigurationFactory(BundleContext bc, CamerasManagerImpl camerasManager) {
        this.bc = bc;
        this.camerasManager = camerasManager;

        pids = new HashMap();
        controllerIds = new HashMap();
        // The comparison is case sensitive, so "TRUE" or "false" disables the factory, while an
        // unset property leaves it enabled.
        enabled = (System.getProperty(ENABLE_PROPERTY, "true")).equals("true"); //NOI18N
    }

    /**
     * The dispatcher is created first, then the status event handler is registered, and the
     * factory is registered last. Configuration callbacks can start as soon as the factory
     * registration exists, and they need both the dispatcher and the handler.
     */
    protected void open (){
        if (!enabled) {
            Logger.info("Factory config registration is disabled.", null);//NOI18N
            return;
        }
        Logger.info("Open camera factory configuration.", null);//NOI18N

        eventDispatcher = new DriverEventDispatcher(bc);

        if (Logger.isDebugOn()) {
            Logger.debug("Register event handler.", null);//NOI18N
        }
        Dictionary props = new Hashtable(2, 1F);
        props.put("event.topics", new String[] { "com/zalnoren/mbs/services/cameras/status" });//NOI18N
        handlerReg = bc.registerService(EventHandler.class.getName(), this, props);

        if (Logger.isDebugOn()) {
            Logger.debug("Register configuration factory.", null);//NOI18N
        }
        Hashtable props1 = new Hashtable(1, 1F);
        // This service.pid is the factory PID that the configuration service uses to route factory
        // configurations to this object.
        props1.put("service.pid", PID);
        managedServiceReg = bc.registerService(ManagedServiceFactory.class.getName(), this, props1);
    }

    /**
     * The order is the reverse of open. Status events are stopped first. Then a disconnect event
     * is posted for every camera of every known configuration. The dispatcher is closed only after
     * those events have gone out.
     */
    protected void close () {
        if (!enabled) {
            return;
        }
        Logger.info("Close camera factory configuration.", null);//NOI18N

        if (handlerReg != null) {
            handlerReg.unregister();
            handlerReg = null;
        }

        if (Logger.isDebugOn()) {
            Logger.debug("Close. Unregister configuration factory.", null);//NOI18N
        }
        for (Iterator iter = pids.values().iterator(); iter.hasNext();){
            CameraConfiguration config = (CameraConfiguration)iter.next();
            String contollerId = config.getControllerID();
            // Configurations whose controller id is missing or blank cannot be matched to cameras,
            // so they are skipped.
            if (contollerId != null && contollerId.trim().length() > 0) {
                try {
                    long[] camIds = listCameraIds(contollerId);
                    if (camIds != null) {
                        for (int i = 0; i < camIds.length; i++) {
                            Camera    camera = camerasManager.getCameraInternal(camIds[i]);

                            if (camera != null) {
                                if (Logger.isDebugOn()) {
                                    Logger.debug("Disconnect: " + config.getPid() + ". Camera id: " + camIds[i], null);//NOI18N
                                }
                                eventDispatcher.postDriverDisconnectedEvent(config.getPid(), camera, "Stop manager", EventConstants.CONFIGURATION_DELETED, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("ERROR", e);//NOI18N
                    }
                }
            }
        }

        if (managedServiceReg != null) {
            managedServiceReg.unregister();
            managedServiceReg = null;
        }
        if (eventDispatcher != null) {
            eventDispatcher.close();
            eventDispatcher = null;
        }
    }

    /** {@link EventHandler} interfcae implementation. */
    public void handleEvent(Event event) {
        long cid = ((Long)event.getProperty("camera.id")).longValue();

        CameraWrapper camera = camerasManager.getCameraInternal(cid);
        if (camera == null) {
            return;
        }

        // Status changes of cameras that are not configuration cameras are ignored.
        if (!camera.isConfigurationCamera()) {
            return;
        }
        String controllerId = (String)camera.getProperties().get("controller.id");
        // Returns null when no configuration claims this controller id. For example, after
        // deleteConfiguration has removed the mapping, the camera's status changes no longer
        // produce driver events.
        String pid = getCameraConfigurationPidByControllerId(controllerId);
        if (pid == null) {
            return;
        }
        // ONLINE becomes a connected event, and the other three known statuses become disconnected
        // events with a reason. For example, error code 5 with the message "timeout" gives the
        // reason "Error 5 : timeout". Any other status is ignored.
        Integer status = (Integer)event.getProperty("camera.status");
        if (status.equals(CameraConstants.CAMERA_STATUS_ONLINE)) {
            eventDispatcher.postDriverConnectedEvent(pid, camera);
        } else if (status.equals(CameraConstants.CAMERA_STATUS_OFFLINE)) {
            eventDispatcher.postDriverDisconnectedEvent(pid, camera, null, EventConstants.COMMUNICATION_ERROR, null);
        } else if (status.equals(CameraConstants.CAMERA_STATUS_NO_DRIVER)) {
            eventDispatcher.postDriverDisconnectedEvent(pid, camera, "Missing driver", EventConstants.COMMUNICATION_ERROR, null);
        } else if (status.equals(CameraConstants.CAMERA_STATUS_ERROR)) {
            Integer errorCode = (Integer)event.getProperty("camera.error.code");
            String errorMessage = (String)event.getProperty("camera.error.msg");
            eventDispatcher.postDriverDisconnectedEvent(pid, camera, "Error " + errorCode + " : " + errorMessage, EventConstants.COMMUNICATION_ERROR, null);
        }
    }

    /** {@link ManagedServiceFactory#getName()} interfcae implementation. */
    public String getName() {
        return NAME;
    }

    /**
     * The call-type code that updated passes to PrivilegedRunner and that dispatchPrivileged
     * switches on.
     */
    private static final             int    UPDATED                = 1;

    /**
    * Dispatches the privileged call of the given type
    *
    * @param type the type of call
    * @param arg1 first parameter
    * @param arg2 second parameter
    * @param arg3 third parameter
    * @param arg4 fourth parameter
    *
    * @return result appropriate to the call
    */
    public Object dispatchPrivileged(int type, final Object arg1, final Object arg2,
                                     final Object arg3, final Object arg4) throws Exception {
        // UPDATED is the only type handled. Other types do nothing and return null.
        switch (type) {
            case UPDATED : updated0((String)arg1, (Dictionary)arg2);
                           break;
        }
        return null;
    }

    /** {@link ManagedServiceFactory#updated(String, Dictionary)} interfcae implementation. */
    public void updated(String pid, Dictionary properties) throws ConfigurationException {
        // The work is done by updated0, reached through PrivilegedRunner and dispatchPrivileged
        // with the UPDATED code.
        try {
            PrivilegedRunner.doPrivileged(null, this,
                            UPDATED, pid, properties, null, null);
        } catch (ConfigurationException e) {
            // A ConfigurationException from updated0, such as a duplicate or a changed controller
            // id, reaches the caller unchanged.
            throw e;
        } catch (Exception e){
            // Any other failure is wrapped, with the property "unkn" and an empty reason, keeping
            // the original exception as the cause.
            throw new ConfigurationException("unkn", "", e);//NOI18N
        }
    }

    private final void updated0(String pid, Dictionary properties) throws ConfigurationException {
        // Null properties are ignored, so nothing is added, changed or removed.
        if (properties == null) {
            return;
        }
        Logger.info("Factory configuration updated. PID: " + pid + " Props: " + Activator.mapToString(properties), null);//NOI18N

        CameraConfiguration config = getCameraConfigurationByPid(pid);

        if (config == null) {
            if (Logger.isDebugOn()) {
                Logger.debug("New configuration: " + pid, null);//NOI18N
            }
            config = new CameraConfiguration(pid);
            config.setConfigProperties(properties);
            if (isValidConfiguration(config)) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Valid configuraion: " + pid, null);//NOI18N
                }

                // Rejects a new pid whose controller id is already owned by another pid. For
                // example, if pid A holds "c1" and pid B arrives with "c1", B gets a
                // ConfigurationException and is not stored.
                if (isDuplicateControllerId(config)) {
                    Logger.error("Adding configuration with duplicate contoller id: " + config.getControllerID() + ". Configuraion pid: " + pid, null);//NOI18N
                    throw new ConfigurationException("controller.id", "Adding configuration with duplicate contoller id: " + config.getControllerID() + ". Configuraion pid: " + pid);
                }

                // Errors while adding are only logged, so the configuration service sees a
                // successful update.
                try {
                    addConfiguration(config);
                } catch (Exception e) {
                    Logger.error("Failed to add camera configuration with controller id: " + config.getControllerID() + " pid: " + pid, e);//NOI18N
                }
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug("Skip not valid configuraion: " + pid, null);//NOI18N
                }
            }
        } else {
            if (Logger.isDebugOn()) {
                Logger.debug("Existing configuration: " + pid, null);//NOI18N
            }
            // The new properties are parsed into a separate object, so the stored configuration
            // keeps the controller id it had before and the two can be compared.
            CameraConfiguration newConfig = new CameraConfiguration(pid);
            newConfig.setConfigProperties(properties);
            if (isValidConfiguration(newConfig)) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Valid configuraion: " + pid, null);//NOI18N
                }

                // The stored controller id is non-null here, because only valid configurations are
                // stored. A pid may never move to another controller id, and on a mismatch the
                // stored configuration stays as it was.
                if (!config.getControllerID().equals(newConfig.getControllerID())) {
                    Logger.error("Changed contoller id: " + newConfig.getControllerID() + " conflicts with: " + config.getControllerID() + ". Configuraion pid: " + pid, null);//NOI18N
                    throw new ConfigurationException("controller.id", "Changed contoller id: " + newConfig.getControllerID() + " conflicts with: " + config.getControllerID() + ". Configuraion pid: " + pid);
                }
                try {
                    updateConfiguration(newConfig);
                } catch (Exception e) {
                    Logger.error("Failed to update camera configuration with controller id: " + newConfig.getControllerID() + " pid: " + pid, e);//NOI18N
                }
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug("Not valid configuraion: " + pid, null);//NOI18N
                }
                // An update that makes the configuration invalid, such as a cleared ip, detaches
                // it exactly as a deletion would.
                try {
                    deleteConfiguration(config);
                } catch (Exception e) {
                    Logger.error("Failed to remove camera configuration with controller id: " + config.getControllerID() + " pid: " + pid, e);//NOI18N
                }
            }
        }
    }

    /** {@link ManagedServiceFactory#deleted(String)} interfcae implementation. */
    public void deleted (String pid) {
        Logger.info("Factory configuration deleted. PID: " + pid, null);//NOI18N

        // Deleting a pid that was never stored, or that failed validation, is only logged.
        CameraConfiguration config = getCameraConfigurationByPid(pid);
        if (config != null) {
            if (Logger.isDebugOn()) {
                Logger.debug("Existing configuration: " + pid, null);//NOI18N
            }
            try {
                deleteConfiguration(config);
            } catch (Exception e) {
                Logger.error("Failed to remove camera configuration with controller id: " + config.getControllerID() + " pid: " + pid, e);//NOI18N
            }
        } else {
            if (Logger.isDebugOn()) {
                Logger.debug("Skip unknown configuration: " + pid, null);//NOI18N
            }
        }
    }

    /**
     * A configuration is valid only if both the ip and the controller id are non-null and not
     * blank after trimming. For example, an ip of "  " fails.
     */
    private boolean isValidConfiguration(CameraConfiguration config) {
        if (config == null) {
            return false;
        }
        String ip = config.getIp();
        if (ip == null || ip.trim().length() == 0) {
            return false;
        }
        String controllerId = config.getControllerID();
        if (controllerId == null || controllerId.trim().length() == 0) {
            return false;
        }
        return true;
    }

    private boolean isDuplicateControllerId(CameraConfiguration config) {
        // Looks only at the controller-id index, so the pid of the configuration being checked
        // does not matter.
        return getCameraConfigurationPidByControllerId(config.getControllerID()) != null;
    }

    /**
     * If no camera has this controller id yet, one is created through addCamera. Otherwise the
     * configuration is registered and each matching camera is adopted: its driver is switched when
     * needed, then its address, pid and controller id are updated.
     */
    private void addConfiguration(CameraConfiguration config) throws Exception {
        long[] camIds = listCameraIds(config.getControllerID());
        if (camIds == null || camIds.length == 0) {
            addCamera(config);
            return;
        }

        addCameraConfiguration(config);
        for (int i = 0; i < camIds.length; i++) {
            Camera camera = camerasManager.getCameraInternal(camIds[i]);

            if (camera != null) {
                String camDriver = Activator.driverInfoToString(camera.getDriverInfo());
                String confDriver = config.getDriver();
                DriverInfo driverInfo = new DriverInfoImpl(confDriver);
                // The driver is replaced only when the camera's driver string is known and differs
                // from the configured one. A null camera driver leaves the camera's driver
                // unchanged.
                if (camDriver != null && !camDriver.equals(confDriver)) {
                    camerasManager.updateCameraDriver(camera.getCameraID(), driverInfo);
                }

                Map updatedProperties = new HashMap();
                updatedProperties.put("address", config.getIp());
                String pid = config.getPid();
                if (pid != null) {
                    updatedProperties.put("config.pid", pid);
                }
                String controllerId = config.getControllerID();
                if (controllerId != null) {
                    updatedProperties.put("controller.id", controllerId);
                }
                reconfigureCamera(camera, updatedProperties, config);
            }
        }
    }

    /**
     * Works like addConfiguration but for a pid that is already stored. The mapping is written
     * again for each matching camera, which overwrites it with the new settings.
     */
    private void updateConfiguration(CameraConfiguration config) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("Update configuration: " + config.getPid(), null);//NOI18N
        }

        long[] camIds = listCameraIds(config.getControllerID());
        // If the cameras have disappeared, for example because they were removed from the manager,
        // the camera is created again from the new settings.
        if (camIds == null || camIds.length == 0) {
            if (Logger.isDebugOn()) {
                Logger.debug("Missing camera with contoller id: " + config.getControllerID() + ". Will add", null);//NOI18N
            }
            addCamera(config);
            return;
        }

        for (int i = 0; i < camIds.length; i++) {
            addCameraConfiguration(config);

            Camera camera = camerasManager.getCameraInternal(camIds[i]);
            if (camera != null) {
                String camDriver = Activator.driverInfoToString(camera.getDriverInfo());
                String confDriver = config.getDriver();
                DriverInfo driverInfo = new DriverInfoImpl(confDriver);
                if (camDriver != null && !camDriver.equals(confDriver)) {
                    camerasManager.updateCameraDriver(camera.getCameraID(), driverInfo);
                }

                Map updatedProperties = new HashMap();
                updatedProperties.put("address", config.getIp());
                updatedProperties.put("config.pid", config.getPid());
                updatedProperties.put("controller.id", config.getControllerID());
                reconfigureCamera(camera, updatedProperties, config);
            }
        }
    }

    /**
     * The mapping is removed before the cameras are touched, so status events that arrive
     * meanwhile no longer resolve to this pid. Each camera then loses only its config.pid property
     * and receives a CONFIGURATION_DELETED disconnect event. Its controller.id property stays.
     */
    private void deleteConfiguration(CameraConfiguration config) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("Delete configuration: " + config.getPid(), null);//NOI18N
        }

        removeCameraConfiguration(config);
        long[] camIds = listCameraIds(config.getControllerID());
        if (camIds == null || camIds.length == 0) {
            if (Logger.isDebugOn()) {
                Logger.debug("Skip clear configuraion. Missing camera with contoler: " + config.getControllerID(), null);//NOI18N
            }
            return;
        }
        for (int i = 0; i < camIds.length; i++) {
            Camera camera = camerasManager.getCameraInternal(camIds[i]);

            if (camera != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Clear camera with pid: " + config.getPid() + ". Camera id: " + camIds[i], null);//NOI18N
                }
                List propsToRemove = new ArrayList();
                propsToRemove.add("config.pid");
                Logger.info("Remove peripheral connection: PID: " + config.getPid() + " . Camera id: " + camIds[i], null);//NOI18N
                camerasManager.removeCameraPropertiesInternal(camIds[i], propsToRemove);
                eventDispatcher.postDriverDisconnectedEvent(config.getPid(), camera, "Configuration deleted.", EventConstants.CONFIGURATION_DELETED, null);

            }
        }
    }

    /**
     * Builds the property map for a new camera. A null user or password becomes "", and the vendor
     * and model are added only when they are set. createDriverInfo throws before any event is
     * posted if no driver is configured.
     */
    private void addCamera(CameraConfiguration config) throws CameraException {
        String driver = config.getDriver();

        DriverInfo info = createDriverInfo(driver);
        Map props = new Hashtable();
        props.put("address", config.getIp());
        props.put("user", config.getUserName() != null ? config.getUserName() : "");
        props.put("password", config.getPassword() != null ? config.getPassword(): "");
        props.put("controller.id", config.getControllerID());
        if (config.getVendor() != null) {
            props.put("hardware.vendor", config.getVendor());
        }
        if (config.getModel() != null) {
            props.put("hardware.version", config.getModel());
        }
        props.put("driver", config.getDriver());
        props.put("config.pid", config.getPid());

        eventDispatcher.postDriverConnectingEvent(config.getPid(), config);
        Camera camera = null;
        try {
            // The mapping is registered before the camera is added, so status events raised during
            // addCamera can already be resolved to this pid. If the add fails, the mapping is
            // rolled back and a disconnected event is posted.
            addCameraConfiguration(config);
            camerasManager.addCamera(props, info);
        } catch (Exception e) {
            removeCameraConfiguration(config);
            eventDispatcher.postDriverDisconnectedEvent(config.getPid(), camera, "Failed to add camera", EventConstants.COMMUNICATION_ERROR, e);
            Logger.error("Faild to add camera for pid: " + config.getPid(), e);
        }
    }

    /**
     * Posts a connecting event, then applies the new properties. A failure is reported as a
     * disconnected event and logged, but it is not thrown, so the caller's loop continues with the
     * next camera.
     */
    private void reconfigureCamera(Camera camera, Map newProperties, CameraConfiguration config) {
        long cid = camera.getCameraID();
        Logger.info("Reconfigure camera with pid: " + config.getPid() + " Camera id: " + cid + " Props: " + Activator.mapToString(newProperties), null);//NOI18N
        eventDispatcher.postDriverConnectingEvent(config.getPid(), camera);
        try {
            camerasManager.updateCamera(cid, newProperties);
        } catch (Exception e) {
            eventDispatcher.postDriverDisconnectedEvent(config.getPid(), camera, "Failed to update camera", EventConstants.COMMUNICATION_ERROR, e);
            Logger.error("Failed to update camera for pid: " + config.getPid(), e);
        }
    }

    /**
     * A null driver causes a CameraException. Any other string, including an empty one, is wrapped
     * as it is.
     */
    private DriverInfo createDriverInfo(String driver) throws CameraException {
        if (driver == null) {
            throw new CameraException("Missing property: driver", 7, null);//NOI18N
        }
        return new DriverInfoImpl(driver);
    }

    /**
     * Looks up cameras by an LDAP filter on controller.id. A filter that fails to parse, or a
     * missing manager, gives null, and every caller treats null the same as no cameras.
     */
    private long[] listCameraIds(String contollerId) {
        if (camerasManager == null) {
            return null;
        }
        try {
            return camerasManager.getCameraIDs("(controller.id=" + escapeFilterValue(contollerId) + ")");//NOI18N
        } catch (InvalidSyntaxException e) {
            return null;
        }

    }

    /** Escapes the characters with special meaning in an LDAP filter value. */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Overwrites any existing entries in both maps. The method is synchronized, so readers never
     * see one map updated without the other. The log line shows whether each key was already
     * present.
     */
    private synchronized void addCameraConfiguration(CameraConfiguration config) {
        String pid = config.getPid();
        String controllerId = config.getControllerID();

        Logger.info("Add CameraConfiguration. PID: " + pid + "(" + pids.containsKey(pid) + ") ControllerId: " + controllerId + "(" + controllerIds.containsKey(controllerId) + ")", null);//NOI18N

        pids.put(pid, config);
        controllerIds.put(controllerId, pid);
    }

    /**
     * Removes the pid and controller-id entries together under the same lock. Absent keys are
     * ignored.
     */
    private synchronized void removeCameraConfiguration(CameraConfiguration config) {
        String pid = config.getPid();
        String controllerId = config.getControllerID();

        Logger.info("Remove CameraConfiguration. PID: " + pid + "(" + pids.containsKey(pid) + ") ControllerId: " + controllerId + "(" + controllerIds.containsKey(controllerId) + ")", null);//NOI18N

        pids.remove(pid);
        controllerIds.remove(controllerId);
    }

    private synchronized CameraConfiguration getCameraConfigurationByPid(String pid) {
        // A null pid always means no configuration. This holds even though HashMap itself would
        // accept a null key.
        if (pid == null) {
            return null;
        }
        CameraConfiguration cameraConfiguration = (CameraConfiguration)pids.get(pid);
        return cameraConfiguration;
    }

    private synchronized String getCameraConfigurationPidByControllerId(String controllerId) {
        // A null controller id, such as a camera without that property, is reported as having no
        // owning configuration.
        if (controllerId == null) {
            return null;
        }
        String pid = (String)controllerIds.get(controllerId);
        return pid;
    }
}
