/*
 * Keeps the in-memory state of localization mode: the items to localize, the subset of channel
 * items, the running Localization parameters, the visualized channel id and the effect value given
 * to new items. Activation, modification and restore all wipe this state and reload the effect
 * from the PlatformConfiguration/LocalizationManager persistence entity, and
 * updateLocalizationeffect writes it back. Ids are resolved as product or channel through
 * ProductDAO and ChannelDAO, and a product is expanded into its channels before they are added or
 * removed. Visualization start and stop are posted as EventAdmin events and are acted on only
 * while localization mode is on.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.Localization;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.localization.model.LocalizationItemTypesEnum;
import com.welvera.easy.localization.model.LocalizationManagerConfiguration;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LocalizationDAOImpl implements the interfaces <code>LocalizationDAO</code> and <code>Restorable</code>.
 */
@Component
@Service({ LocalizationDAO.class, Restorable.class })
public class LocalizationDAOImpl implements LocalizationDAO, Restorable {

	/**
	 * The logger.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The persistence service used to read and write the localization configuration.
	 */
	@Reference
	private PersistenceService persistenceService;

	/**
	 * The event dispatcher used to dispatch {@link Event event}.
	 */
	@Reference
	private EventAdmin eventAdminService;

	/**
	 * Reference to the Channel manager
	 */
	@Reference
	private ChannelDAO channelDao;

	/**
	 * Reference to the ProductDAO
	 */
	@Reference
	private ProductDAO productDAO;

	/**
	 * Localization items collection instance created at the localization start.
	 */
	private Collection<LocalizationItem> localizationItems;

	/**
	 * Localization running parameters
	 */
	private Localization localization;

	/**
	 * Default value of the blink.
	 */
	private Integer effect = LocalizationManagerConfiguration.LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE.getIntValue();

	/**
	 * The visualized channel ID.
	 */
	private Long visualizedChannelId;

	/**
	 * This list keeps track of the localization channels managed by the localizationManager
	 */
	private List<LocalizationItem> localizationChannels;

	@Activate
	@Modified
	protected void activate() {
		// initialize must run first: it sets effect to 0 and creates fresh collections, then the
		// load replaces effect with the default or persisted value. Because this also runs on
		// @Modified, a configuration change discards any items already collected.
		initialize();
		loadConfigurationFromPersistence();
	}

	/**
	 * Initialize the structures manipulated by the LocalizationDAOImpl
	 */
	private void initialize() {
		// Wrapped so that single add, remove and contains calls are synchronized;
		// getLocalizationItems copies it through toArray, which the wrapper also synchronizes.
		localizationItems = Collections.synchronizedCollection(new ArrayList<LocalizationItem>());
		localization = new Localization(false, 0, false);
		effect = 0;
		visualizedChannelId = 0L;
		// Plain list that mirrors only the channel items passed through
		// addOrRemoveChannelToLocalizationItems.
		localizationChannels = new ArrayList<LocalizationItem>();
	}

	@Override
	public void restore() {
		initialize();
		loadConfigurationFromPersistence();
	}

	@Override
	public List<LocalizationItem> getLocalizationChannels() {
		// Returns a copy, so callers can iterate or modify it without affecting the tracked
		// channels.
		return new ArrayList<LocalizationItem>(localizationChannels);
	}

	@Override
	public void setDuration(int duration) throws LocalizationException {
		// Duration is in milliseconds: 29999 is rejected as BAD_REQUEST, while 30000 and above is
		// stored unchanged.
		if (duration < 30000) { // duration less than 30 seconds
			throw new LocalizationException("Try to start the localization mode with a duration too short",
					LocalizationExceptionCode.BAD_REQUEST);
		}
		localization.setDuration(duration);
	}

	@Override
	public void setVisualizedChannelId(Long id) {
		visualizedChannelId = id;
	}

	/**
	 * Try to load the configuration parameters from persistence. Called during the activation and the restore.
	 */
	private void loadConfigurationFromPersistence() {

		// Reset to the default first, so a missing entity or a read failure leaves the default
		// rather than the value left by initialize.
		effect = LocalizationManagerConfiguration.LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE.getIntValue();

		try {
			Map<String, Map<String, Object>> config = persistenceService.getEntity("PlatformConfiguration",
					"LocalizationManager");
			// Only a map that holds a LocalizationManager entry is parsed; otherwise the default
			// effect stays.
			if (config != null && config.containsKey("LocalizationManager")) {
				LocalizationManagerConfiguration lCfg = new LocalizationManagerConfiguration();
				lCfg.fromMap(config.get("LocalizationManager"));
				effect = lCfg.getLocalizationEffects().getIntValue();
			}
		} catch (PersistenceException e) {
			// A persistence failure is only logged, so activation and restore still complete with
			// the default effect.
			logger.error("LocalizationManager: an error occured while trying to get configuration from peristence.", e);
		}
		logger.debug("LocalizationManager: effect value after initialization from peristence: {0}.", effect);
	}

