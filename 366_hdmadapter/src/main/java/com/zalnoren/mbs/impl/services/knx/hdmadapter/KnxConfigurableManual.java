/*
 * Keeps KNX devices in a configuration tree with two parallel branches, "Installation" and "HDM",
 * and accepts writes to that tree only from inside the adapter. parseDevice builds a device from
 * its stored nodes or from a property map, links it under its parent's "ChildDevices" nodes and
 * stores it through deviceAdded; deviceUpdated and deviceDeleted write or remove the same nodes.
 * Every write sets isLocalUpdate under lockLocalUpdate and clears it in a finally block, and
 * validate rejects any update made while the flag is false, so changes coming from outside the
 * adapter are refused.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.Status;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@code Configurable} interface capturing updates in storage format using device config language
 * (i.e. compliant with device import). Only local updates are accepted.
 */
public final class KnxConfigurableManual extends KnxConfigurableBase {

    private final static Logger LOGGER = LoggerFactory.getLogger(KnxConfigurableManual.class);

    private final static String CONFIG_TYPE = "KNX-Manual";

    /**
     * True only while one of the write methods below is running; read and written only while
     * holding lockLocalUpdate.
     */
    private boolean isLocalUpdate;

    private final Object lockLocalUpdate = new Object();

    /**
     * Constructs {@link KnxConfigurableManual} instance.
     *
     * @param knxAdapter KNX protocol adapter instance to be registered as {@code Configurable} service.
     */
    public KnxConfigurableManual(KnxProtocolAdapter knxAdapter) {
        super(CONFIG_TYPE, knxAdapter);
    }

