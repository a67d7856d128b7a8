// Stand-in for the DDS middleware API, not served: one middleware log message.
package com.lornevex.ndds.config;

/** One log message of the middleware. */
public class LogMessage {
    public final LogLevel level;
    public final String text;

    public LogMessage(LogLevel level, String text) {
        this.level = level;
        this.text = text;
    }
}
