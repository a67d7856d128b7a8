package com.ge.dspmicro.storeforward.impl;

import java.util.Dictionary;

/**
 * The settings of one store and forward instance, read from its factory configuration: its name,
 * the seconds between retries of a failed forward, and the database password.
 */
class StoreForwardConfig {

    private static final String KEY_NAME = "com.ge.dspmicro.storeforward.name";
    private static final String KEY_FORWARD_INTERVAL = "com.ge.dspmicro.storeforward.forwardInterval";

    private final String name;
    private final int forwardInterval;
    private String databasePassword;

    StoreForwardConfig(Dictionary<String, ?> properties) {
        Object value = properties.get(KEY_NAME);
        // A missing name becomes the empty string.
        name = (value == null) ? "" : value.toString();
        value = properties.get(KEY_FORWARD_INTERVAL);
        // Defaults to 10 seconds; a value that is not an integer throws NumberFormatException from
        // the constructor.
        forwardInterval = (value == null) ? 10 : Integer.parseInt(value.toString().trim());
    }

    String getName() {
        return name;
    }

    int getForwardInterval() {
        return forwardInterval;
    }

    /**
     * Null until setDatabasePassword is called.
     */
    String getDatabasePassword() {
        return databasePassword;
    }

    void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }
}