    /**
     * Builds and registers a device from a property map. A device without "UID" must name an
     * existing parent in "parent.UID" and gets a generated UID; a device with "UID" may name a
     * parent, which must then exist. Throws IllegalArgumentException when neither UID is given or
     * when the named parent is not known to the adapter.
     */
    KnxDeviceImpl parseDevice(KnxProtocolAdapter knxAdapter, Map<String, ?> deviceProperties) {
        String uid = (String) deviceProperties.get("UID");
        String uidParent = null;
        KnxDeviceImpl parent = null;
        if (uid == null) {
            uidParent = (String) deviceProperties.get("parent.UID");
            if (uidParent == null) {
                throw new IllegalArgumentException("Missing UID in device properties.");
            }
            parent = (KnxDeviceImpl) knxAdapter.getKnxDevice(uidParent);
            if (parent == null) {
                throw new IllegalArgumentException("Missing parent device UID in device properties.");
            }
            // generate UID from the parent UID and the child index
            uid = uidParent + "." + parent.getChildrenCount();
        } else {
            uidParent = (String) deviceProperties.get("parent.UID");
            if (uidParent != null) {
                parent = (KnxDeviceImpl) knxAdapter.getKnxDevice(uidParent);
                if (parent == null) {
                    throw new IllegalArgumentException("Missing parent device UID in device properties.");
                }
            }
        }
        ConfigNode root = getConfig();
        KnxDeviceConfig knxDeviceConfig = null;
        // Both branches must exist; a child's nodes are looked up under its parent's
        // "ChildDevices" entry in each branch, a top-level device's nodes directly under the
        // branch roots.
        if (root != null && root.hasChild("HDM") && root.hasChild("Installation")) {
            ConfigNode hdmConfigNode = null, installConfigNode = null;
            if (parent == null) {
                hdmConfigNode = root.getChild("HDM").getChild(uid);
                installConfigNode = root.getChild("Installation").getChild(uid);
            } else {
                ConfigNode hdmConfigNodeParent = root.getChild("HDM").getChild(uidParent);
                if (hdmConfigNodeParent != null && hdmConfigNodeParent.hasChild("ChildDevices")) {
                    hdmConfigNode = hdmConfigNodeParent.getChild("ChildDevices").getChild(uid);
                }
                ConfigNode installConfigNodeParent = root.getChild("Installation").getChild(uidParent);
                if (installConfigNodeParent != null && installConfigNodeParent.hasChild("ChildDevices")) {
                    installConfigNode = installConfigNodeParent.getChild("ChildDevices").getChild(uid);
                }
            }
            // Stored nodes are used only when both are found; if either is missing the device is
            // built from the property map instead.
            if (hdmConfigNode != null && installConfigNode != null) {
                knxDeviceConfig = new KnxDeviceConfig(installConfigNode, hdmConfigNode);
            }
        }
        if (knxDeviceConfig == null) {
            knxDeviceConfig = new KnxDeviceConfig(uid, deviceProperties);
        }
        KnxDeviceImpl result = new KnxDeviceImpl(knxAdapter, parent, knxDeviceConfig, true);
        parseDeviceClasses(result);
        // Hangs the child's Installation and HDM nodes beneath the parent's own nodes, creating a
        // "ChildDevices" container when absent; the name checks keep a node that is already there,
        // such as one found in the stored tree, from being added a second time.
        if (parent != null) {
            parent.addChild(uid);
            ConfigNode installDeviceConfigParent = parent.deviceConfig.installDeviceConfig;
            if (!installDeviceConfigParent.hasChild("ChildDevices")) {
                ConfigNode childDevices = new ConfigNode("ChildDevices");
                installDeviceConfigParent.addChild(childDevices);
                installDeviceConfigParent = childDevices;
            } else {
                installDeviceConfigParent = installDeviceConfigParent.getChild("ChildDevices");
            }
            if (!installDeviceConfigParent.hasChild(knxDeviceConfig.installDeviceConfig.getName())) {
                installDeviceConfigParent.addChild(knxDeviceConfig.installDeviceConfig);
            }
            ConfigNode hdmDeviceConfigParent = parent.deviceConfig.hdmDeviceConfig;
            if (!hdmDeviceConfigParent.hasChild("ChildDevices")) {
                ConfigNode childDevices = new ConfigNode("ChildDevices");
                hdmDeviceConfigParent.addChild(childDevices);
                hdmDeviceConfigParent = childDevices;
            } else {
                hdmDeviceConfigParent = hdmDeviceConfigParent.getChild("ChildDevices");
            }
            if (!hdmDeviceConfigParent.hasChild(knxDeviceConfig.hdmDeviceConfig.getName())) {
                hdmDeviceConfigParent.addChild(knxDeviceConfig.hdmDeviceConfig);
            }
        }
        // Persists the new device's nodes in both branches before it is returned.
        deviceAdded(result);
        return result;
    }

    /**
     * Throws CftException unless isLocalUpdate is set. Java monitors are reentrant, so a call made
     * on the thread that already holds lockLocalUpdate inside a write method sees the flag as
     * true, while a call from another thread waits for the lock and then finds the flag cleared.
     */
    protected void validate(String[] path, ConfigNode node) throws CftException {

        synchronized (lockLocalUpdate) {
            if (isLocalUpdate){
                return;
            }
        }
        throw new CftException(getType(), path, "Update is not allowed.", null, null);
    }

    @Override
    public void deviceDeleted(KnxDeviceImpl device) {
        String parent = device.getParentUID();
        String deviceId = device.getUID();
        // One path array serves both branches by swapping its first element, e.g.
        // {"HDM","P","ChildDevices","P.1"} and then {"Installation","P","ChildDevices","P.1"}.
        String[] path = getPath(parent, deviceId);
        synchronized (lockLocalUpdate) {
            try {
                isLocalUpdate = true;
                removeConfig(path);
                path[0] = "Installation";
                removeConfig(path);
            }  catch (CftException e) {
                LOGGER.error("[KNX][Adapter][Config] Error deleting device from KNX configuration.",e);
            } finally {
                // Cleared in finally so that a failed write never leaves the flag set.
                isLocalUpdate = false;
            }
        }

        // After the lock is released, the child is also removed from the "ChildDevices" nodes held
        // by the parent device's configuration.
        if (parent != null) {
            KnxDeviceImpl parentDevice = (KnxDeviceImpl) knxAdapter.getKnxDevice(parent);
            if (parentDevice != null) {
                deleteDeviceFromParent(parentDevice, deviceId);
            }
        }
    }