	@Override
	public LocalizationItem validateItemId(Long id) throws LocalizationException {
		// Products are checked before channels, so an id known to both DAOs yields a PRODUCT item;
		// either way the item carries the current effect.
		if (productDAO.findById(id) != null) { // may be product
			return new LocalizationItem(id, LocalizationItemTypesEnum.PRODUCT, LocalizationEffectsEnum.getEnum(effect));
		} else if (channelDao.getChannel(id) != null) { // may be channel
			return new LocalizationItem(id, LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
		} else {
			// An id matching neither a product nor a channel is reported as BAD_REQUEST rather
			// than returned as null.
			throw new LocalizationException("No channel or product found with id " + id,
					LocalizationExceptionCode.BAD_REQUEST);
		}
	}

	@Override
	public Localization getLocalization() {
		// Returns the live instance, not a copy, so state and visualization changes made by this
		// class are seen by anyone holding it.
		return localization;
	}

	@Override
	public Collection<LocalizationItem> getLocalizationItems() {
		return new ArrayList<LocalizationItem>(localizationItems);
	}

	@Override
	public LocalizationItem getLocalizationItem(Long id) {
		// Returns the first stored item whose id equals the given one, comparing with the stored
		// id's equals, or null when none matches.
		for (LocalizationItem item : localizationItems) {
			if (item.getItemId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public boolean isLocalizationAndVisualization() {
		return localization != null && localization.isVisualization();
	}

	public Long getVisualizedChannelId() {
		return visualizedChannelId;
	}

	/**
	 * Reset everything
	 */
	public void clear() {
		localizationItems.clear();
		localizationChannels.clear();
	}

	@Override
	public void clearItems() {
		// Empties only localizationItems; localizationChannels keeps its entries.
		localizationItems.clear();
	}

	@Override
	public Integer getLocalizationEffect() throws LocalizationException {
		return effect;
	}

	@Override
	public boolean isLocalizationModeActivated() {
		return localization != null && localization.getState();
	}

	@Override
	public void startVisualization() {
		// A second call while already visualizing posts no second STARTED event, and nothing
		// happens while localization mode is off.
		if (isLocalizationModeActivated() && !localization.isVisualization()) {
			localization.setVisualization(true);
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/visualization/STARTED",
					new HashMap<String, Object>()));
		}
	}

	@Override
	public void stopVisualization() {
		if (isLocalizationModeActivated() && localization.isVisualization()) {
			localization.setVisualization(false);
			// The visualized channel id is reset only here; localizationModeStopped turns
			// visualization off without resetting it or posting STOPPED.
			visualizedChannelId = 0L;
			eventAdminService.postEvent(new Event("com/welvera/knxng/services/localization/visualization/STOPPED",
					new HashMap<String, Object>()));
		}
	}

	@Override
	public void addOrRemoveProductToLocalizationItems(LocalizationItem item, boolean isAdded) {

		Long productId = item.getItemId();
		// get the channels for this product id which are not localization channels
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		// Selects the product's channels except LocalizationChannel instances, so those are never
		// added or removed through a product.
		Map<String, Object> filter = channelFilterBuilder.withProductIds(Arrays.asList(productId))
				.withoutInstanceChannel(LocalizationChannel.class).build();

		List<Channel> channels = channelDao.getChannels(filter);
		for (Channel channel : channels) {

			// Each channel item takes the effect of the product item, not the current default
			// effect.
			LocalizationItem channelItem = new LocalizationItem(channel.getId(), LocalizationItemTypesEnum.CHANNEL,
					item.getEffect());
			addOrRemoveChannelToLocalizationItems(channelItem, isAdded);
		}

	}

	@Override
	public void addOrRemoveChannelToLocalizationItems(LocalizationItem channelItem, boolean isAdded) {

		if (isAdded) {
			// The contains checks keep both lists free of duplicates, so adding the same channel
			// twice leaves one entry in each.
			if (!this.localizationItems.contains(channelItem)) {
				this.localizationItems.add(channelItem);
			}
			if (!this.localizationChannels.contains(channelItem)) {
				this.localizationChannels.add(channelItem);
			}
		} else {
			// Removal is by equality and drops at most one matching entry from each list; an
			// absent item is ignored.
			this.localizationItems.remove(channelItem);
			this.localizationChannels.remove(channelItem);
		}

	}

	@Override
	public LocalizationEffectsEnum updateLocalizationeffect(Integer effect) throws LocalizationException {
		// The in-memory effect is set before the write, so it is already changed when a
		// PersistenceException is turned into BUNDLE_ERROR.
		this.effect = effect;
		LocalizationEffectsEnum localizationEffect = LocalizationEffectsEnum.getEnum(effect);
		try {
			this.persistenceService.addOrUpdateEntity(new LocalizationManagerConfiguration(localizationEffect));
		} catch (PersistenceException e) {
			this.logger.error("LocalizationEffect: Write to persistence fails", e);
			throw new LocalizationException("LocalizationEffect: Write to persistence fails", e,
					LocalizationExceptionCode.BUNDLE_ERROR);
		}
		return localizationEffect;
	}

	@Override
	public boolean contains(LocalizationItem item) {
		return localizationItems.contains(item);
	}

	@Override
	public LocalizationItem createLocalizationItem(Long itemId) {
		// Always typed CHANNEL, even for a product id, with the effect current at the time of the
		// call.
		return new LocalizationItem(itemId, LocalizationItemTypesEnum.CHANNEL, LocalizationEffectsEnum.getEnum(effect));
	}

	@Override
	public void localizationModeStarted() {
		localization.setState(true);
	}

	@Override
	public void localizationModeStopped() {
		// Stopping the mode also turns visualization off, so isLocalizationAndVisualization
		// becomes false.
		localization.setState(false);
		localization.setVisualization(false);
	}

	@Override
	public LocalizationItem removeLocalizationItem(LocalizationItem localizationChannel) {
		// Rebuilds the item as a CHANNEL with the current effect, so only a stored item equal to
		// that rebuilt one is removed; localizationChannels is left unchanged.
		LocalizationItem itemToDelete = createLocalizationItem(localizationChannel.getItemId());
		localizationItems.remove(itemToDelete);
		return itemToDelete;
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService service) {
		// Clears the field only if the departing service is the one held, so an unbind that
		// arrives after a newer bind keeps the replacement.
		if (this.persistenceService == service) {
			this.persistenceService = null;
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

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (this.channelDao == dao) {
			this.channelDao = null;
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
}
