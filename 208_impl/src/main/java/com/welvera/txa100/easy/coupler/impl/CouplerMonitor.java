package com.welvera.txa100.easy.coupler.impl;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.coupler.CouplerConflictCauseEnum;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.request.RequestProcessingMode;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that detect the appearance of RF devices updates the coupler use a
 * timer that update every ten seconds.
 */
@Component(immediate = true)
@Service
@Properties({
		// The switch in doHandleEvent matches these topic strings exactly; a topic changed here
		// must also change there.
		@Property(name = "event.topics", value = {
				"resetFactoryCouplerStart",
				"com/welvera/knxng/services/product/ProductEvent/BLACKLISTED",
				"couplerStatus",
				"resetFactoryCouplerDone" }) })
public class CouplerMonitor extends AbstractAsyncEventHandler implements
		EventHandler, TimerListener {

	// A period of 10000 ms means discovery runs every ten seconds while the timer listener is
	// registered.
	private static final int COUPLER_DISCOVERY_PERIOD_MS = 10000;
	// The same id is used to add and remove the listener, so stopping cancels the timer that
	// starting registered.
	private static final int TIMER_EVENT_ID = 1;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	private CouplerDiscoverer couplerDiscoverer;

	@Reference
	private ProductDAO productDAO;
	@Reference
	private KnxCouplerDAO couplerDAO;

	// manages the periodic discovery
	@Reference
	private Timer timer;
	/**
	 * to check if the application is busy.
	 */
	@Reference
	private ConsumerManager consumerManager;

	@Override
	public void doHandleEvent(final Event event) {
		switch (event.getTopic()) {
		/*
		 * coupler are reset, the discovery have to be began after that.
		 */
		case "resetFactoryCouplerStart":
			couplerDiscoverer.reset();
			break;
		case "com/welvera/knxng/services/product/ProductEvent/BLACKLISTED":
			// The cast assumes the event carries a Long under "productId"; another type throws
			// ClassCastException.
			final Long productId = (Long) event
					.getProperty("productId");
			checkCouplerWhenRfProductInError(productId);
			break;
		case "couplerStatus":
			managePeriodicCouplerDiscovery(event);
			break;
		case "resetFactoryCouplerDone":
			// After a factory reset, periodic discovery starts with no check for RF products.
			startPeriodicCouplerDiscovery();
			break;
		default:
			logger.warn("no action for event topic {}", event.getTopic());
			break;
		}
	}

	private void managePeriodicCouplerDiscovery(final Event event) {
		final String status = (String) event
				.getProperty("coupler.status.string");
		if (status != null) {
			final CouplerConflictCauseEnum couplerStatus = CouplerConflictCauseEnum
					.valueOf(status);
			if (CouplerConflictCauseEnum.COUPLER_FOUND.equals(couplerStatus)
					|| CouplerConflictCauseEnum.IGNORED.equals(couplerStatus)) {
				// stop if couplerOK or Ignored
				stopPeriodicCouplerDiscovery();
			} else {
				// start if no coupler if there is some rf product
				if (installationHasRfProducts()) {
					// Without RF products no coupler is needed, so no discovery timer is started
					// for a status that is neither found nor ignored.
					startPeriodicCouplerDiscovery();
				}

			}
		}
		else
		{
			logger.warn("null status in coupler status event. Event is ignored");
		}
	}

	private void stopPeriodicCouplerDiscovery() {
		timer.removeListener(this, TIMER_EVENT_ID);
	}

	/**
	 * start the periodic coupler discovery.
	 */
	private void startPeriodicCouplerDiscovery() {
		// The arguments 3 and 1 are passed as they stand; the period is
		// COUPLER_DISCOVERY_PERIOD_MS.
		timer.addNotifyListener(this, TIMER_EVENT_ID,
				3, COUPLER_DISCOVERY_PERIOD_MS, 1);
	}

	private boolean installationHasRfProducts() {
		// True when at least one product matches the RF media filter.
		return !productDAO.find(
				new ProductFilterBuilder().withMediaType(MediaType.RF).build())
				.isEmpty();
	}

	private void checkCouplerWhenRfProductInError(final Long productId) {
		final Product product = productDAO.findById(productId);
		// A null product, from an unknown id, or a non-RF product triggers no discovery.
		if (product != null && MediaType.RF.equals(product.getMedia())) {
			// no coupler discovery when event on non RF product
			if (couplerDAO.isCouplerAvailable()) {
				try {
					couplerDiscoverer.discoverCoupler();
				} catch (final KnxCouplerException e) {
					logger.error("error while discovering coupler", e);
				}
			}
		}
	}

	// Timer callback; the event id is not checked, so any notification from this timer triggers
	// discovery.
	@Override
	public void timer(final int event) {
		// when the app isn't busy and direct request are allowed, execute
		// the discovery
		if (RequestProcessingMode.DIRECT.equals(consumerManager
				.getRequestProcessingMode()) && !consumerManager.isBusy()) {
			try {
				couplerDiscoverer.discoverCoupler();
			} catch (final KnxCouplerException e) {
				// Errors are logged so that one failed discovery does not stop later ticks.
				logger.error("error occured while discovering coupler", e);
			}
		}
	}

	/**
	 * Method to bind the CouplerDiscoverer.
	 * 
	 * @param couplerDiscoverer
	 */
	protected void bindCouplerDiscoverer(
			final CouplerDiscoverer couplerDiscoverer) {
		this.couplerDiscoverer = couplerDiscoverer;
	}

	/**
	 * Method to unbind the CouplerDiscoverer.
	 * 
	 * @param couplerDiscoverer
	 */
	protected void unbindCouplerDiscoverer(
			final CouplerDiscoverer couplerDiscoverer) {
		if (this.couplerDiscoverer == couplerDiscoverer) {
			this.couplerDiscoverer = null;
		}
	}

	/**
	 * Method to bind the ProductDAO.
	 *
	 * @param productDAO
	 */
	protected void bindProductDAO(final ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	/**
	 * Method to unbind the ProductDAO.
	 *
	 * @param productDAO
	 */
	protected void unbindProductDAO(final ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	/**
	 * Method to bind the KnxCouplerDAO.
	 *
	 * @param couplerDAO
	 */
	protected void bindCouplerDAO(final KnxCouplerDAO couplerDAO) {
		this.couplerDAO = couplerDAO;
	}

	/**
	 * Method to unbind the KnxCouplerDAO.
	 *
	 * @param couplerDAO
	 */
	protected void unbindCouplerDAO(final KnxCouplerDAO couplerDAO) {
		if (this.couplerDAO == couplerDAO) {
			this.couplerDAO = null;
		}
	}

	/**
	 * Method to bind the Timer.
	 *
	 * @param timer
	 */
	protected void bindTimer(final Timer timer) {
		this.timer = timer;
	}

	/**
	 * Method to unbind the Timer.
	 *
	 * @param timer
	 */
	protected void unbindTimer(final Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	/**
	 * Method to bind the ConsumerManager.
	 * 
	 * @param consumerManager
	 */
	protected void bindConsumerManager(final ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	/**
	 * Method to unbind the ConsumerManager.
	 * 
	 * @param consumerManager
	 */
	protected void unbindConsumerManager(final ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}
}
