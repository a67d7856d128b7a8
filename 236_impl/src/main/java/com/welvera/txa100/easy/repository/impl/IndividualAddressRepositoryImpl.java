/*
 * Tracks used individual addresses in three ContinuousTreeSetWithRange sets keyed by
 * IndividualAddressRange (TP, RF, RF_TEMP). It generates from, removes from and reloads those
 * sets. A product, media type or range is mapped to one key. Once activated, it also registers
 * itself as an OSGi EventHandler for product events and frees a product's address when a reset
 * event arrives. The map is filled in the constructor, so generation and removal work before
 * activation. Only event registration depends on activate and deactivate.
 */
package com.welvera.txa100.easy.repository.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.address.model.IndividualAddressRange;
import com.welvera.easy.common.model.ContinuousTreeSetWithRange;
import com.welvera.easy.common.model.Range;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(IndividualAddressRepository.class)
public class IndividualAddressRepositoryImpl extends AbstractAsyncEventHandler implements IndividualAddressRepository {

	private static final Range<Integer> TP_ADDRESS_RANGE =
			new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_TP,
					IndividualAddressConstants.UPPER_BOUND_TP);
	/**
	 * Backs the RF key of the map.
	 */
	private static final Range<Integer> MEDIA_ADDRESS_RANGE =
			new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_RF,
					IndividualAddressConstants.UPPER_BOUND_RF);
	private static final Range<Integer> RF_TEMP_ADDRESS_RANGE =
			new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_TEMP_RF,
					IndividualAddressConstants.UPPER_BOUND_TEMP_RF);

	/**
	 * All three keys are put in the constructor, and the methods call get(range) with no fallback,
	 * so each must stay present.
	 */
	private Map<IndividualAddressRange, ContinuousTreeSetWithRange> individualAddresses = 
			new ConcurrentHashMap<IndividualAddressRange, ContinuousTreeSetWithRange>();

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private ServiceRegistration registerService = null;

	protected Map<IndividualAddressRange, ContinuousTreeSetWithRange> getIndividualAddresses() {
		return this.individualAddresses;
	}
	
	public IndividualAddressRepositoryImpl() {
		this.individualAddresses.put(IndividualAddressRange.TP, new ContinuousTreeSetWithRange(TP_ADDRESS_RANGE));
		this.individualAddresses.put(IndividualAddressRange.RF, new ContinuousTreeSetWithRange(MEDIA_ADDRESS_RANGE));
		this.individualAddresses.put(IndividualAddressRange.RF_TEMP, new ContinuousTreeSetWithRange(RF_TEMP_ADDRESS_RANGE));
	}

	@Override
	public void clear() {
		// Empties all three sets, including RF_TEMP.
		this.individualAddresses.get(IndividualAddressRange.RF).clear();
		this.individualAddresses.get(IndividualAddressRange.RF_TEMP).clear();
		this.individualAddresses.get(IndividualAddressRange.TP).clear();
	}

	@Activate
	protected void activate(final ComponentContext ctxt) {
		final Dictionary<String, Object> regProps = new Hashtable<String, Object>();
		// Only RESET triggers any work in doHandleEvent; ADDED and UPDATED are received and
		// ignored.
		String[] topics = new String[] { "com/welvera/knxng/services/product/ProductEvent/ADDED", 
				"com/welvera/knxng/services/product/ProductEvent/UPDATED",
				"com/welvera/knxng/services/product/ProductEvent/RESET" };
		regProps.put(EventConstants.EVENT_TOPIC, topics);
		// The registration is kept so deactivate can unregister it. Setting it to null there makes
		// a second deactivate do nothing.
		this.registerService = ctxt.getBundleContext().registerService(
				EventHandler.class.getName(), this, regProps);
	}

	@Deactivate
	protected void deactivate() {
		if (this.registerService != null) {
			this.registerService.unregister();
			this.registerService = null;
		}
	}

	@Override
	@SuppressWarnings("boxing")
	public synchronized IndividualAddress generateAddress(final Product product) throws AddressingException {
		if (product == null) {
			throw new AddressingException("Cannot get a new address from a null product.",
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
		// The path is product media, then range, then set; a media type with no range ends at the
		// null check in generateAddress(range).
		return this.generateAddress(product.getMedia());

	}

	@Override
	public synchronized IndividualAddress generateAddress(MediaType type) throws AddressingException {
		// If getRangeFromMediaType yields null, the next call throws UNKNOWN_ERROR.
		return generateAddress(IndividualAddressRange.getRangeFromMediaType(type));
	}

	@Override
	@SuppressWarnings("boxing")
	public synchronized IndividualAddress generateAddress(IndividualAddressRange range) throws AddressingException {
		if (range == null) {
			throw new AddressingException("Cannot get a new address from a null Range.",
					AddressingExceptionCode.UNKNOWN_ERROR);
		}
		ContinuousTreeSetWithRange addresses = this.individualAddresses.get(range);
		// A null item from the set means no unused address in that range and becomes
		// NO_FREE_ADDRESS.
		Integer newValue = addresses.generateNewItem();
		if (newValue == null) {
			throw new AddressingException("Could not find an unused address.",
					AddressingExceptionCode.NO_FREE_ADDRESS);
		}
		return new IndividualAddress(newValue);
	}

	@Override
	public void initializeWithProducts(Collection<Product> products) {
		if (products == null) {
			return;
		}
		// A product whose individual address is null is skipped, since
		// initializeWithAddresses calls getMedia on every address.
		List<IndividualAddress> individualAddressList = new ArrayList<IndividualAddress>(); 
		for (Product product : products) {
			IndividualAddress individualAddress = product.getIndividualAddress();
			if (individualAddress != null) {
				individualAddressList.add(individualAddress);
			}
		}
		initializeWithAddresses(individualAddressList);
	}

	@SuppressWarnings("boxing")
	@Override
	public void initializeWithAddresses(Collection<IndividualAddress> newAddresses) {
		if (newAddresses == null) {
			return;
		}
		// Addresses are sorted by getMedia; any media type other than RF or TP lands in neither
		// list and is not loaded.
		List<Integer> newRFItems = new ArrayList<Integer>();
		List<Integer> newTPItems = new ArrayList<Integer>();

		for (IndividualAddress individualAddress : newAddresses) {
			MediaType mediaType = individualAddress.getMedia();
			if (mediaType == null) {
				this.logger.error("Could not determine the MediaType of the address {}", individualAddress);
			} else {
				if (mediaType.equals(MediaType.RF)) {
					newRFItems.add(individualAddress.getAddress());
				}
				if (mediaType.equals(MediaType.TP)) {
					newTPItems.add(individualAddress.getAddress());
				}
			}
		}
		// TP and RF are reloaded with the flag true even when their lists are empty, for example
		// an empty collection. RF_TEMP is never reloaded here, so its entries survive.
		this.individualAddresses.get(IndividualAddressRange.TP).initItems(newTPItems, true);
		this.individualAddresses.get(IndividualAddressRange.RF).initItems(newRFItems, true);
	}

	@Override
	public void remove(final Product product) {
		if (product == null) {
			this.logger.error("Cannot remove a null product.");
		} else {
			this.remove(product.getIndividualAddress());
		}
	}

	@Override
	public void remove(final IndividualAddress address) {
		if (address == null) {
			this.logger.error("Cannot remove a null address.");
		} else {
			// The address's own media decides which set is touched; a media type without a range
			// reaches removeAddress as null and only logs.
			this.removeAddress(address.getMedia(), address);
		}

	}

	@SuppressWarnings("boxing")
	private void removeAddress(MediaType mediaType, IndividualAddress address) {
		removeAddress(IndividualAddressRange.getRangeFromMediaType(mediaType), address);
	}
	
	@Override
	public void removeAddress(IndividualAddressRange range, IndividualAddress address) {
		if (range == null || address == null) {
			logger.error("removeAddress : Parameters mediaType and address can not be null");
		} else {
			// Removes the numeric address from the set chosen by range, not by the address's
			// media.
			this.individualAddresses.get(range).remove(address.getAddress());
		}
	}

	@Override
	public void doHandleEvent(Event event) {
		switch (event.getTopic()) {
		case "com/welvera/knxng/services/product/ProductEvent/ADDED":
		case "com/welvera/knxng/services/product/ProductEvent/UPDATED":
			//We don't update
			break;
		case "com/welvera/knxng/services/product/ProductEvent/RESET":
			// The property is cast to Integer. When it is absent, the event is ignored.
			Integer address = (Integer) event.getProperty("product.address");
			if (address != null) {
				// The new IndividualAddress carries only the number, so its getMedia result
				// chooses the set to remove from.
				remove(new IndividualAddress(address.intValue()));
			}
			break;
		default:
			logger.warn("An event was received on topic {}, but I don't know what I should do with it.", event.getTopic());
		}
	}

	/**
	 * True only when RF, TP and RF_TEMP are all empty.
	 */
	public boolean isIndividualAddressEmpty() {
		return this.getIndividualAddresses().get(IndividualAddressRange.RF).isEmpty() &&
				this.getIndividualAddresses().get(IndividualAddressRange.TP).isEmpty() &&
				this.getIndividualAddresses().get(IndividualAddressRange.RF_TEMP).isEmpty();
	}
}
