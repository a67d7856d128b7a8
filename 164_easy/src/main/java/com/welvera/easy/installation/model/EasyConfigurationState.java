package com.welvera.easy.installation.model;

/**
 * Represents the states of internal installation
 * configuration.</br>
 *
 */
public enum EasyConfigurationState {

    /**
     * Installation is disconnected from DB.
     */
    OFFLINE(0),
    /**
     * Installation has local DB.
     */
    BUFFERED(1),
    /**
     * Installation is connected to DB.
     */
    FULLCONTROL(2);

    /**
     * The numbers run 0 to 2 in declaration order. A caller that relies on them must keep them
     * stable when constants are reordered.
     */
    private int intValue;

    private EasyConfigurationState(final int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
