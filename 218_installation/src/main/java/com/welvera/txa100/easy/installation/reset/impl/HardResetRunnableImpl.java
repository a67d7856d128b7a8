/*
 * Master-reset runnable for all known products: doRun asks the injected ResetService to hard-reset
 * them, and the inherited run supplies the state guard.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.welvera.txa100.easy.installation.reset.HardResetRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service(HardResetRunnable.class)
@Component
public class HardResetRunnableImpl extends AbstractResetRunnable implements HardResetRunnable {
    
    @Override
    public void doRun()
    {
        this.resetService.hardResetAllKnownProducts();
    }
    
    
}
