/*
 * A stoppable Runnable product task that reports its DiscoveryState and an exclusive-operation
 * key.
 */
package com.welvera.txa100.easy.installation;

import com.welvera.easy.installation.model.DiscoveryState;

public interface ProductWorker extends Runnable {
    void stop();
    DiscoveryState getState();
    String getExclusiveOperationKey();
}
