// Stand-in for the DDS middleware API, not served: the middleware logger.
package com.lornevex.ndds.config;

import java.io.IOException;

/** The middleware's logger: passes messages up to the set verbosity to the output device. */
public class Logger {
    private static final Logger INSTANCE = new Logger();
    private volatile LoggerDevice device;
    private volatile LogVerbosity verbosity = LogVerbosity.NDDS_CONFIG_LOG_VERBOSITY_ERROR;

    public static Logger get_instance() { return INSTANCE; }

    /** Sets the device, closing the one before. */
    public void set_output_device(LoggerDevice device) throws IOException {
        LoggerDevice old = this.device;
        this.device = device;
        if (old != null && old != device) {
            old.close();
        }
    }

    public void set_verbosity(LogVerbosity verbosity) { this.verbosity = verbosity; }

    /** Logs a message of the middleware. */
    public void log(LogLevel level, String text) {
        LoggerDevice d = device;
        if (d != null && level.ordinal() <= verbosity.highest.ordinal()) {
            d.write(new LogMessage(level, text));
        }
    }
}
