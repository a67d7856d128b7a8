package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;

/**
 * The {@code ConfigurationList} class allows to store a list of device configurations.
 */
public class ConfigurationList {
    /** The ConfigurationStorage object, used for storing the configurations*/
    private ConfigurationStorage configurationStorage;
    /** The list of device configurations*/
    private HomeDeviceConfiguration configurations[];
    /** The number of configurations stored in the configuration list */
    private int size;
    /** The index, on which a new configuration will be added*/
    private int nextIndex;

    /**
     * Creates a new ConfigurationList object for storing device configurations.
     * @param configurationStorage the ConfigurationStorage implementation
     */
    public ConfigurationList(ConfigurationStorage configurationStorage) {
        this.configurationStorage = configurationStorage;
        // Starts with 16 slots; indexes are positions in the array and also the keys under which
        // each configuration is stored.
        configurations = new HomeDeviceConfiguration[16];
        size = 0;
        nextIndex = 0;
    }

    /**
     * Adds a HomeDeviceConfiguration object to the list of the already existed configurations
     * and stores it in the configuration storage.
     *
     * @param configuration the configuration we want to add
     */
    public void add(HomeDeviceConfiguration configuration) {
        // The index is captured before nextIndex is recalculated, so the storage key matches the
        // slot actually filled.
        int index = nextIndex;
        add(nextIndex, configuration);
        calculateNextIndex(index + 1);
        configurationStorage.storeConfiguration(Integer.toString(index), configuration);
    }

    /**
     * Adds a HomeDeviceConfiguration object to the list of the already existed configurations
     * on the given index, growing the list if needed.
     *
     * @param index the index of the configuration that will be added
     * @param configuration the configuration we want to add
     */
    public void add(int index, HomeDeviceConfiguration configuration) {
        if (index >= configurations.length) {
            // Grows to the next multiple of the current length that can hold the index; with
            // length 16 and index 40, the new length is (40/16+1)*16 = 48.
            HomeDeviceConfiguration temp[] = new HomeDeviceConfiguration[(index / configurations.length + 1) * configurations.length];
            System.arraycopy(configurations, 0, temp, 0, configurations.length);
            configurations = temp;
        }
        // Does not check whether the slot is taken, so adding at an occupied index overwrites it
        // and still increments size.
        configurations[index] = configuration;
        size++;
    }

    /** Calculate the next index where a new configuration will be added */
    public void calculateNextIndex(int beginIndex) {
        // Picks the first free slot at or after beginIndex; if none is free, nextIndex equals the
        // array length and the next add grows the array.
        for (int i = beginIndex; i < configurations.length; i++) {
            if (configurations[i] == null) {
                nextIndex = i;
                return;
            }
        }
        nextIndex = configurations.length;
    }

    /**
     * Removes some configurations from this configuration list.
     * The configurations which will be removed are determined from
     * their configuration name.
     *
     * @param configurationName the name of the configuration that will be removed.
     */
    public void removeConfigurations(String configurationName) {
        if (size == 0) {
            return;
        }
        // Stops early once size reaches zero, since no filled slots remain to check.
        for (int i = 0; size > 0 && i < configurations.length; i++) {
            // Several configurations may share a name, so every match is removed, not just the
            // first.
            if (configurations[i] != null && configurationName.equals(configurations[i].getConfigurationID().getName())) {
                removeConfiguration(i);
            }
        }
    }

    /**
     * Deletes the object on index: {@code index} from the device configuration list.
     *
     * @param index the index of the configuration that will be deleted
     */
    private void removeConfiguration(int index) {
        // The storage entry is deleted under the same index the slot used, keeping the list and
        // the storage in step.
        configurationStorage.configurationRemoved(Integer.toString(index));
        configurations[index] = null;
        size--;
        // A freed slot below nextIndex becomes the next slot for add(), so holes are refilled
        // lowest first.
        nextIndex = nextIndex > index ? index : nextIndex;
    }

    /**
     * Returns true if there are no configurations in this ConfigurationList.
     *
     * @return true if the configuration list is empty
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns true if the ConfigurationList is not empty.
     *
     * @return true if the configuration list is not empty
     */
    public boolean isNotEmpty() {
        return size > 0;
    }

    /**
     * Searches for a configuration object in the configuration list
     * and removes it from this configuration list.
     *
     * @param deviceConfiguration the configuration that will be removed
     */
    public void removeConfiguration(HomeDeviceConfiguration deviceConfiguration) {
        if (size == 0) {
            return;
        }
        for (int i = 0; i < configurations.length; i++) {
            // Matches by identity, not equals(), and removes only the first such slot.
            if (deviceConfiguration == configurations[i]) {
                removeConfiguration(i);
                return;
            }
        }
    }

    /**
     * Returns a copy of the array of HomeDeviceConfiguration objects that are stored in this
     * configuration list, or {@code null} if the list is empty.
     *
     * @return the configurations that are stored in this configuration list
     */
    public HomeDeviceConfiguration[] getConfigurations() {
        if (size == 0) {
            return null;
        }
        // The copy has the full capacity, null holes included, so callers must skip null entries.
        HomeDeviceConfiguration[] configurations = new HomeDeviceConfiguration[this.configurations.length];
        System.arraycopy(this.configurations, 0, configurations, 0, configurations.length);
        return configurations;
    }
}
