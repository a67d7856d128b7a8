/*
 * Brings a KNX installation back to factory state on both TP and RF media and wipes the local
 * records, published as an OSGi service. A full master reset runs a fixed sequence: wait for link
 * sessions, clear the request manager, drop the coupler translations, factory-reset the RF and
 * then the TP products held by the product DAO, and clear discovery, addresses, group links and
 * channels. It then posts FINISHED or FAILED depending on whether the product DAO is empty.
 * Separate entry points reset unknown TP products found in address programming mode, unknown RF
 * products through the RF workflow, and the coupler itself. The shared haltEverything flag, set by
 * stop, is checked between steps and between products so a running master reset can end early.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.google.common.collect.Sets;
import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogConstants;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.download.mode.DownloadManager;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.installation.reset.ResetService;
import com.welvera.txa100.easy.product.ResetProductKnxService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.requestresponse.common.constants.RunningState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.rf.workflow.RfWorkflowService;
import com.welvera.utils.session.CouplerSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.workflow.WorkflowResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component whose dependencies are injected through the bind and unbind pairs
 * below. All reset state lives in the halt flag and the injected services.
 */
@Component
@Service(ResetService.class)
public class ResetServiceImpl implements ResetService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private ProductDAO productDAO;
	@Reference
	private RequestManager requestManager;
	@Reference
	private ConsumerManager consumerManager;
	@Reference
	private EventAdmin eventAdminService;
	@Reference
	private KnxCouplerDAO couplerDAO;
	@Reference
	private KnxCouplerService couplerService;
	@Reference
	private GroupAddressRepository groupAddressRepository;
	@Reference
	private ProductDiscoveryAdmin serialNumberDiscoveryService;
	@Reference
	private ResetProductKnxService resetProductKnxService;
	@Reference
	private ProductMemoryService productMemoryService;
	@Reference
	private ProductKnxService productKnxService;
	@Reference
	private DownloadManager downloadManager;
	@Reference
	private IndividualAddressRepository individualAddressRepository;
	@Reference
	private GroupLinkDAO groupLinkDAO;
	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private RfWorkflowService rfWorkflowService;
	@Reference
	private LinkSessionManager linkRequestManagerFactory;
	@Reference
	private CouplerSessionManager couplerSessionManager;

	/**
	 * Passed straight to Thread.sleep, so it is read as milliseconds. It is taken from
	 * KnxCommunicationConstants and has no setter in this class.
	 */
	private long maxWaitTime = KnxCommunicationConstants.MAX_WAIT_TIME_RF;

	// Cancel

	private boolean haltEverything = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.installation.reset.ResetService#
	 * hardResetAllKnownProducts()
	 */
	@Override
	public void hardResetAllKnownProducts() {
		// The flag is cleared only here, so a stop from an earlier run does not abort this one. A
		// stop during this run makes each later step return at its next check.
		haltEverything = false;
		// reset all known products for TP and RF;
		// clear event admin handler, channelmanager, group address repository.
		linkRequestManagerFactory.waitUntilFinished();
		// The clear runs only after waitUntilFinished has returned, so link sessions have ended
		// before pending requests are dropped.
		requestManager.clear();
		// Translations are removed first, and the records are cleared only after both product
		// loops, because those loops read their products from productDAO.
		resetTranslations();
		resetRfProducts();
		resetTpProducts();
		clearChannelAndGroupAddress();
		// Success is judged only by whether productDAO is empty once the product steps have run.
		finishHardReset();
	}

	/**
	 * reset all Translation table of the coupler. The information contained in
	 * the coupler is no more coherent with the database
	 */
	private void resetTranslations() {
		// When halted, the coupler keeps its translations and every later step returns the same
		// way.
		if (haltEverything) {
			return;
		}
		try {
			// A coupler failure is only logged, and the product resets still go ahead.
			couplerService.removeAllTranslations();
		} catch (KnxCouplerException e1) {
			logger.error("Error during hardResetAllProducts - Coupler not available", e1);
		}

	}

	/**
	 * During a master reset of Easy: clear all registered discovered product
	 * from {@link ProductDiscoveryAdmin}, clear the channels
	 * {@link ChannelDAO} and the group address repository
	 * {@link GroupAddressRepository}
	 */
	private void clearChannelAndGroupAddress() {
		if (haltEverything) {
			return;
		}
		// Discovered products are cleared before the address repositories and channels.
		serialNumberDiscoveryService.clearDiscoveredProducts(null);
		clearRepositories();
		clearChannelManager();
	}

	// Unknown

	@Override
	public void hardResetUnknownTpProducts() {
		// The elapsed time is logged in the finally block, so it appears on failure too.
		long startTime = System.currentTimeMillis();
		// Retrieve addresses corresponding to the product in the installation
		Set<IndividualAddress> iaOfTheInstallation = getIndividualAddressesOfInstallation();
		try {
			// With no products in the installation there is no address to keep apart, so every
			// device in programming mode is handled by one write-address request that carries the
			// reset requests.
			if (CollectionUtils.isNullOrEmpty(iaOfTheInstallation)) {
				// get devices in address programming mode and reset addresses
				resetProductsInAddressingModeInnerRequests();
			} else {
				// Read all products address with the address programming
				// request
				hardResetProductsWhenInstallationIsNotEmpty(iaOfTheInstallation);
			}
		} catch (RequestResponseException e) {
			logger.error("Error during reset of prog mode products", e);
		} finally {
			logger.debug("hardResetUnknownTpProducts - time :" + (System.currentTimeMillis() - startTime));
			// Because the event is posted in finally, listeners get MASTERRESETUNKNOWNTPFINISHED
			// even after a RequestResponseException has been logged.
			eventAdminService.postEvent(
					new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED",
							(java.util.Map<String, ?>) null));
		}
	}

	/**
	 * Splits the programming-mode addresses into those that clash with the installation and those
	 * that do not. Example: programming mode {1.1.5, 1.1.9} against installation {1.1.5, 1.1.7}.
	 * 1.1.5 clashes, so the serial numbers read there that belong to no known product are moved to
	 * the upper-bound address and reset there. 1.1.9 is reset at its own address. If nothing is in
	 * programming mode, nothing is sent.
	 */
	private void hardResetProductsWhenInstallationIsNotEmpty(Set<IndividualAddress> iaOfTheInstallation)
			throws RequestResponseException {
		// send request to read all products address in address programming

		Set<IndividualAddress> individualAddressesOfProductInProgMode = productKnxService
				.readIndividualAddressesOfProductsInAddressingMode();

		if (!CollectionUtils.isNullOrEmpty(individualAddressesOfProductInProgMode)) {
			// Guava returns a live view, not a copy; neither source set is changed afterwards, so
			// the view stays stable.
			Set<IndividualAddress> addressOfInstallation = Sets.intersection(individualAddressesOfProductInProgMode,
					iaOfTheInstallation);
			if (!CollectionUtils.isNullOrEmpty(addressOfInstallation)) {
				// search for products with this individual address and add
				// the serial numbers to the serialNumbers

				Set<SerialNumber> serialNumbersOutOfInstallation = getSerialNumbersOutOfInstallation(
						addressOfInstallation);

				// Products of the installation that answered at a clashing address were removed
				// from this set, so only foreign devices are readdressed.
				if (!serialNumbersOutOfInstallation.isEmpty()) {
					for (SerialNumber sn : serialNumbersOutOfInstallation) {
						// Each write is synchronous, so all foreign devices have moved to the
						// upper-bound address before the resets aimed at it are queued.
						setIndividualAddressBySerialNumber(sn);
					}
					// reset the product with address upper bound
					sendResetRequestsOnBus();
				}

				// The difference is computed only when some address clashes; the no-clash case
				// goes through the else branch instead.
				Set<IndividualAddress> addressOutOfInstallation = Sets.difference(
						individualAddressesOfProductInProgMode, iaOfTheInstallation);
				if (!CollectionUtils.isNullOrEmpty(addressOutOfInstallation)) {
					// reset the products which are not part of the installation
					for (IndividualAddress ia : addressOutOfInstallation) {
						// Each address gets the full set of FEC and SEC reset requests, queued
						// rather than awaited.
						sendResetRequestsOnBus(ia);
					}
				}
			} else {
				// With no clash, the whole programming-mode set is reset through the same
				// inner-request path as an empty installation.
				resetProductsInAddressingModeInnerRequests();
			}
		}
	}

	/**
	 * Unions the serial numbers read at every given address; the HashSet merges any serial
	 * reported at two addresses.
	 */
	private Set<SerialNumber> getSerialNumbers(Set<IndividualAddress> addressOfInstallation)
			throws RequestResponseException {
		Set<SerialNumber> serialNumbers = new HashSet<>();
		for (IndividualAddress address : addressOfInstallation) {
			serialNumbers.addAll(productKnxService.readSerialNumbersByAddress(address));
		}
		return serialNumbers;
	}

	@Override
	public void hardResetUnknownRfProducts() {
		try {
			// The workflow response is only inspected after the fixed maxWaitTime sleep.
			WorkflowResponse response = rfWorkflowService.launchRfResetWorkflowUnknownProduct();
			Thread.sleep(maxWaitTime);
			// On success the finished event is posted. On failure the event topic is chosen by
			// getFailureCause and sent with an empty property map.
			if (response.isSuccess()) {

				eventAdminService.postEvent(
						new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
								(Map<String, ?>) null));
			} else {
				Map<String, Object> properties = new HashMap<>();
				String eventType = getFailureCause(response);
				eventAdminService.postEvent(new Event(eventType, properties));
			}
		} catch (InterruptedException e) {
			// An interrupted sleep is logged and no event is posted for this run.
			logger.error("Error during hardResetUnknownRfProducts", e);
		}

	}

	/**
	 * Resumes the consumer if it is not running, because the write-address request below is
	 * processed synchronously and needs it.
	 */
	private void resetProductsInAddressingModeInnerRequests() {
		IndividualAddress upperBoundTPAddress = new IndividualAddress(IndividualAddressConstants.UPPER_BOUND_TP);
		if (!RunningState.RUNNING.equals(consumerManager.getRunningState())) {
			logger.error("RequestManager is not running, launching RequestManager");
			consumerManager.resumeRequesting();
		}
		// The reset requests target the upper-bound TP address, which the wrapping request writes
		// into the devices in programming mode.
		List<Request> innerRequests = buildResetRequests(upperBoundTPAddress);
		writeAddressInProgModeInnerRequest(upperBoundTPAddress, MediaType.TP, innerRequests);
	}

	@Override
	public void resetCoupler() {
		// When no coupler is stored, nothing is sent, and only the elapsed time is logged.
		long startTime = System.currentTimeMillis();
		Coupler coupler = couplerDAO.getCoupler();
		if (coupler != null) {
			try {
				// The session is opened with this service as its argument and closed in finally,
				// so a failed reset request still releases it.
				couplerSessionManager.open(this);
				eventAdminService.postEvent(new Event("resetFactoryCouplerStart", (java.util.Map) null));
				// Start and done events bracket this synchronous call. A RequestResponseException
				// yields resetFactoryCouplerFail instead of done.
				requestManager.processRequestSynchronously(
						MasterResetRequestFactory.createFactoryResetCouplerRequest(coupler.getAddress(), coupler.getSerialNumber()));
				eventAdminService.postEvent(new Event("resetFactoryCouplerDone", (java.util.Map) null));

			} catch (RequestResponseException e) {
				logger.error("An error occured when resetting the coupler.", e);
				eventAdminService.postEvent(new Event("resetFactoryCouplerFail", (java.util.Map) null));
			} finally {
				couplerSessionManager.close();
			}
		}
		logger.debug("hardResetCoupler - time :" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Builds one FEC factory-reset request, then one SEC request for each configuration object
	 * index from the catalog, all limited to TP. With three indices the list holds four requests,
	 * FEC first.
	 */
	private List<Request> buildResetRequests(IndividualAddress ia) {
		List<Request> requests = new ArrayList<>();
		requests.add(MasterResetRequestFactory.createFactoryResetRequest(ProductProfile.FEC, ia, null, null,
				new String[] { MediaType.TP.toString() }, true, false));
		for (Integer confObjectIndex : CatalogConstants.getAllConfigurationObjectIndex()) {
			requests.add(MasterResetRequestFactory.createFactoryResetRequest(ProductProfile.SEC, ia, null,
					confObjectIndex, new String[] { MediaType.TP.toString() }, true, false));
		}
		return requests;
	}

	/**
	 * Each RF product is reset, removed from product memory and announced with a RESET event. When
	 * a product throws, it is logged, its removal and event are skipped, and the loop moves on.
	 * The halt flag is checked before each product.
	 */
	private void resetRfProducts() {
		List<Product> products = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.RF).build());
		for (Product product : products) {
			if (haltEverything) {
				return;
			}
			try {
				resetProductKnxService.factoryReset(product, true);
				productMemoryService.removeProduct(product);
				// Notify that a product has been reset
				Map<String, Object> params = product.getParamsFromProduct(false);
				eventAdminService.postEvent(
						new Event("com/welvera/knxng/services/product/ProductEvent/RESET", params));
			} catch (ProductException | MasterResetException ex) {
				logger.error("An error occured when resetting the product", ex);
			}

		}

	}

	/**
	 * Two passes: the first sends a factory reset to every TP product, and the second checks each
	 * result. A product whose reset threw in the first pass is still checked in the second. Only
	 * products whose check passes are removed from memory and get a RESET event.
	 */
	private void resetTpProducts() {
		List<Product> products = productDAO.find(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
		for (Product product : products) {
			if (haltEverything) {
				return;
			}
			try {
				resetProductKnxService.factoryReset(product, false);
			} catch (MasterResetException ex) {
				logger.error("An error occured when reseting the product.", ex);
			}
		}
		for (Product product : products) {
			if (haltEverything) {
				return;
			}
			try {
				resetProductKnxService.checkFactoryReset(product);
				productMemoryService.removeProduct(product);

				// Notify that a product has been reset
				Map<String, Object> params = product.getParamsFromProduct(false);
				eventAdminService.postEvent(
						new Event("com/welvera/knxng/services/product/ProductEvent/RESET", params));
			} catch (ProductException | MasterResetException ex) {
				logger.error("An error occured when checking reset of the product.", ex);
			}

		}
	}

	private void finishHardReset() {
		// A non-empty product DAO here means at least one product survived the per-product steps,
		// which yields MASTERRESET/FAILED.
		if (productDAO.findAll().isEmpty()) {
			try {
				// removeAllProducts runs only when productDAO has no products left. Its failure is
				// logged and FAILED is posted before the FINISHED event below.
				productMemoryService.removeAllProducts();
			} catch (ProductException e) {
				logger.error("An error occurs when trying to hardreset all products", e);
				eventAdminService.postEvent(
						new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED",
								(Map<String, ?>) null));
			}

			Map<String, Object> properties = new HashMap<>();
			eventAdminService.postEvent(
					new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED", properties));
		} else {
			eventAdminService.postEvent(
					new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED",
							(Map<String, ?>) null));
		}
	}

	/**
	 * Defaults to the no-product-discovered topic. The first RfException carrying
	 * MORE_THAN_ONE_CODEPIN_DETECTED_ERROR switches it to the more-than-one-product topic and
	 * stops the scan. An empty failure list keeps the default.
	 */
	private String getFailureCause(WorkflowResponse response) {
		String eventType = "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED";
		for (Exception e : response.getFailureReasons()) {
			if (e instanceof RfException
					&& RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR.equals(((RfException) e).getExceptionCode())) {
				eventType = "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED";
				break;
			}
		}
		return eventType;
	}

	private void writeAddressInProgModeInnerRequest(IndividualAddress upperBoundTPAddress, MediaType media,
			List<Request> innerRequests) {
		try {
			// Wraps all inner requests in one write-address request for the given medium, so they
			// run as a single synchronous exchange.
			Request request = ProductRequestFactory.createWriteAddressProgModeRequestInnerRequest(upperBoundTPAddress,
					media, innerRequests);
			requestManager.processRequestSynchronously(request);
			logger.debug("wait over for address write in prog Mode");
		} catch (RequestResponseException e) {
			// The failure is logged and not rethrown, so hardResetUnknownTpProducts still finishes
			// normally and posts its event.
			logger.error("Could not reset the addresses", e);
		}
	}

	private Set<IndividualAddress> getIndividualAddressesOfInstallation() {
		Set<IndividualAddress> individualAddressesOfInstallation = new HashSet<>();
		// Products that share an address contribute it once, since the result is a set.
		for (Product p : productDAO.findAll()) {
			individualAddressesOfInstallation.add(p.getIndividualAddress());
		}
		return individualAddressesOfInstallation;
	}

	private Set<SerialNumber> getSerialNumbersOutOfInstallation(Set<IndividualAddress> addressOfInstallation)
			throws RequestResponseException {
		// search for products with this individual address and add
		// the serial numbers to the serialNumbers
		Set<SerialNumber> serialNumbers = getSerialNumbers(addressOfInstallation);

		// Copies the serial numbers so that removing installation serials leaves the set read from
		// the bus unchanged.
		Set<SerialNumber> serialNumbersOutOfInstallation = new HashSet<>(serialNumbers);
		// remove the serial numbers of products of the installation
		for (Product p : productDAO.findAll()) {
			// Every known product's serial is removed, leaving only devices that are not part of
			// the installation.
			serialNumbersOutOfInstallation.remove(p.getSerialNumber());
		}
		return serialNumbersOutOfInstallation;
	}

	private void setIndividualAddressBySerialNumber(SerialNumber sn) throws RequestResponseException {
		// set the individual address to upper bound
		Request requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest(sn,
				IndividualAddressConstants.UPPER_BOUND_TP_ADDRESS);
		// Synchronous, so the address change is done before the caller queues resets at the
		// upper-bound address.
		requestManager.processRequestSynchronously(requestWrite);
	}

	private void sendResetRequestsOnBus() throws RequestResponseException {
		// Targets the fixed upper-bound TP address that setIndividualAddressBySerialNumber has
		// just written.
		sendResetRequestsOnBus(IndividualAddressConstants.UPPER_BOUND_TP_ADDRESS);
	}

	private void clearChannelManager() {
		logger.debug("Event Master Reset Ended");
		// Removes the channels from both cache and persistence. It runs last in
		// clearChannelAndGroupAddress, after the repositories event has been handled.
		channelDAO.removeFromCacheAndPersistence();
	}

	private void clearRepositories() {

		// The individual and group address repositories are cleared before the group links are
		// deleted.
		individualAddressRepository.clear();
		groupAddressRepository.clear();
		try {
			// A DAO failure is logged, and the REPOSITORIES_CLEARED event is still sent.
			groupLinkDAO.deleteAll();
		} catch (DAOException e) {
			logger.error("Error during Master reset", e);
		}
		// sendEvent delivers synchronously, so all handlers of REPOSITORIES_CLEARED have run
		// before the channels are cleared.
		eventAdminService.sendEvent(
				new Event("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/REPOSITORIES_CLEARED",
						(java.util.Map<String, ?>) null));

	}

	private void sendResetRequestsOnBus(IndividualAddress ia) throws RequestResponseException {
		// Requests are only queued through addRequest, and this method returns without waiting for
		// any response.
		List<Request> requests = buildResetRequests(ia);
		for (Request request : requests) {
			requestManager.addRequest(request);
		}
	}

	@Override
	public void stop() {
		// Only raises the flag. A factoryReset or request already in progress is not interrupted;
		// the loops stop at their next check.
		this.haltEverything = true;

	}

	/**
	 * Every unbind below nulls its field only when given the instance currently held, so a late
	 * unbind of a replaced service cannot drop the newer one.
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (this.requestManager == manager) {
			this.requestManager = null;
		}
	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager manager) {
		if (this.consumerManager == manager) {
			this.consumerManager = null;
		}
	}

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
		this.couplerDAO = couplerDAO;
	}

	protected void unbindCouplerDAO(KnxCouplerDAO dao) {
		if (this.couplerDAO == dao) {
			this.couplerDAO = null;
		}
	}

	protected void bindCouplerService(KnxCouplerService couplerService) {
		this.couplerService = couplerService;
	}

	protected void unbindCouplerService(KnxCouplerService service) {
		if (this.couplerService == service) {
			this.couplerService = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (this.groupAddressRepository == repository) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
		this.serialNumberDiscoveryService = serialNumberDiscoveryService;
	}

	protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
		if (this.serialNumberDiscoveryService == admin) {
			this.serialNumberDiscoveryService = null;
		}
	}

	protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
		this.resetProductKnxService = resetProductKnxService;
	}

	protected void unbindResetProductKnxService(ResetProductKnxService service) {
		if (this.resetProductKnxService == service) {
			this.resetProductKnxService = null;
		}
	}

	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	protected void unbindProductMemoryService(ProductMemoryService service) {
		if (this.productMemoryService == service) {
			this.productMemoryService = null;
		}
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService service) {
		if (this.productKnxService == service) {
			this.productKnxService = null;
		}
	}

	protected void bindDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	protected void unbindDownloadManager(DownloadManager manager) {
		if (this.downloadManager == manager) {
			this.downloadManager = null;
		}
	}

	protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
		this.individualAddressRepository = individualAddressRepository;
	}

	protected void unbindIndividualAddressRepository(IndividualAddressRepository repository) {
		if (this.individualAddressRepository == repository) {
			this.individualAddressRepository = null;
		}
	}

	protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
		this.groupLinkDAO = groupLinkDAO;
	}

	protected void unbindGroupLinkDAO(GroupLinkDAO dao) {
		if (this.groupLinkDAO == dao) {
			this.groupLinkDAO = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindRfWorkflowService(RfWorkflowService rfWorkflowService) {
		this.rfWorkflowService = rfWorkflowService;
	}

	protected void unbindRfWorkflowService(RfWorkflowService service) {
		if (this.rfWorkflowService == service) {
			this.rfWorkflowService = null;
		}
	}

	/**
	 * Held under a LinkSessionManager type; used only to wait for running link sessions before a
	 * master reset.
	 */
	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}
	}

	/**
	 * Used only by resetCoupler, to open and close the coupler session around the factory-reset
	 * request.
	 */
	protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
		this.couplerSessionManager = couplerSessionManager;
	}

	protected void unbindCouplerSessionManager(CouplerSessionManager manager) {
		if (this.couplerSessionManager == manager) {
			this.couplerSessionManager = null;
		}
	}
}
