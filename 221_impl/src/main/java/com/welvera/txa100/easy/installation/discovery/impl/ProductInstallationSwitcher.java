/*
 * Keeps the in-memory product state in step with the installation lifecycle callbacks it receives
 * as an InstallationSwitcherListener service. Before an installation opens, and when opening or
 * closing fails, clean empties the product memory service and the cyclic discovery manager. After
 * opening, products are reloaded through the DAO, the memory service is refilled from persistence
 * and the bus-versus-configuration comparison starts. Before closing, that comparison and the
 * product executor are stopped. Each callback first calls the superclass method, and the bind and
 * unbind pairs keep the referenced services in the fields.
 */
package com.welvera.txa100.easy.installation.discovery.impl;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.installation.discovery.CyclicDiscoveryManager;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.txa100.easy.product.CompareInstallationManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/** Switch listener. This listener is responsible for loading and cleaning the products when the installation changes. */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class ProductInstallationSwitcher extends AbstractInstallationSwitcherListener
		implements
			InstallationSwitcherListener {

	@Reference
	private ProductMemoryService productMemoryService;

	@Reference
	private ProductDAO productDAO;

	@Reference
	private CompareInstallationManager compareInstallationManager;

	@Reference
	private ServiceExecutor productExecutorService;

	@Reference
	private ConsumerManager consumerManager;

	@Reference
	private CyclicDiscoveryManager cyclicDiscoveryManager;



	@Override
	public void onAfterOpening(Long installationId) {
		super.onAfterOpening(installationId);
		// The three calls run in sequence, so the comparison starts only after both the DAO reload
		// and the memory load have returned.
		productDAO.findAllWithReload();
		productMemoryService.loadFromPersistence();
		compareInstallationManager.compareInstallationOnBusAndInConfig();
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		// Clearing here means the products of the previous installation are gone before the new
		// ones are loaded in onAfterOpening.
		clean();
	}

	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
		// Closing only stops activity and leaves the product memory filled; it is emptied on the
		// next onBeforeOpening or on a failed open or close.
		compareInstallationManager.stopComparingInstallation();
		productExecutorService.stop();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		// A failed open or close also clears, so no products stay loaded after an attempt that
		// failed.
		clean();
	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);
		clean();
	}

	/**
	 * Shared by three callbacks; product memory is cleared before the cyclic discovery state.
	 */
	private void clean() {
		productMemoryService.clean();
		cyclicDiscoveryManager.clean();
	}

	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	protected void unbindProductMemoryService(ProductMemoryService productMemoryService) {
		// The identity check keeps an unbind of an old instance from clearing a newer one that was
		// already bound in its place.
		if (this.productMemoryService == productMemoryService) {
			this.productMemoryService = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindCompareInstallationManager(CompareInstallationManager compareInstallationManager) {
		this.compareInstallationManager = compareInstallationManager;
	}

	protected void unbindCompareInstallationManager(CompareInstallationManager compareInstallationManager) {
		if (this.compareInstallationManager == compareInstallationManager) {
			this.compareInstallationManager = null;
		}
	}

	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor productExecutorService) {
		if (this.productExecutorService == productExecutorService) {
			this.productExecutorService = null;
		}
	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}

	protected void bindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
		this.cyclicDiscoveryManager = cyclicDiscoveryManager;
	}

	protected void unbindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
		if (this.cyclicDiscoveryManager == cyclicDiscoveryManager) {
			this.cyclicDiscoveryManager = null;
		}
	}

}
