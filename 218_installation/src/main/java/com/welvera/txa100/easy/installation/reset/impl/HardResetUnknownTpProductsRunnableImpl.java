/*
 * Master-reset runnable for unknown TP products, registered under its own interface so
 * ResetManagerImpl can start it and find it in the executor apart from the other two runnables.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.welvera.txa100.easy.installation.reset.HardResetUnknownTpProductsRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service(HardResetUnknownTpProductsRunnable.class)
@Component
public class HardResetUnknownTpProductsRunnableImpl extends AbstractResetRunnable
                                                                implements HardResetUnknownTpProductsRunnable {

	@Override
	public void doRun()
	{
		this.resetService.hardResetUnknownTpProducts();
	}
}
