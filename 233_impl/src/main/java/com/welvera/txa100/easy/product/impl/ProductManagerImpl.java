/*
 * Manages products as an OSGi component. A light update applies a partial property map to one
 * stored product, sends label and repeater changes to the bus through ProductKnxService unless it
 * is a rollback, persists the product and posts an UPDATED event. Duplication copies another
 * product's channels, parameters, properties and links onto a target product through
 * DuplicateProductHelper. On activation the instance registers itself as an EventHandler for the
 * topics in UPDATE_EVENTS_TOPICS. Those events update product versions or occupation data, or
 * clear the new flag of recently detected products. Dependencies arrive through
 * declarative-services references, each with a matching bind and unbind method.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.localization.model.LocalizationItemTypesEnum;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.dao.utils.RecentlyDetectedProductService;
import com.welvera.txa100.easy.product.DuplicateProductHelper;
import com.welvera.txa100.easy.product.ProductManager;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published only as ProductManagerExposed; event delivery depends on the separate EventHandler
 * registration done in registerEvents.
 */
@Component(immediate = false)
@Service(ProductManagerExposed.class)
public class ProductManagerImpl
	extends
		AbstractAsyncEventHandler
	implements
		ProductManager
{

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ProductKnxService productKnxService;

	/**
	 * Looks up, checks and updates products, and stores version updates carried by events.
	 */
	@Reference
	ProductDAO productDAO;

	/**
	 * Holds the products flagged as recently detected; it maps channel ids to such products and
	 * loses an entry once a light update succeeds.
	 */
	@Reference
	private RecentlyDetectedProductService recentlyDetectedProductService;

	/**
	 * Serves getProductsFromPersistence and persists product changes made by duplication,
	 * occupation events and unflagging.
	 */
	@Reference
	private ProductMemoryService productMemoryService;

	@Reference
	private DuplicateProductHelper	duplicateProductHelper;
	
	@Reference
	private ParameterChannelManager parameterChannelManager;
	
	@Reference
	private ChannelManager channelManager;

	/**
	 * here is the list of all topics interesting for the product manager to
	 * catch an update on a product
	 */
	private static final Set<String>	UPDATE_EVENTS_TOPICS	= initializeUpdateEventTopic();

	/**
	 * bundle context of the product manager
	 */
	private BundleContext				bc;

	/**
	 * EventHandler registration made by registerEvents; null before activation and after
	 * deactivation, which keeps registration and unregistration to one each.
	 */
	private ServiceRegistration			registerService			= null;

	/**
	 * The bundle context must be stored before registerEvents runs, because the registration goes
	 * through it.
	 */
	@Activate
	protected void activate(ComponentContext ctxt) {
		this.bc = ctxt.getBundleContext();
		registerEvents();
	}

	@Deactivate
	protected void deactivate(ComponentContext ctxt) {
		// Guarded so that deactivating without a successful registration, or twice, does nothing.
		if (this.registerService != null) {
			this.registerService.unregister();
			this.registerService = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Product> getProductsFromPersistence(Map<String, Object> filters) {
		// Pure delegation; filtering and the result come entirely from the memory service.
		return this.productMemoryService
				.getProductsFromPersistence(filters);
	}

	/**
	 * Applies a partial property map to an existing product. Absent keys pass null to the helpers:
	 * a null location is ignored, a null landmark is still stored, and a null name differs from a
	 * non-null name and replaces it. With rollback true, no landmark, location, name or repeater
	 * value is written to the bus, but all of them are still changed in the product.
	 */
	@Override
	public void updateProductLight(Long productId,
			Map<String, Object> properties,
			boolean rollback)
		throws ProductException {

		// Rejected before any lookup so that nothing is read or changed for a missing map.
		if (properties == null) {
			throw new ProductException(
					"updateProductLight : Properties are null",
					ConfigurationExceptionCode.VALIDATION_ERROR);
		}

		// Throws ENTITY_NOT_FOUND for a null or unknown id, so the findById below is expected to
		// return a product.
		checkIfIdDoesExist(productId);

		Product product = this.productDAO.findById(productId);
		// Captured before updateProductLocation changes it, so postEvent can report both the old
		// and the new location when they differ.
		String oldLocation = product.getLocation();

		this.updateProductLandmark(product,
				(String) properties.get("product.landmark"),
				rollback);
		this.updateProductLocation(product,
				(String) properties.get("product.location"),
				rollback);
		// The third argument means update on bus, so it is the inverse of the rollback flag given
		// to its neighbours.
		boolean isNameUpdated = this.updateProductName(product,
				(String) properties.get("product.name"),
				!rollback);
		this.setRepeater(properties, rollback, product);
		// Compared with Objects.equals, so an absent usage key replaces a non-null usage with null
		// and counts as an update.
		boolean isUsageUpdated = updateUsage(product, (String) properties.get("product.usage"));

		// Enum.valueOf throws IllegalArgumentException for an unknown state name and
		// NullPointerException for a null value; either one leaves the product unsaved.
		if (properties.containsKey("ProductState")) {
			product.setState(ProductState
				.valueOf((String) properties.get("ProductState")));
		}

		// Any successful light update clears the new flag, whatever properties it carried.
		product.setNew(false);

		// A DAO failure is rethrown with the same message and code. No event is posted and the
		// product stays in the recently detected list, but bus writes made above are not undone.
		try {
			this.productDAO.update(product);
		} catch (DAOException e) {
			throw new ProductException(e.getMessage(),
				e,
				e.getExceptionCode());
		}
		// Removed only after the product has been persisted.
		this.recentlyDetectedProductService.remove(product.getId());

		/*
		 * PostEvent(...UPDATED...)
		 */
		this.postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED",
			product,
			rollback,
			oldLocation,
			isNameUpdated,
                isUsageUpdated);

	}

	/**
	 * Returns true only when the value really changes, for example "office" to "meeting"; the same
	 * value leaves the product untouched.
	 */
	private boolean updateUsage(Product product, String usage) {
		boolean isUsageUpdated = false;
		if(!Objects.equals(usage, product.getUsage())) {
			product.setUsage(usage);
			isUsageUpdated = true;
		}

		return isUsageUpdated;
	}

	/**
	 * Acts only when the key is present and the product is repeatable. A String value is parsed
	 * with Boolean.valueOf, so only "true" in any letter case gives true. Any other type is cast
	 * to Boolean, and a null value fails with NullPointerException when it is unboxed.
	 */
	private void setRepeater(Map<String, Object> properties, boolean rollback,
			Product product) {
		if (properties.containsKey("product.repeater")
				&& product.isRepeatable()) {
			Object rawRepeater = properties.get("product.repeater");
			boolean repeater;
			if (rawRepeater instanceof String) {
				repeater = Boolean.valueOf(
					(String) properties.get("product.repeater"));
			} else {
				repeater = (Boolean) properties.get("product.repeater");
			}
			// The bus is written only for a real change and never on rollback, while the stored
			// flag follows the requested value in both cases.
			if (product.isRepeater() != repeater) {
				if (!rollback) {
					this.productKnxService.updateProductRepeaterOnBus(product,
						repeater);
				}
				product.setRepeater(repeater);
			}
		}
	}

	/**
	 * The id is not checked first; whatever findById returns goes straight to the bus restart. The
	 * short postEvent reports no location change and false name and usage flags.
	 */
	@Override
	public void restartProduct(Long productId) throws ProductException {
		Product product = this.productDAO.findById(productId);

		this.productKnxService.restartProduct(product, null);

		this.postEvent("com/welvera/knxng/services/product/ProductEvent/RESTARTED",
			product,
			false);
	}

	/**
	 * Both ids must exist. The DUPLICATE event, carrying the displayed names and serial numbers of
	 * both products, is posted before any copying starts, so listeners see it even if a later step
	 * fails.
	 */
	public void duplicate(Long idSource, Long idTarget)
		throws ProductException {
		checkIfIdDoesExist(idSource);
		checkIfIdDoesExist(idTarget);
		this.logger.debug("Start duplication process between product "
				+ idSource + " and product " + idTarget);

		Product sourceProduct = this.productDAO.findById(idSource);
		Product targetProduct = this.productDAO.findById(idTarget);

		Map<String, Object> props = new HashMap<>();
		props.put("product.name.source", sourceProduct.getDiplayedName());
		props.put("product.serialnumber.source",
			sourceProduct.getSerialNumber()
			.toString());
		props.put("product.name.target", targetProduct.getDiplayedName());
		props.put("product.serialnumber.target",
			targetProduct.getSerialNumber()
			.toString());

		this.eventAdminService.postEvent(new Event(
			"com/welvera/knxng/services/product/ProductEvent/DUPLICATE", props));

		// The same map is reused as the filter; each lookup replaces its product.id entry with a
		// single-element list.
		Map<String, Object> channelsFilter = new HashMap<>();
		channelsFilter.put("product.id",
			Arrays.asList(new Long[]{idSource}));

		List<Channel> sourceChannels = this.channelDAO
				.getChannels(channelsFilter);

		channelsFilter.clear();
		channelsFilter.put("product.id",
			Arrays.asList(new Long[]{idTarget}));

		List<Channel> targetChannels = this.channelDAO
				.getChannels(channelsFilter);

		this.logger.debug(
			"Duplicate - Step 1 : Remove links of the destination product");
		// Target links are removed first so that the later link duplication does not add to links
		// that already exist.
		this.duplicateProductHelper.removeLinkFromTarget(targetChannels);

		this.logger.debug(
			"Duplicate - Step 2 : Write device channels parameters");
		// Duplicate parameters + properties of device channels
		this.duplicateProductHelper.copyDeviceChannels(sourceChannels,
			targetChannels);

		// Reload channels
		channelsFilter.clear();
		// The target channels are fetched again after step 2, so steps 3 and 5 work on the channel
		// set as stored once the device channels have been written.
		targetChannels.clear();
		channelsFilter.put("product.id",
			Arrays.asList(new Long[]{idTarget}));

		targetChannels = this.channelDAO.getChannels(channelsFilter);

		this.logger.debug(
			"Duplicate - Step 3 : Write parameters and properties of normal channels");
		this.duplicateProductHelper.copyNormalChannels(sourceChannels,
			targetChannels);

		this.logger.debug("Duplicate - Step 4 : Update product properties");
		// Duplicate parameters + properties of the product
		this.updateProductName(targetProduct, sourceProduct.getName(), false);
		this.updateProductLocation(targetProduct,
			sourceProduct.getLocation(),
			true);
		this.updateProductLandmark(targetProduct,
			sourceProduct.getLandmark(),
			true);

		// For a repeatable target the repeater value is written to the bus even when it already
		// matches the source.
		if (targetProduct.isRepeatable()) {
			this.productKnxService.updateProductRepeaterOnBus(targetProduct,
				sourceProduct.isRepeater());
			targetProduct.setRepeater(sourceProduct.isRepeater());
		}

		targetProduct.setUsage(sourceProduct.getUsage());
		// Saved through the memory service rather than the DAO, and no UPDATED event is posted for
		// the target product.
		targetProduct.setCanBeReplaced(true);
		this.productMemoryService.updateProduct(targetProduct);

		this.logger.debug("Duplicate - Step 5 : Duplication of linkds");
		// Links are copied last, against the reloaded target channels.
		this.duplicateProductHelper.duplicateLinksForChannels(sourceChannels,
			targetChannels);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void duplicateParameterOnChannels(final Long productId, Map<String,Object> parameterProperties) throws ProductException {
		// A null id, an unknown product and a product without channels all return quietly; only a
		// ChannelException from the parameter manager reaches the caller, wrapped as
		// DUPLICATION_ERROR.
		if (productId == null) {
			return;
		}
		Product p = this.productDAO.findById(productId);
		if(p != null) {
			
			Map<String, Object> filter = new ChannelFilterBuilder()
					.withProductIds(Arrays.asList(p.getId()))
					.build();
			List<Channel> channels = this.channelDAO.getChannels(filter);
			
			if(CollectionUtils.isNullOrEmpty(channels) == false) {
				try {
					parameterChannelManager.duplicateParameterOnChannels(channels, parameterProperties);
				} catch (ChannelException e) {
					throw new ProductException("Error when duplicate parameter in all the product",e, ProductExceptionCode.DUPLICATION_ERROR);
				}
			}
		}
	}

	@Override
	public void doHandleEvent(Event event) {
		// Topics outside the update set are ignored, even if they are delivered.
		String eventTopic = event.getTopic();
		if (UPDATE_EVENTS_TOPICS.contains(eventTopic)) {
			this.handleUpdateEventTopics(event, eventTopic);
		}
	}

	/**
	 * initializes the UPDATE_EVENTS_TOPICS attribute
	 * 
	 * @return a set of event topics
	 */
	private static Set<String> initializeUpdateEventTopic() {
		// The same set drives both the topic registration and the dispatch in doHandleEvent, so a
		// topic added here is subscribed to automatically but also needs a branch in
		// handleUpdateEventTopics.
		Set<String> setOf = new HashSet<String>();
		setOf.add("com/welvera/knxng/services/localizationitem/ADDED");
		setOf.add(LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue());
		setOf.add(LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue());
		setOf.add("com/welvera/knxng/services/channel/ChannelEvent/UPDATED");
		setOf.add("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED");
		setOf.add("com/welvera/knxng/services/product/VersionNumber/UPDATED");
		setOf.add("com/welvera/knxng/services/product/occupationCapacityEvent/UPDATED");

		return setOf;
	}

	/**
	 * handle update event topic
	 * 
	 * @param event
	 *            , the
	 *            event
	 * @param eventTopic
	 */
	private void handleUpdateEventTopics(Event event, String eventTopic) {
		// Version and occupation events are always processed. The remaining topics are looked at
		// only while some product is still flagged as recently detected, which avoids lookups when
		// that list is empty.
		if ("com/welvera/knxng/services/product/VersionNumber/UPDATED"
				.equals(eventTopic)) {
			this.updateProductVersion(event);
		} else if ("com/welvera/knxng/services/product/occupationCapacityEvent/UPDATED"
				.equals(eventTopic)) {
			// The event must carry a Product under product.product and an Integer under
			// product.occupationMax, or the casts fail.
			this.productMemoryService.updateOccupationLink(
				(Product) event.getProperty("product.product"),
				(Integer) event.getProperty("product.occupationMax"));
		} else if (!this.recentlyDetectedProductService.isEmpty()) {
			this.unflagNewProduct(event, eventTopic);
		}
	}

	/**
	 * unflag the new products in the recentlyDetectedProductService
	 * 
	 * @param event
	 *            , the
	 *            event
	 * @param eventTopic
	 *            , the
	 *            event topic
	 */
	private void unflagNewProduct(Event event, String eventTopic) {
		// Stays null for a topic with no branch below, and then nothing is unflagged.
		Long productIdToUnflagNew = null;
		if ("com/welvera/knxng/services/localizationitem/ADDED"
				.equals(eventTopic)) {
			productIdToUnflagNew = this.handleLocalizationEvent(event);
		} else if (LinkConstants.GROUP_LINK_UPDATED_TOPIC.getValue()
				.equals(eventTopic)
				|| LinkConstants.GROUP_LINK_ADDED_TOPIC.getValue()
				.equals(eventTopic)) {
			this.logger.debug("start call of handleGroupLinkEvent at " + System
				.currentTimeMillis());
			// Called with null; the result is null unless the group link leads to a recently
			// detected product.
			productIdToUnflagNew = this.handleGroupLinkEvent(event,
				productIdToUnflagNew);
			this.logger.debug("end call of handleGroupLinkEvent at " + System
				.currentTimeMillis());
		} else if ("com/welvera/knxng/services/channel/ChannelEvent/UPDATED"
				.equals(eventTopic)) {
			// Channel updates and channel parameter updates are handled the same way, by looking
			// up the channel.id property.
			productIdToUnflagNew = this.recentlyDetectedProductService
					.getNewlyDetectedProductIdByChannelId((Long) event
						.getProperty("channel.id"));
		} else if ("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED"
				.equals(eventTopic)) {
			productIdToUnflagNew = this.recentlyDetectedProductService
					.getNewlyDetectedProductIdByChannelId((Long) event
						.getProperty("channel.id"));
		}

		// Only one product at most is unflagged per event.
		if (productIdToUnflagNew != null) {
			this.logger.debug(
				"[ProductManagerImpl] start call of unflagNewProduct at "
						+ System.currentTimeMillis());
			unflagNewProduct(productIdToUnflagNew);
			this.logger.debug(
				"[ProductManagerImpl] end call of unflagNewProduct at "
						+ System.currentTimeMillis());
		}
	}

	/**
	 * update the product version
	 * 
	 * @param event
	 *            , the
	 *            event which carries the product
	 */
	private void updateProductVersion(Event event) {
		// The product object comes from the event itself, not from a fresh lookup.
		this.productDAO
			.updateVersion((Product) event
				.getProperty("product.product"));
	}

	/**
	 * handles the group link event
	 * 
	 * @param event
	 *            , the event
	 * @param productIdToUnflagNew
	 *            , the new product Id
	 * @return an updated new product ID
	 */
	private Long handleGroupLinkEvent(Event event,
			Long productIdToUnflagNew) {
		// The lookup is timed only for the debug log.
		Long groupLinkId = (Long) event
				.getProperty(LinkConstants.GROUP_LINK_ID.getValue());
		long now = System.currentTimeMillis();
		GroupLink groupLink = this.linkDao.findById(groupLinkId);
		this.logger.debug(
			"[ProductManagerImpl] getGroupLinkById finished in " + (System
					.currentTimeMillis() - now) + " milliseconds at "
					+ System.currentTimeMillis());
		if (groupLink != null) {
			List<Long> channelIds = new ArrayList<Long>();
			// Input ids are added before output ids, so the single id checked below is the first
			// input channel whenever the link has one.
			channelIds.addAll(groupLink.getInputChannelIds());
			channelIds.addAll(groupLink.getOutputChannelIds());
			if (!CollectionUtils.isNullOrEmpty(channelIds)) {
				now = System.currentTimeMillis();
				productIdToUnflagNew = this.recentlyDetectedProductService
						.getNewlyDetectedProductIdByChannelId(channelIds
							.get(0));
				this.logger.debug(
					"[ProductManagerImpl] getNewlyDetectedProductIdByChannelId " + "finished in "
							+ (System.currentTimeMillis() - now)
							+ " milliseconds  at "
							+ System.currentTimeMillis());
			}
		}
		return productIdToUnflagNew;
	}

	/**
	 * @param event
	 *            , the event
	 * @return the new product id
	 */
	private Long handleLocalizationEvent(Event event) {
		// The type is compared with the ordinal of CHANNEL. Channel items are mapped to their
		// product through the recently detected list. Any other type treats the item id as a
		// product id and returns it only if that product is flagged new.
		Long itemId = (Long) event.getProperty("id");
		int itemType = (Integer) event.getProperty("type");
		Long productIdToUnflagNew;
		if (itemType == LocalizationItemTypesEnum.CHANNEL.ordinal()) {
			productIdToUnflagNew = this.recentlyDetectedProductService
					.getNewlyDetectedProductIdByChannelId(itemId);
		} else {
			productIdToUnflagNew = (this.recentlyDetectedProductService
					.isNewProduct(itemId) ? itemId : null);
		}
		return productIdToUnflagNew;
	}

	/**
	 * unflag the new product
	 * 
	 * @param productId
	 *            , the new product ID
	 */
	private void unflagNewProduct(Long productId) {
		// A persistence failure is logged and swallowed, so event handling goes on and the product
		// may stay flagged new.
		Product p = this.productDAO.findById(productId);
		this.logger.debug(
			"[ProductManagerImpl] Got the product at " + System.currentTimeMillis());
		p.setNew(false);
		try {
			this.productMemoryService.updateProduct(p);
			this.logger.debug("[ProductManagerImpl] product " + "updated at " + System
				.currentTimeMillis());
		} catch (ProductException e) {
			this.logger
				.error("An error occurs when trying to flag product as not " + "new (product id : "
						+ productId + ")", e);
		}
	}

	/**
	 * update the product name
	 * 
	 * @param product
	 *            , the
	 *            product
	 * @param name
	 *            , the
	 *            name
	 * @param updateOnBus
	 *            , true or
	 *            false
	 */
	private boolean updateProductName(Product product,
			String name,
			boolean updateOnBus) {
		// Returns whether the name changed. For example, an old name "A" with a new name "A"
		// returns false and makes no bus call. The bus is written only for FEC products when
		// updateOnBus is true, using object index 0, while location and landmark use the eMode
		// object index.
		boolean isNameUpdated = false;
		if (!Objects.equals(product.getName(), name)) {
			if (ProductProfile.FEC.equals(product.getProfile())
					&& updateOnBus) {
				this.productKnxService.updateProductLabelOnBus(product,
					"product.name",
					name,
					0);
			}
			product.setName(name);
			isNameUpdated = true;
		}

		return isNameUpdated;
	}

	/**
	 * update the product location
	 * 
	 * @param product
	 *            , the
	 *            product
	 * @param location
	 *            , the
	 *            location
	 * @param modifyInConfOnly
	 *            , true or
	 *            false
	 */
	private void updateProductLocation(Product product,
			String location,
			boolean modifyInConfOnly) {
		// Channels are relabelled before product.setLocation, so they are still compared with the
		// old product location. For example, moving from "Kitchen" to "Hall" relabels channels
		// located in "Kitchen" and leaves a channel in "Garage" alone.
		if (location != null && !location.equals(product.getLocation())) {
			this.updateChannelsLocation(product, location);
			if (ProductProfile.FEC.equals(product.getProfile())
					&& !modifyInConfOnly) {
				this.productKnxService.updateProductLabelOnBus(product,
					"product.location",
					location,
					product.geteModeObjectIndex());
			}
			product.setLocation(location);
		}
	}

	/**
	 * A channel that fails to relabel is logged and skipped, so the remaining channels and the
	 * product update go ahead.
	 */
	private void updateChannelsLocation(Product product, String newLocation) {
		List<Channel> channels = this.channelDAO.getChannels(new ChannelFilterBuilder()
			.withProductIds(Arrays.asList(product.getId())).build());
		for (Channel channel : channels) {
			if (Objects.equals(product.getLocation(), channel.getLocation())) {
				Map<String, Object> properties = new HashMap<>();
				properties.put("Location", newLocation);
				try {
					channelManager.updateChannelLabel(channel.getId(), properties);
				} catch (ChannelException e) {
					this.logger.error("Impossible to update the channel {}",
							channel.getId(),
							e);
				}
			}
		}
	}

	/**
	 * update the product landmark
	 * 
	 * @param product
	 *            , the
	 *            product
	 * @param landmark
	 *            , the
	 *            landmark
	 * @param rollback
	 *            , the
	 *            rollback
	 */
	private void updateProductLandmark(Product product,
			String landmark,
			boolean rollback) {
		// The bus is written only for an FEC product with a new, non-null landmark outside
		// rollback; the landmark is then stored unconditionally, null included.
		if (ProductProfile.FEC.equals(product.getProfile())
				&& landmark != null && !landmark.equals(product.getLandmark())
				&& !rollback) {
			this.productKnxService.updateProductLabelOnBus(product,
				"product.landmark",
				landmark,
				product.geteModeObjectIndex());
		}
		product.setLandmark(landmark);
	}

	/**
	 * check if Id does exist
	 * 
	 * @param id
	 *            , the
	 *            id
	 * @throws ProductException
	 */
	private void checkIfIdDoesExist(Long id)
		throws ProductException {
		// The error is logged before being thrown, so every caller's failure also appears in this
		// component's log.
		if (id == null || !this.productDAO.idExists(id)) {
			this.logger.error(
				"A product with the given id ({}) doesn't exist",
				id);
			throw new ProductException(
					"A product with the given id doesn't exist",
					ConfigurationExceptionCode.ENTITY_NOT_FOUND);
		}
	}

	/**
	 * register the events
	 */
	private void registerEvents() {
		// The topic set is copied into an array for the EVENT_TOPIC property. Nothing is
		// registered if a registration already exists.
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		Set<String> topicsSet = new HashSet<String>();
		topicsSet.addAll(UPDATE_EVENTS_TOPICS);
		String[] topics = new String[topicsSet.size()];
		topicsSet.<String>toArray(topics);
		dict.put(EventConstants.EVENT_TOPIC, topics);
		if (this.registerService == null) {
			this.registerService = this.bc.registerService(
				EventHandler.class.getName(),
				this,
				dict);
		}
	}

	/**
	 * post the event
	 * 
	 * @param topic
	 *            , the
	 *            topic of
	 *            updated
	 *            events
	 * @param product
	 *            , the
	 *            product
	 * @param rollback
	 *            , true or
	 *            false
	 */
	private void postEvent(String topic,
			Product product,
			boolean rollback) {
		// Passing the current location as the old one means the location keys are left out of the
		// event.
		postEvent(topic, product, rollback, product.getLocation(), false, false);
	}

	private void postEvent(String topic,
			Product product,
			boolean rollback,
			String oldLocation,
			boolean isNameUpdated,
			boolean isUsageUpdated) {
		// The payload always carries both update flags; product.location and product.old.location
		// are added only when they differ, for example "Hall" and "Kitchen". EventAdmin.postEvent
		// delivers the event asynchronously.
		Map<String, Object> params = product.getParamsFromProduct(rollback);
		params.put("isNameUpdated", isNameUpdated);
		params.put("isUsageUpdated", isUsageUpdated);


		if(!Objects.equals(oldLocation, product.getLocation())) {
			params.put("product.location", product.getLocation());
			params.put("product.old.location", oldLocation);
		}

		this.eventAdminService.postEvent(new Event(topic, params));
	}

	// Binders
	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	/**
	 * Each unbind clears its field only when the instance being removed is the one held, so a late
	 * unbind of a replaced service cannot clear a newer binding.
	 */
	protected void unbindEventAdminService(EventAdmin admin) {
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO dao) {
		if (this.linkDao == dao) {
			this.linkDao = null;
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

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService service) {
		if (this.productKnxService == service) {
			this.productKnxService = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	protected void bindRecentlyDetectedProductService(RecentlyDetectedProductService recentlyDetectedProductService) {
		this.recentlyDetectedProductService = recentlyDetectedProductService;
	}

	protected void unbindRecentlyDetectedProductService(RecentlyDetectedProductService service) {
		if (this.recentlyDetectedProductService == service) {
			this.recentlyDetectedProductService = null;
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

	/**
	 * Used only by duplicate.
	 */
	protected void bindDuplicateProductHelper(DuplicateProductHelper duplicateProductHelper) {
		this.duplicateProductHelper = duplicateProductHelper;
	}

	protected void unbindDuplicateProductHelper(DuplicateProductHelper helper) {
		if(this.duplicateProductHelper == helper) {
			this.duplicateProductHelper = null;
		}
	}
	
	/**
	 * Used only by duplicateParameterOnChannels.
	 */
	protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
		this.parameterChannelManager = parameterChannelManager;
	}

	protected void unbindParameterChannelManager(ParameterChannelManager manager) {
		if(this.parameterChannelManager == manager) {
			this.parameterChannelManager = null;
		}
	}

	/**
	 * Used only by updateChannelsLocation to relabel channels.
	 */
	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	protected void unbindChannelManager(ChannelManager manager) {
		if(this.channelManager == manager) {
			this.channelManager = null;
		}
	}
}
