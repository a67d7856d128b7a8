/*
 * Periodically reads a WAN status file and passes whether a remote host is reachable to
 * updateStatus; polling runs on the shared Timer every 20 seconds under one timer event id.
 */
package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WanPoller extends AbstractPeriodicPoller implements TimerListener {
    private Logger logger = LoggerFactory.getLogger(WanPoller.class);

    private int pollingPeriodMs = 20000; // 20 seconds

    /** Timer event id used for WAN polling */
    private static final int EVENT_POLL_WAN = 2;
    private String pathToWanStatusFile;

    public WanPoller(final Timer timer) {
        super(timer);
    }

    public void setPathToWanStatusFile(String pathToWanStatusFile) {
        this.pathToWanStatusFile = pathToWanStatusFile;
    }

    public void startPolling() {
        startPolling(pollingPeriodMs, EVENT_POLL_WAN);
    }

    @Override
    public void stopPolling() {
        // Must use the same event id as startPolling so the same timer event is cancelled.
        stopPolling(EVENT_POLL_WAN);
    }

    @Override
    public void poll() {
        Boolean wanReachable = null;
        logger.debug("Scanning file: {}", pathToWanStatusFile);

        try {
            byte[] res = Files.readAllBytes(Paths.get(pathToWanStatusFile));
            if(res.length > 0){
                // Only the first byte counts: '1' means reachable and any other byte unreachable,
                // so a file holding "0" reports false; an empty file or a read error calls
                // nothing, leaving the previous status.
                wanReachable = (char) res[0] == '1';
                logger.debug("Remote Host is {}!", wanReachable ? "reachable" : "unreachable");
                updateStatus(wanReachable);
            }
        } catch (IOException e) {
            logger.error("I/O Error while reading wan status file", e);
        }

    }
}
