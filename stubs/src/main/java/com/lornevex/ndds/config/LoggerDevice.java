// Stand-in for the DDS middleware API, not served: where the middleware writes its log.
package com.lornevex.ndds.config;

/** Receives the middleware's log messages. */
public interface LoggerDevice {
    void write(LogMessage message);

    void close();
}
