/*
 * Base for the master-reset runnables: run wraps the subclass's doRun with a DiscoveryState guard,
 * and stop passes the stop to the injected ResetService and marks the run CANCELED. A second call
 * to run while the state is RUNNING returns at once without calling doRun.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.txa100.easy.installation.AbstractExclusiveProductOperation;
import com.welvera.txa100.easy.installation.reset.HardReset;
import com.welvera.txa100.easy.installation.reset.ResetService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component
public abstract class AbstractResetRunnable extends AbstractExclusiveProductOperation implements HardReset {

    @Reference
    protected ResetService resetService;

    private DiscoveryState state = DiscoveryState.IDLE;

    public static final int IDLE = 0;
    public static final int RUNNING = 1;
	

	/**
	 * A normal return from doRun always ends in FINISHED, even if stop set CANCELED while doRun
	 * was working.
	 */
	@Override
	public void run(){
		if(state==DiscoveryState.RUNNING){
			return;	
		}
		
		state = DiscoveryState.RUNNING;
		
		try {
			doRun();
		} catch (RuntimeException e) {
			// A run that throws does not stay RUNNING, so later runs are not refused.
			if (state == DiscoveryState.RUNNING) {
				state = DiscoveryState.IDLE;
			}
			throw e;
		}
		
		state = DiscoveryState.FINISHED;
	} 
	
	protected abstract void doRun();
    
    
    /**
     * Works whether or not run is active, so the state becomes CANCELED even when nothing was
     * running.
     */
    @Override
	public void stop()
    {
       resetService.stop();
       state = DiscoveryState.CANCELED; 
    }
    
    public DiscoveryState getState(){
    	return state;
    }


    protected void bindResetService(ResetService resetService) {
        this.resetService = resetService;
    }

    protected void unbindResetService(ResetService service) {
        if (this.resetService == service) {
            this.resetService = null;
        }
    }
}
