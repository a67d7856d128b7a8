/*
 * Implements the product-level bus service as an OSGi component. Each operation builds a request
 * through a request factory and hands it to the RequestManager. Synchronous calls block until a
 * response Event arrives. A FINISHED topic marks success, and results are read from its
 * "responseProperties" map. Fire-and-forget calls only queue the request. The injected references
 * and the BundleContext captured at activation are shared state, and the BundleContext is needed
 * by the address-availability check. The synchronized methods lock the same instance, so
 * serial-number reads, single address writes, TP address writes and DD2 reads never run at the
 * same time.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.utils.events.BlockingEventHandler;
import com.hg.osgi.fwk.utils.events.BlockingEventHandlerFactory;
import com.hg.osgi.fwk.utils.events.EventNotReceivedException;
import com.hg.osgi.fwk.utils.exception.EntityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProductKnxService.class)
public class ProductKnxServiceImpl implements ProductKnxService {

	/**
	 * Named after the runtime class, so log lines from a subclass carry the subclass name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	//Services:
	@Reference
	private RequestManager requestManager;
	@Reference
	private ChannelKnxService channelKnxService;
	@Reference
	private ChannelDAO channelDAO;

	/**
	 * Null until activate runs. isAddressAvailable passes it to the blocking event handler
	 * factory, so that check needs the component to be active.
	 */
	private BundleContext bc;

	@Activate
	void activate(ComponentContext ctxt) {

		// Only the BundleContext is kept; the component context itself is not stored.
		this.bc = ctxt.getBundleContext();
	}

	@Override
	public String readLabel(Product product, String labelType, int objectIndex) {
		// Stays null on every failure path, because this method never throws. Callers must treat
		// null as "label not read".
		String productLabel = null;

		Request requestRead = ProductRequestFactory.createReadLabelRequest(product, labelType, objectIndex);
		try {
			Event eventResponse = requestManager.processRequestSynchronously(requestRead);
			// Success needs both a non-null event and the FINISHED topic. Any other topic, or no
			// event at all, goes to the error branch.
			if (eventResponse != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(eventResponse.getTopic())) {
				Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
				productLabel = (String) responseProperties.get("productLabelValue");
			}
			else {
				// Stays null when no event came back, so the log line then has no cause attached.
				Exception e = null;
				if(eventResponse != null) {
					Map<String, Object> responseProperties = (Map<String, Object>) eventResponse
							.getProperty("responseProperties");
					e = (Exception) responseProperties.get("productErrorException");
				}
				logger.error("Error while reading Label " + labelType + " on Product " + product.getId(), e);
			}
		} catch (RequestResponseException e) {
			logger.error("error in reading Label request to request manager", e);
		}

		return productLabel;
	}

	@Override
	public synchronized SerialNumber readSerialNumber(Product product) throws ProductException {
		// The request is built only from the product's media and current individual address, not
		// from any stored serial number.
		Request requestSN = ProductRequestFactory.createRelearningSerialNumberRequest(product.getMedia(), product.getIndividualAddress());

		SerialNumber readSerialNumber = null;
		try {
			Event eventResponse = requestManager.processRequestSynchronously(requestSN);
			if (eventResponse != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(eventResponse.getTopic())) {

				Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
				// Can still be null if the response map lacks this key, even when the request
				// finished.
				readSerialNumber = (SerialNumber) responseProperties.get("product.serialNumber");
			}
			else {
				Exception e = null;
				if (eventResponse != null) {
					Map<String, Object> responseProperties = (Map<String, Object>) eventResponse
							.getProperty("responseProperties");
					e = (Exception) responseProperties.get("productErrorException");
				}
				logger.error("Error while reading SerialNumber on Product " + product.getId(), e);
				// Unlike readLabel, a failed response is raised as a REQUEST_ERROR. Its cause is
				// null when no event was returned.
				throw new ProductException(e, ProductExceptionCode.REQUEST_ERROR);
			}
		} catch (RequestResponseException e) {
			logger.error("error in reading SerialNumber request to request manager", e);
			throw new ProductException(e, ProductExceptionCode.REQUEST_ERROR);
		}

		return readSerialNumber;
	}

	@Override
	public void updateProductRepeaterOnBus(Product product, boolean repeater) {
		Request createSetRepeaterRequest = ProductRequestFactory.createSetRepeaterRequest(product, repeater);
		try {
			// addRequest only queues the request and does not wait for the bus. Failures to queue
			// are logged, never thrown, so the caller is not told.
			requestManager.addRequest(createSetRepeaterRequest);
		} catch (RequestResponseException e) {
			logger.error("error while adding request to request manager", e);
		}
	}

	@Override
	public void updateProductLabelOnBus(Product product, String labelType, String value, int objectIndex) {
		Request createLabelWriteRequest;
		try {
			// Same queue-and-forget handling as the repeater update. Only a failure to hand the
			// request to the manager is caught.
			createLabelWriteRequest = ProductRequestFactory.createWriteLabelRequest(product, value, labelType,
					objectIndex);
			requestManager.addRequest(createLabelWriteRequest);
		} catch (RequestResponseException e) {
			logger.error("error while adding request to request manager", e);
		}
	}

	@Override
	public synchronized void writeAddress(Product product) throws AddressingException {
		logger.debug("start write address");

		Request requestWrite = null;
		// TP products get a serial-number-based write with the persist flag set to true. RF
		// products get a pincode/domain write. Any other media is logged and nothing is sent.
		switch (product.getMedia()) {
		case TP:
			requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest(product, product.getSerialNumber(),
					product.getIndividualAddress(), true);
			break;
		case RF:
			requestWrite = RfRequestFactory.createWritePincodeDomainIndividualAddress(product.getIndividualAddress(), product);
			break;

		default:
			logger.error("unknown media " + String.valueOf(product.getMedia()) + " for product " + product.getId());
			break;
		}

		if (requestWrite != null) {
			try {
				// The response Event is discarded. Only a RequestResponseException from the
				// manager becomes an AddressingException with UNKNOWN_ERROR.
				requestManager.processRequestSynchronously(requestWrite);
			} catch (RequestResponseException e) {
				throw new AddressingException(e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
		}
	}
	
	@Override
	public void writeAddress(List<Product> products) throws AddressingException {
		// All products are sent as one batch in a single synchronous call, rather than one call
		// per product as in writeAddress(Product).
		Collection<Request> requests = getWriteAddressRequests(products);

		try {
			requestManager.processRequestSynchronously(requests);
		} catch (RequestResponseException e) {
			throw new AddressingException(e, AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * A null list gives an empty collection. Products with unsupported media are skipped with an
	 * error log, so the result can be shorter than the input.
	 */
	private Collection<Request> getWriteAddressRequests(List<Product> products) {

		Collection<Request> writeAddressRequests = new ArrayList<Request>();
		if (products != null) {
			// Declared outside the loop but reassigned before each add, so a skipped product never
			// re-adds the previous request.
			Request requestWrite = null;
			for (Product product : products) {

				switch (product.getMedia()) {
				case TP:
					requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest(product,
							product.getSerialNumber(), product.getIndividualAddress(), true);
					writeAddressRequests.add(requestWrite);
					break;
				case RF:
					requestWrite = RfRequestFactory.createWritePincodeDomainIndividualAddress(product.getIndividualAddress(), product);
					writeAddressRequests.add(requestWrite);
					break;

				default:
					logger.error("unknown media " + String.valueOf(product.getMedia()) + " for product " + product.getId());
					break;
				}

			}
		}
		return writeAddressRequests;
	}

	@Override
	public Collection<SerialNumber> readSerialNumbersByAddress(IndividualAddress address)
			throws RequestResponseException {
		// The individual address is the only input. Results come back under the "SerialNumbers"
		// key of the response map.
		Request readSnByIndividualAddressesRequest = ProductRequestFactory.createReadSerialNumbersTPRequest(address);
		Event event = this.requestManager.processRequestSynchronously(readSnByIndividualAddressesRequest);

		Map<String, Object> responseProperties = (Map<String, Object>) event
				.getProperty("responseProperties");
		return (Collection<SerialNumber>) responseProperties.get("SerialNumbers");
	}

	@Override
	public Set<IndividualAddress> readIndividualAddressesOfProductsInAddressingMode() throws RequestResponseException {
		// Only TP media is queried; RF products are never included in this read.
		Request readIndividualAddressesRequest = ProductRequestFactory.createReadAddressesProgModeRequest(MediaType.TP);
		Event event = this.requestManager.processRequestSynchronously(readIndividualAddressesRequest);
		
		if(event != null) {
			Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
			return (Set<IndividualAddress>) responseProperties.get("IndividualAddresses");
		}
		// A missing event yields an empty set, not null.
		return new HashSet<>();
	}

	@Override
	public void writeLocalizationGroupAddresses(SecProduct product) throws ProductException {
		// The steps run in order: load the channel, add group addresses in memory, write them over
		// the bus, then store them. Nothing is stored if an earlier step throws.
		LocalizationChannel localizationChannel = channelDAO.getLocalizationChannel(product);

		// Throws PARAMETER_ERROR when the DAO returned no channel, which stops the whole operation
		// before any bus write.
		completeLocalizationChannelWithGroupAddresses(localizationChannel);

		channelKnxService.writeLocalizationGroupAddresses(localizationChannel);
		
		persist(localizationChannel);
	}

	public synchronized void writeTpAddress(Product product, IndividualAddress individualAddress
			, boolean persistRequest) throws AddressingException {
		logger.debug("start write TP address");

		// isAddressAvailable returns false on timeout or error as well as on a real conflict. Any
		// failure to get an answer is therefore reported as ADDRESS_ALREADY_USED.
		if (!isAddressAvailable(product, individualAddress))
			throw new AddressingException("Address already used", AddressingExceptionCode.ADDRESS_ALREADY_USED);

		writeIndividualAddressOnBus(product, individualAddress, persistRequest);
	}

	/**
	 * The product's address changes only after a FINISHED response. Other outcomes are just
	 * logged, so the caller sees failure only as an unchanged address.
	 */
	private void writeIndividualAddressOnBus(Product product, IndividualAddress individualAddress, boolean persistRequest) {
		Request requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest(product,
				product.getSerialNumber(), individualAddress, persistRequest);
		Event eventResponse;
		try {
			eventResponse = requestManager.processRequestSynchronously(requestWrite);
			if (eventResponse != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(eventResponse.getTopic())) {
				product.setIndividualAddress(individualAddress);
			} else {
				logger.error("Error while writing individualAddress.");
			}
		} catch (RequestResponseException e) {
			logger.error("Error while writing individualAddress.", e);
		}
	}

	private boolean isAddressAvailable(Product product, IndividualAddress individualAddress) {
		boolean addressAvailable = false;

		// The request is built here, but it is sent only after the blocking handler is registered
		// below.
		Request requestAvailable = ProductRequestFactory.createAddressAvailableRequest(product, individualAddress);

		try {

			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("IndividualAddress", individualAddress);
			// The handler is registered before the request is queued, so an AVAILABLE event that
			// answers quickly cannot arrive before anyone listens for it. It is created with the
			// queried address in its properties.
			BlockingEventHandler blocker = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties,
					new String[] { "com/welvera/knxng/services/product/AddressEvent/AVAILABLE" });
			logger.debug("waiting for read individual address", individualAddress);

			// Throws EntityException if queuing fails. That skips the wait and leaves the result
			// false.
			addRequest(requestAvailable);

			// If no event arrives within the limit, EventNotReceivedException is thrown and caught
			// below, and the method returns false.
			blocker.waitForBarrier(5);
			logger.debug("wait over for read individual address");

			// Only the first received event is used; any later events in the list are ignored.
			Event expectedEvent = blocker.getEvents().get(0);
			// Unboxed straight to boolean, so the event must carry the "AddressAvailable"
			// property.
			addressAvailable = (boolean) expectedEvent.getProperty("AddressAvailable");

			logger.debug("end write address ", individualAddress);
		} catch (EntityException | EventNotReceivedException e) {
			logger.error("Error while reading individualAddress.", e);
		}

		return addressAvailable;
	}

	public synchronized DD2 readDD2(Product product) throws DDReaderException {
		logger.debug("start readDD2");
		Request request = ProductRequestFactory.createReadDD2Request(product);

		try {
			Event eventResponse = requestManager.processRequestSynchronously(request);

			// Returns null rather than throwing when the event, its response map, or the DD2 bytes
			// are missing.
			return getDD2(eventResponse);

		} catch (RequestResponseException e) {
			// Only a failure of the request manager becomes a DDReaderException; an empty response
			// does not.
			throw new DDReaderException("Impossible to add request", ProductExceptionCode.REQUEST_ERROR, e);
		}
	}

	public void readVersion(Product product) throws ProductException {
		// The one-argument form always asks for retry.
		readVersion(product,true);
	}
	
	@Override
	public void readVersion(Product product, boolean retry) throws ProductException {

		// Uses the product's current individual address and configuration object index, so both
		// must be set before this call.
		Request request = ProductRequestFactory.createReadVersionRequest(product, product.getIndividualAddress(),
				product.getConfigurationObjectIndex(), retry);

		try {
			Event eventResponse = requestManager.processRequestSynchronously(request);

			// The version is overwritten even when the response lacks "product.version", in which
			// case it becomes null.
			product.setVersion(getVersion(eventResponse));
			
			logger.debug("Version found : {0}", product.getVersion());

		} catch (RequestResponseException e) {
			throw new ProductException("Impossible to get version of the product", e,
					ProductExceptionCode.REQUEST_ERROR);
		}
	}

	@Override
	public void restartProduct(Channel channel, RestartType restartType) throws ChannelException {

		// Channel restarts are queued without waiting, with the factory flag set to false. The
		// product overload below waits synchronously and passes true.
		Request productRestartRequest = MasterResetRequestFactory.createProductRestartRequest(channel, restartType,
				false);

		// asynchronous request
		try {
			requestManager.addRequest(productRestartRequest);
		} catch (RequestResponseException e) {
			throw new ChannelException(
					"The update of the parameter of the channel " + channel.getId()
							+ " necessitates a restart request, and this request could not be handled by the request manager.",
					e, ChannelExceptionCode.REQUEST_ERROR);
		}
	}

	@Override
	public void restartProduct(Product product, RestartType restartType) throws ProductException {
		Request restartRequest = MasterResetRequestFactory.createProductRestartRequest(product, restartType, true);

		try {
			// The response event is not inspected; only a failure to process the request raises a
			// ProductException.
			requestManager.processRequestSynchronously(restartRequest);
		} catch (RequestResponseException e) {
			logger.error("Could not restart the product {0}", product.getId(), e);
			throw new ProductException("Could not restart a product.", e, ProductExceptionCode.REQUEST_ERROR);
		}
	}

	/**
	 * Checks for null at each level (event, response map, byte array), so any gap yields null
	 * instead of an exception.
	 */
	private DD2 getDD2(Event event) {
		DD2 dd2Event = null;
		if (event != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> responseProperties = (Map<String, Object>) event
					.getProperty("responseProperties");
			if (responseProperties != null) {
				byte[] dd2Bytes = (byte[]) responseProperties.get("DD2");
				if (dd2Bytes != null) {
					// A new DD2 object is built from the raw response bytes.
					dd2Event = new DD2(dd2Bytes);
					logger.debug("DD2 found : {0}", dd2Event);
				}
			}
		}

		return dd2Event;
	}

	/**
	 * Returns null when the response map is absent or has no "product.version" entry.
	 */
	private Integer getVersion(Event event) {
		Map<String, Object> responseProperties = (Map<String, Object>) event
				.getProperty("responseProperties");
		Integer versionNumber = null;
		if (responseProperties != null) {
			versionNumber = (Integer) responseProperties.get("product.version");
		}

		return versionNumber;
	}

	/**
	 * Each datapoint present gets two group addresses: a fixed one shared by all products and one
	 * derived from this product's individual address. A datapoint that is null is left untouched.
	 */
	private void completeLocalizationChannelWithGroupAddresses(LocalizationChannel localizationChannel) throws ProductException {
		if (localizationChannel != null) {
			
			DataPoint channelActivationDatapoint = localizationChannel.getChannelActivationDatapoint();
			if(channelActivationDatapoint != null) {
				channelActivationDatapoint.add(new GroupAddress(49407));
				channelActivationDatapoint.add(calculateChannelActivationIndividualGroupAddress(localizationChannel));
			}
			
			DataPoint localizationModeDatapoint = localizationChannel.getLocalizationModeDatapoint();
			if(localizationModeDatapoint != null) {
				localizationModeDatapoint.add(new GroupAddress(49152));
				localizationModeDatapoint.add(calculateLocalizationModeIndividualGroupAddress(localizationChannel));
			}
			
		} else {
			throw new ProductException("localization channel is null", ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	private GroupAddress calculateChannelActivationIndividualGroupAddress(LocalizationChannel localizationChannel) {
		
		// Shifts the individual address so the TP lower bound maps to 49153. For example, an
		// address three above LOWER_BOUND_TP gives 49153 + 3 = 49156.
		int gap = 49153 - IndividualAddressConstants.LOWER_BOUND_TP;
    	return new GroupAddress(localizationChannel.getProductIndividualAddress().getAddress() + gap);
	}

	private GroupAddress calculateLocalizationModeIndividualGroupAddress(LocalizationChannel localizationChannel) {
		
		// Same shift with base 49409. An address three above LOWER_BOUND_TP gives 49412, so each
		// product gets its own address in each range.
		int gap = 49409 - IndividualAddressConstants.LOWER_BOUND_TP;
    	return new GroupAddress(localizationChannel.getProductIndividualAddress().getAddress() + gap);
	}
	
	private void persist(LocalizationChannel localizationChannel) throws ProductException {
		try {
			// Both datapoints are written separately, activation first. A ChannelException from
			// either becomes a ProductException with PARAMETER_ERROR.
			channelDAO.updateDatapointGroupAddresses(localizationChannel, localizationChannel.getChannelActivationDatapoint());
			channelDAO.updateDatapointGroupAddresses(localizationChannel, localizationChannel.getLocalizationModeDatapoint());
		} catch (ChannelException e) {
			throw new ProductException("Impossible to persist group addresses of datapoint.", e, ProductExceptionCode.PARAMETER_ERROR);
		}
	}
	
	/**
	 * Wraps RequestResponseException in EntityException so the multi-catch in isAddressAvailable
	 * covers queuing failures too.
	 */
	private void addRequest(Request request) throws EntityException {
		try {
			requestManager.addRequest(request);
		} catch (RequestResponseException e) {
			logger.error("Impossible to add channel request", e);
			throw new EntityException("Impossible to add channel request", e, ChannelExceptionCode.REQUEST_ERROR);
		}
	}
	
	/**
	 * Bind and unbind methods follow the SCR reference lifecycle for the injected services.
	 */
	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager requestManager) {
		// Clears the field only when the departing service is the one currently held. A
		// replacement bound before the old one is unbound therefore survives.
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}
	
	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService channelKnxService) {
		// Same identity check as the request manager, so a newer binding is kept.
		if (this.channelKnxService == channelKnxService) {
			this.channelKnxService = null;
		}
	}
	
	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		// Same identity check, so unbinding a stale DAO does not clear the current one.
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}
}
