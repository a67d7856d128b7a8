package com.welvera.txa100.easy.coupler.impl;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.utils.session.CouplerSessionManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installation lifecycle listener for the coupler: saves coupler configuration on close, purges
 * the coupler cache when opening or on a failed open or close, and runs one coupler discovery in
 * the background after opening.
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class CouplerInstallationSwitcher extends
		AbstractInstallationSwitcherListener implements
		InstallationSwitcherListener, Runnable {
	Logger logger = LoggerFactory.getLogger(getClass());

	private static final String ERROR_MSG_SAVE = "Error while saving the configuration of the RF coupler on installation close.";

	@Reference
	private KnxCouplerService knxCouplerService;

	@Reference
	private KnxCouplerDAO knxCouplerDAO;

	@Reference
	ConsumerManager consumerManager;

	@Reference
	private CouplerDiscoverer couplerDiscoverer;

	@Reference
	private CouplerSessionManager couplerSessionManager;

	@Reference
	private ThreadPoolManager threadPoolManager;

	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
		// wait for the end of the coupler filtering
		knxCouplerService.waitForFilterEnd();

		// Stops discovery before the save, so no discovery result can change the configuration
		// while it is being written.
		couplerDiscoverer.stopDiscovery();

		// we save configuration on closing
		try {
			knxCouplerDAO.saveConfiguration();
		} catch (KnxCouplerException e) {
			// A failed save is only logged so that closing goes on.
			logger.error(ERROR_MSG_SAVE, e);
		}
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		// we purge the coupler cache
		try {
			// The message reports a save error although this is a delete; the failure is logged
			// and opening continues.
			knxCouplerDAO.deleteCoupler();
		} catch (KnxCouplerException e) {
			logger.error(ERROR_MSG_SAVE, e);
		}
		// The session opened here stays open until run() closes it in its finally block, after the
		// first discovery that onAfterOpening schedules, or until onOpenFailed closes it.
		couplerSessionManager.open(this);
		couplerDiscoverer.reset();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		// release the session opened in onBeforeOpening, as run() is not scheduled
		couplerSessionManager.close();

		// we purge the coupler cache
		try {
			knxCouplerDAO.deleteCoupler();
		} catch (KnxCouplerException e) {
			logger.error(ERROR_MSG_SAVE, e);
		}

	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);

		// we purge the coupler cache
		try {
			knxCouplerDAO.deleteCoupler();
		} catch (KnxCouplerException e) {
			logger.error(ERROR_MSG_SAVE, e);
		}
	}

	@Override
	public void onAfterOpening(Long installationId) {
		super.onAfterOpening(installationId);
		// load coupler from persistence
		knxCouplerDAO.loadFromPersistence();

		// run first coupler discovery
		threadPoolManager.execute(this, "first coupler discovery");
	}

	/**
	 * Coupler discovery method for thread usage.
	 */
	@Override
	public void run() {
		try {
			// This call assumes the session opened in onBeforeOpening is already held, which is
			// why it is the variant without a session.
			couplerDiscoverer.discoverCouplerWithoutSession();
		} catch (KnxCouplerException e) {
			logger.error("error while discovering coupler", e);
		} finally {
			// Runs whether discovery succeeds or throws, so the session opened in onBeforeOpening
			// is always released.
			couplerSessionManager.close();
		}
	}

	/**
	 * Method to bind the KnxCouplerService.
	 * 
	 * @param knxCouplerService
	 */
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	/**
	 * Method to unbind the KnxCouplerService.
	 * 
	 * @param knxCouplerService
	 */
	protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
		// Clears the field only if the departing service is the bound one, so an unbind that comes
		// after a rebind keeps the new reference.
		if (this.knxCouplerService == knxCouplerService) {
			this.knxCouplerService = null;
		}
	}

	/**
	 * Method to bind the KnxCouplerDAO.
	 * 
	 * @param knxCouplerDAO
	 */
	protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}

	/**
	 * Method to unbind the KnxCouplerDAO.
	 * 
	 * @param knxCouplerDAO
	 */
	protected void unbindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		if (this.knxCouplerDAO == knxCouplerDAO) {
			this.knxCouplerDAO = null;
		}
	}

	/**
	 * Method to bind the ConsumerManager.
	 * 
	 * @param consumerManager
	 */
	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	/**
	 * Method to unbind the ConsumerManager.
	 * 
	 * @param consumerManager
	 */
	protected void unbindConsumerManager(ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}

	/**
	 * Method to bind the CouplerDiscoverer.
	 * 
	 * @param couplerDiscoverer
	 */
	protected void bindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
		this.couplerDiscoverer = couplerDiscoverer;
	}

	/**
	 * Method to unbind the CouplerDiscoverer.
	 * 
	 * @param couplerDiscoverer
	 */
	protected void unbindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
		if (this.couplerDiscoverer == couplerDiscoverer) {
			this.couplerDiscoverer = null;
		}
	}

	/**
	 * Method to bind the CouplerSessionManager.
	 * 
	 * @param couplerSessionManager
	 */
	protected void bindCouplerSessionManager(
			CouplerSessionManager couplerSessionManager) {
		this.couplerSessionManager = couplerSessionManager;
	}

	/**
	 * Method to unbind the CouplerSessionManager.
	 * 
	 * @param couplerSessionManager
	 */
	protected void unbindCouplerSessionManager(
			CouplerSessionManager couplerSessionManager) {
		if (this.couplerSessionManager == couplerSessionManager) {
			this.couplerSessionManager = null;
		}
	}

	/**
	 * Method to bind the ThreadPoolManager.
	 * 
	 * @param threadPoolManager
	 */
	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * Method to unbind the ThreadPoolManager.
	 * 
	 * @param threadPoolManager
	 */
	protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		if (this.threadPoolManager == threadPoolManager) {
			this.threadPoolManager = null;
		}
	}

}
