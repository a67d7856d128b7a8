package com.welvera.easy.installation.model;

/**
 * Defines the types for factory reset.
 *
 */
public enum FactoryResetType {

    /**
     * No factory reset.
     */
    NONE,
    /**
     * The factory reset will be performed with RESET MODE set to 1.
     */
    SAFE_MODE,
    /**
     * The factory reset will be performed with RESET MODE set to 0.
     */
    NORMAL;
}
