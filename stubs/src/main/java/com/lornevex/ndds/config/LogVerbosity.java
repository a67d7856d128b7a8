// Stand-in for the DDS middleware API, not served: how much the middleware logs.
package com.lornevex.ndds.config;

/** How much the middleware logs: each verbosity passes the levels up to its own. */
public enum LogVerbosity {
    NDDS_CONFIG_LOG_VERBOSITY_ERROR(LogLevel.NDDS_CONFIG_LOG_LEVEL_ERROR),
    NDDS_CONFIG_LOG_VERBOSITY_WARNING(LogLevel.NDDS_CONFIG_LOG_LEVEL_WARNING),
    NDDS_CONFIG_LOG_VERBOSITY_STATUS_REMOTE(LogLevel.NDDS_CONFIG_LOG_LEVEL_STATUS_REMOTE),
    NDDS_CONFIG_LOG_VERBOSITY_STATUS_ALL(LogLevel.NDDS_CONFIG_LOG_LEVEL_DEBUG);

    final LogLevel highest;

    LogVerbosity(LogLevel highest) { this.highest = highest; }
}
