/*
 * Builds the adapter's device set from a configuration tree that is edited as a whole: validate
 * rejects any partial update unless the adapter itself is writing. configurationUpdated and
 * restored reparse the tree, or clear it, and replace all home devices, pairing each top-level HDM
 * node with its Installation node and recursing into "ChildDevices". Nodes whose "selected"
 * property is Boolean.FALSE are skipped, and deleting a device only sets that property to false
 * instead of removing its node.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@code Configurable} interface capturing updates in HDM format.
 */
public final class KnxConfigurableWizard extends KnxConfigurableBase {

    private final static Logger LOGGER  = LoggerFactory.getLogger(KnxConfigurableWizard.class);

    private final static String CONFIG_TYPE = "KNX";

    private final static String PROPERTY_SELECTED = "selected";

    /**
     * Set only while the adapter's own writes run, and cleared in finally blocks.
     */
    private boolean isLocalUpdate;

    /**
     * Constructs {@link KnxConfigurableWizard} instance.
     *
     * @param knxAdapter KNX protocol adapter instance to be registered as {@code Configurable} service.
     */
    public KnxConfigurableWizard(KnxProtocolAdapter knxAdapter) {
        super(CONFIG_TYPE, knxAdapter);
    }

    /**
     * A null or empty path means a full update and is accepted; a path into a subtree is accepted
     * only while isLocalUpdate is set.
     */
    protected void validate(String[] path, ConfigNode node) throws CftException {
        if (path == null || path.length <= 0 || isLocalUpdate){
            return;
        }
        throw new CftException(getType(), path, "Only full update is allowed",null,null);
    }

    @Override
    public void deviceDeleted(KnxDeviceImpl device) {
        String parent = device.getParentUID();
        String deviceId = device.getUID();
        String[] path = (parent == null) ? new String[]{"HDM", deviceId}:
                new String[]{"HDM", parent, "ChildDevices", deviceId};
        try {
            isLocalUpdate = true;
            // Marks the node as unselected instead of removing it, so the next parse skips the
            // device while its configuration stays in the tree.
            setProperty(path, PROPERTY_SELECTED, Boolean.FALSE);
        }
        catch (CftException e) {
            LOGGER.error( "[KNX][Adapter][Config][Wizard] Error deleting device from KNX configuration",e);
        } finally {
            isLocalUpdate = false;
        }
        updateRegistration();
    }

    @Override
    public void deviceUpdated(KnxDeviceImpl device) {
        // Always writes to the Installation root, whether or not the device has a parent.
        String[] path = new String[]{"Installation"};
        try {
            isLocalUpdate = true;
            Status status = setConfig(path, device.deviceConfig.installDeviceConfig);
            if (status != null && !status.isOK()) {
                CftError[] errors = status.getErrors();
                LOGGER.error("[KNX][Adapter][Config][Wizard] Cannot store persistently the updated device configuration: {}.\nErrors: {}", device.deviceConfig.installDeviceConfig, getCftErrorsString(errors));
            }
        } finally {
            isLocalUpdate = false;
        }
        updateRegistration();
    }

    /**
     * Acts only on whole-tree notifications: code 0 reparses the current configuration and code 1
     * clears all devices; any other code, or a non-empty path, is ignored.
     */
    public void configurationUpdated(String[] path, int operationType) {
        if (path == null || path.length <= 0) {
            // 0: configuration updated, 1: configuration restored
            if (operationType == 0){
                parseConfig(getConfig());
                updateRegistration();
            } else if (operationType == 1){
                parseConfig(null);
                updateRegistration();
            }
        }
    }

    private void parseConfig(ConfigNode node) {
        LOGGER.debug("[KNX][Adapter][Config][Wizard] Parsing new configuration: {}", node);
        // Without both branches the list stays empty, so invalidateHomeDevices runs and nothing is
        // added afterwards.
        List<KnxDeviceImpl> allDevices = Collections.EMPTY_LIST;
        if (node != null && node.hasChild("HDM") && node.hasChild("Installation")) {
            ConfigNode hdmNode = node.getChild("HDM");
            ConfigNode installNode = node.getChild("Installation");
            allDevices = parseAllDevices(hdmNode, installNode);
        }
        knxAdapter.invalidateHomeDevices();
        for (KnxDeviceImpl d : allDevices){
            knxAdapter.addHomeDevice(d, true);
        }
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug( "[KNX][Adapter][Config][Wizard] Configuration parsed. Devices added {}.", String.valueOf(allDevices.size()));
        }
    }

    /**
     * A missing "selected" property counts as selected; only an explicit Boolean.FALSE excludes a
     * node. The Installation node is matched by the HDM node's name.
     */
    private List<KnxDeviceImpl> parseAllDevices(final ConfigNode hdmNode, final ConfigNode installNode) {
        Collection<ConfigNode> devices = hdmNode.children();
        if (devices == null || devices.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<KnxDeviceImpl> allDevices = new ArrayList<>(devices.size());
        for (ConfigNode hdmDeviceNode : devices) {
            if (!Boolean.FALSE.equals(hdmDeviceNode.getProperty(PROPERTY_SELECTED))) {
                ConfigNode installDeviceNode = installNode.getChild(hdmDeviceNode.getName());
                KnxDeviceConfig knxDeviceConfig = new KnxDeviceConfig(installDeviceNode, hdmDeviceNode);
                parseDevice(knxDeviceConfig, allDevices, null);
            }
        }
        return allDevices;

    }

    /**
     * Adds the device before its children, so the list is in depth-first pre-order with every
     * parent ahead of its descendants.
     */
    private void parseDevice(KnxDeviceConfig knxDeviceConfig, List<KnxDeviceImpl> allDevices, KnxDeviceImpl parent) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[KNX][Adapter][Config][Wizard] Parsing device HDM config: {}", knxDeviceConfig.getDeviceId());
        }
        KnxDeviceImpl result = new KnxDeviceImpl(knxAdapter, parent, knxDeviceConfig, false);
        allDevices.add(result);
        parseDeviceClasses(result);
        parseChildDevices(result, allDevices);
    }

    /**
     * The parent's child UID list gets only the selected children, in the order the tree returns
     * them.
     */
    private void parseChildDevices(KnxDeviceImpl parent, List<KnxDeviceImpl> allDevices) {
        ConfigNode childrenNode = parent.deviceConfig.getChildDevices();
        if (childrenNode == null || childrenNode.getChildrenCount() == 0) {
            return;
        }
        Collection<ConfigNode> children = childrenNode.children();
        List<String> listChildren = new ArrayList<>(childrenNode.getChildrenCount());
        for (ConfigNode child : children) {
            if (Boolean.FALSE.equals(child.getProperty(PROPERTY_SELECTED))){
                continue;
            }
            listChildren.add(child.getName());
            parseDevice(new KnxDeviceConfig(parent.deviceConfig, child), allDevices, parent);
        }
        parent.setChildren(listChildren.toArray(new String[listChildren.size()]));
    }

    @Override
    public void restored() {
        // Clears all devices before the base class handles the restore.
        parseConfig(null);
        super.restored();
    }

}
