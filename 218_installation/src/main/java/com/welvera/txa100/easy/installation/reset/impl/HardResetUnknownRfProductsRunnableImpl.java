/*
 * Master-reset runnable for unknown RF products: doRun calls the ResetService's RF hard reset, and
 * the inherited run refuses overlapping runs and tracks state.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.welvera.txa100.easy.installation.reset.HardResetUnknownRfProductsRunnable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service(HardResetUnknownRfProductsRunnable.class)
@Component
public class HardResetUnknownRfProductsRunnableImpl extends AbstractResetRunnable implements HardResetUnknownRfProductsRunnable {

	@Override
	public void doRun()
	{
		this.resetService.hardResetUnknownRfProducts();
	}

}
