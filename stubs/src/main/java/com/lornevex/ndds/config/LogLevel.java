// Stand-in for the DDS middleware API, not served: the levels of middleware log messages.
package com.lornevex.ndds.config;

/** Level of a middleware log message, most severe first. */
public enum LogLevel {
    NDDS_CONFIG_LOG_LEVEL_ERROR, NDDS_CONFIG_LOG_LEVEL_WARNING, NDDS_CONFIG_LOG_LEVEL_STATUS_LOCAL,
    NDDS_CONFIG_LOG_LEVEL_STATUS_REMOTE, NDDS_CONFIG_LOG_LEVEL_DEBUG
}
