package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

/**
 * Common device configuration update tasks
 *
 */
class DeviceConfigurationQueueEntry {

    /**
     * Update mode for configuration update task
     */
    enum UpdateType {
        CLEAR,
        UPDATE,
        SET
    }

    private UpdateType updateType;
    private List<DeviceConfigurationBean> configuration;

    /**
     * Construct a DeviceConfigurationQueueEntry
     *
     * @param updateType the update type (mandatory)
     */
    public DeviceConfigurationQueueEntry(UpdateType updateType) {
        this(updateType, null);
    }

    /**
     * Construct a DeviceConfigurationQueueEntry
     *
     * @param updateType the update type (mandatory)
     * @param configuration the new configuration single values (optional)
     */
    public DeviceConfigurationQueueEntry(UpdateType updateType, List<DeviceConfigurationBean> configuration) {
        if (updateType == null) {
            throw new IllegalArgumentException("updateType cannot be null");
        }
        this.updateType = updateType;
        // Defensive copies on the way in and on the way out keep callers from changing a queued
        // entry.
        this.configuration = ObjectUtils.clone(configuration);
    }

    /**
     * Get the update type
     *
     * @return the update type (never null)
     */
    public UpdateType getUpdateType() {
        return updateType;
    }

    /**
     * Get the configuration single values
     *
     * @return the configuration single values or null
     */
    public List<DeviceConfigurationBean> getConfiguration() {
        return ObjectUtils.clone(configuration);
    }

    /**
     * Squash the given update task with the current task and return a new update task.
     *
     * Behaviors details (current task, then given task):
     * - anything & CLEAR => return CLEAR
     * - UPDATE & UPDATE => return UPDATE with merged configuration
     * - CLEAR or SET & UPDATE => return SET with merged configuration
     * - anything & SET => return SET with provided configuration
     *
     * @param task task to squash with current task
     * @return a new squashed DeviceConfigurationQueueEntry. Current tasks will remain unchanged.
     */
    public DeviceConfigurationQueueEntry squashWith(DeviceConfigurationQueueEntry task) {
        DeviceConfigurationQueueEntry squashedEntry = this;
        if (task != null) {
            // A null task or unknown type returns this entry unchanged.
            switch (task.updateType) {
                case CLEAR:
                    // A CLEAR remove all device configuration, all previous values are lost
                    squashedEntry = new DeviceConfigurationQueueEntry(UpdateType.CLEAR);
                    break;

                case UPDATE:
                    // An UPDATE stays an UPDATE only on top of another UPDATE; after CLEAR or SET
                    // it becomes a full SET of the merged values, e.g. SET{a} then UPDATE{b} gives
                    // SET{a,b}.
                    UpdateType mergedUpdateType = this.updateType == UpdateType.UPDATE ? UpdateType.UPDATE : UpdateType.SET;
                    squashedEntry = new DeviceConfigurationQueueEntry(mergedUpdateType,
                            DeviceConfigurationUtils.putAll(getConfiguration(), task.getConfiguration()));
                    break;

                case SET:
                    // A SET replace all device configuration, all previous values are lost
                    squashedEntry = new DeviceConfigurationQueueEntry(UpdateType.SET, task.getConfiguration());
                    break;

                default:
                    break;
            }
        }

        return squashedEntry;
    }
}
