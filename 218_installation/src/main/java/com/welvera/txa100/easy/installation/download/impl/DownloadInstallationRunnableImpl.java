/*
 * Runs one download pass over the installation: the coupler first, then RF mixte products, other
 * RF products and TP products, each group read from the product DAO, reset and addressed, then
 * sent its data. After the downloads it cleans ghost links, forces ready mode, triggers an
 * installation compare and marks the state FINISHED. The volatile state and halt flag are shared
 * between the running thread and stop(). Every step checks the flag on entry, so a stop takes
 * effect at the next step boundary, not in the middle of a call. STARTED is always posted;
 * FINISHED is posted only for runs that were not halted.
 */
package com.welvera.txa100.easy.installation.download.impl;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.installation.DownloadInstallationService;
import com.welvera.knxng.services.installation.ReadyMultiModeService;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.installation.AbstractExclusiveProductOperation;
import com.welvera.txa100.easy.installation.download.DownloadInstallationRunnable;
import com.welvera.txa100.easy.link.GhostLinksFinder;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.product.CompareInstallationManager;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(immediate = true)
@Service(DownloadInstallationRunnable.class)
public class DownloadInstallationRunnableImpl extends AbstractExclusiveProductOperation implements DownloadInstallationRunnable {

	@Reference
	private ProductDAO productDAO;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private GhostLinksFinder ghostLinksFinder;

	@Reference
	private LinkManager linkManager;

	@Reference
	private DownloadInstallationService downloadInstallationService;

	@Reference
	private CompareInstallationManager compareInstallationManager;

	@Reference
	private ReadyMultiModeService readyMultiModeService;

	/**
	 * Moves IDLE to RUNNING in run, then ends as FINISHED, CANCELED, or IDLE again when the run
	 * throws.
	 */
	private volatile DiscoveryState state = DiscoveryState.IDLE;

	/**
	 * Set only by stop and cleared at the start of each run; read by each step to skip the
	 * remaining work.
	 */
	private volatile boolean haltEverything = false;

	@Override
	public void run() {

		// A call made while a run is in progress returns at once and posts no events.
		if (state == DiscoveryState.RUNNING) {
			return;
		}
		state = DiscoveryState.RUNNING;
		// Cleared so that a flag left over from a canceled run does not skip every step of the new
		// one.
		haltEverything = false;
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/STARTED", (Map) null));

		try {
			downloadInstallation();
			onAfterDownloading();
		} finally {
			// Only RUNNING is reset, so FINISHED from onAfterDownloading and CANCELED from stop
			// survive; for example, an exception thrown in downloadTpProducts leaves RUNNING,
			// which becomes IDLE here while the exception still propagates.
			if (state == DiscoveryState.RUNNING) {
				state = DiscoveryState.IDLE;
			}
			// Also reached when a step threw, so FINISHED is posted for a failed, unhalted run
			// too.
			if (!haltEverything) {
				eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED", (Map) null));
			}
		}

	}

	/**
	 * Post-download steps run only when the run was not halted; state becomes FINISHED only here,
	 * so a run that throws is set back to IDLE by run().
	 */
	protected void onAfterDownloading() {
		// Also covers a stop that arrived during the last download step, which the step checks
		// could not see.
		if (haltEverything) {
			return;
		}
		ghostLinksFinder.cleanGhostLinks();
		readyMultiModeService.forceConvertToReadyMode();
		compareInstallationManager.compareInstallationWhenDownloadIsFinished();
		state = DiscoveryState.FINISHED;
	}

	public void downloadInstallation() {
		if (haltEverything) {
			return;
		}
		// The coupler is downloaded before any product group; each later group re-checks the halt
		// flag itself.
		downloadInstallationService.downloadCoupler();
		downloadRfMixteProducts();
		downloadRfBidirProducts();
		downloadTpProducts();
	}

	protected void downloadTpProducts() {
		if (haltEverything) {
			return;
		}
		// The TP filter sets only the media type.
		List<Product> products = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
		downloadInstallationService.resetAndAddressTpProducts(products);
		downloadInstallationService.downloadData(products);
	}

	protected void downloadRfBidirProducts() {
		if (haltEverything) {
			return;
		}
		// Mixte and unidirectional RF products are excluded here; mixte ones are handled by
		// downloadRfMixteProducts.
		List<Product> rfProducts = productDAO
				.find(new ProductFilterBuilder().withMediaType(MediaType.RF).withRfMixte(false).withRfUnidir(false).build());
		downloadInstallationService.resetAndAddressRfProducts(rfProducts);
		downloadInstallationService.downloadData(rfProducts);
	}

	protected void downloadRfMixteProducts() {
		if (haltEverything) {
			return;
		}
		// This filter sets no media type, only the mixte flag.
		List<Product> rfMixteProducts = productDAO.find(new ProductFilterBuilder().withRfMixte(true).build());
		downloadInstallationService.resetAndAddressRfProducts(rfMixteProducts);
		downloadInstallationService.downloadData(rfMixteProducts);
	}

	@Override
	public void stop() {
		// Does nothing unless a run is active; the current service call is not interrupted, and
		// CANCELED is kept by the finally block in run.
		if (this.state == DiscoveryState.RUNNING) {
			haltEverything = true;
			this.state = DiscoveryState.CANCELED;
		}
	}

	@Override
	public DiscoveryState getState() {
		return state;
	}


	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO svc) {
		if (this.productDAO == svc) {
			this.productDAO = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin svc) {
		if (this.eventAdmin == svc) {
			this.eventAdmin = null;
		}
	}

	protected void bindGhostLinksFinder(GhostLinksFinder ghostLinksFinder) {
		this.ghostLinksFinder = ghostLinksFinder;
	}

	protected void unbindGhostLinksFinder(GhostLinksFinder svc) {
		if (this.ghostLinksFinder == svc) {
			this.ghostLinksFinder = null;
		}
	}

	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager svc) {
		if (this.linkManager == svc) {
			this.linkManager = null;
		}
	}

	protected void bindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
		this.downloadInstallationService = downloadInstallationService;
	}

	protected void unbindDownloadInstallationService(DownloadInstallationService svc) {
		if (this.downloadInstallationService == svc) {
			this.downloadInstallationService = null;
		}
	}

	protected void bindCompareInstallationManager(CompareInstallationManager compareInstallationManager) {
		this.compareInstallationManager = compareInstallationManager;
	}

	protected void unbindCompareInstallationManager(CompareInstallationManager svc) {
		if (this.compareInstallationManager == svc) {
			this.compareInstallationManager = null;
		}
	}

	protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
		this.readyMultiModeService = readyMultiModeService;
	}

	protected void unbindReadyMultiModeService(ReadyMultiModeService svc) {
		if (this.readyMultiModeService == svc) {
			this.readyMultiModeService = null;
		}
	}

}