    /**
     * Either container may be absent and is then skipped; any exception is logged instead of being
     * passed to the caller.
     */
    private void deleteDeviceFromParent(KnxDeviceImpl parentDevice, String deviceId) {
        try {
            ConfigNode installDeviceConfigParent = parentDevice.deviceConfig.installDeviceConfig.getChild("ChildDevices");
            if (installDeviceConfigParent != null) {
                installDeviceConfigParent.removeChild(deviceId);
            }
            ConfigNode hdmDeviceConfigParent = parentDevice.deviceConfig.hdmDeviceConfig.getChild("ChildDevices");
            if (hdmDeviceConfigParent != null) {
                hdmDeviceConfigParent.removeChild(deviceId);
            }
        } catch(Exception e) {
            LOGGER.error("[KNX][Adapter][Config] Unexpected exception while deleting child from KNX configuration.", e);
        }
    }

    @Override
    public void deviceUpdated(KnxDeviceImpl device) {
        // Writes only the Installation node, at the branch root for a top-level device or under
        // the parent's "ChildDevices"; the HDM branch is not rewritten here, and a non-OK status
        // is only logged.
        String[] path = getPath(device.getParentUID());
        synchronized (lockLocalUpdate) {
            try {
                isLocalUpdate = true;
                Status status = setConfig(path, device.deviceConfig.installDeviceConfig);
                if (status != null && !status.isOK()) {
                    CftError[] errors = status.getErrors();
                    LOGGER.error("[KNX][Adapter][Config] Cannot store persistently the updated device configuration: {}.\nErrors: {}", device.deviceConfig.installDeviceConfig, getCftErrorsString(errors));
                }
            } finally {
                isLocalUpdate = false;
            }
        }
    }

    private void deviceAdded(KnxDeviceImpl device) {
        // Writes the Installation node first, then reuses the path with "HDM" as first element,
        // e.g. {"Installation","P","ChildDevices"} becomes {"HDM","P","ChildDevices"}. A failed
        // first write is logged and the second write still runs.
        String[] path = getPath(device.getParentUID());
        synchronized (lockLocalUpdate) {
            try {
                isLocalUpdate = true;
                Status status = setConfig(path, device.deviceConfig.installDeviceConfig);
                if (status != null && !status.isOK()) {
                    CftError[] errors = status.getErrors();
                    LOGGER.error("[KNX][Adapter][Config] Cannot store persistently the set device configuration: {}.\nErrors: {}", device.deviceConfig.installDeviceConfig, getCftErrorsString(errors));
                }
                path[0] = "HDM";
                status = setConfig(path, device.deviceConfig.hdmDeviceConfig);
                if (status != null && !status.isOK()) {
                    CftError[] errors = status.getErrors();
                    LOGGER.error("[KNX][Adapter][Config] Cannot store persistently the set device configuration: {}.\nErrors: {}", device.deviceConfig.hdmDeviceConfig, getCftErrorsString(errors));
                }
            } finally {
                isLocalUpdate = false;
            }
        }
    }


    /**
     * Container path for setConfig: the branch root for a top-level device, otherwise the parent's
     * "ChildDevices" node. Callers overwrite element 0 to switch branches, so each call returns a
     * new array.
     */
    private static String[] getPath(String parent) {
        return (parent == null)? new String[]{"Installation"}:
                new String[]{"Installation", parent, "ChildDevices"};
    }

    /**
     * Path to the device's own node, starting in the HDM branch.
     */
    private static String[] getPath(String parent, String deviceId) {
        return (parent == null)? new String[]{"HDM", deviceId}:
                new String[]{"HDM", parent, "ChildDevices", deviceId};
    }
}
