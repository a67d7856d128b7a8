/*
 * Contract for running ProductWorker tasks: start reports acceptance as a boolean, and workers can
 * be removed, checked for membership, or the executor stopped.
 */
package com.welvera.txa100.easy.installation.executor;

import com.welvera.txa100.easy.installation.ProductWorker;

public interface ServiceExecutor {

    boolean start(ProductWorker productWorker);
    void remove(ProductWorker productWorker);
    void stop();
    boolean contains(ProductWorker productWorker);


}
