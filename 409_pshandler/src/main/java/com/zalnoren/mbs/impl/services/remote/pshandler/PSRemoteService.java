/*
 * Wraps a PlatformState and exposes only its current state number through one public method.
 */
package com.zalnoren.mbs.impl.services.remote.pshandler;

import com.zalnoren.mbs.services.platform.PlatformState;

/**
 * Remote PlatformState service.
 */
public class PSRemoteService {
    PlatformState ps;

    PSRemoteService(PlatformState ps) {
        this.ps = ps;
    }

    public int getPlatformState () {
        // Queries the wrapped service on each call; nothing is cached here.
        return this.ps.getPlatformState();
    }
}
