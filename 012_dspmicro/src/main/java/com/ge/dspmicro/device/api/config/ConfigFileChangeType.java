package com.ge.dspmicro.device.api.config;

/**
 * The Enum ConfigFileChangeType.
 */
public enum ConfigFileChangeType {

    /** The added. */
    ADDED,

    /** The replaced. */
    REPLACED,

    /** The deleted. */
    DELETED
}
