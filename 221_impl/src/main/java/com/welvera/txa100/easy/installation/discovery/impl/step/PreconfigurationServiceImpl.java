package com.welvera.txa100.easy.installation.discovery.impl.step;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.installation.exception.PreconfigurationException;
import com.welvera.easy.installation.exception.PreconfigurationExceptionCode;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.PropertyId;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.services.catalog.utils.EnergyManagerProductMetaType;
import com.welvera.easy.services.catalog.utils.EnergyManagerUtils;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.installation.discovery.step.PreconfigurationService;
import com.welvera.txa100.easy.link.AutomaticLinkService;
import com.welvera.txa100.easy.link.DefaultLinkService;
import com.welvera.txa100.easy.link.InitParameterFramesService;
import com.welvera.txa100.easy.link.SupervisionLinkServiceWithoutOptimization;
import com.welvera.txa100.link.session.GroupLinkPersister;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.DiscoveryStepEnum;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;

/**
 * Discovery step preconfiguring the discovered products: writes localization addresses, creates automatic,
 * default and supervision links for the product's channels, resets labels to their default values and writes
 * default parameter values.
 */
@Component(factory = "preconfigurationService")
public class PreconfigurationServiceImpl extends AbstractGenericLinearWorkflowStep
		implements PreconfigurationService {
	/**
	 * Channels whose location differs from this root id get their labels reset during
	 * preconfiguration; products are always moved to it.
	 */
	private static final String DEFAULT_LOCATION = TopologyConstants.ROOT_ID.toString();
	/**
	 * Channel names and landmarks are reset to this empty string, while product names and
	 * landmarks are set to null instead.
	 */
	private static final String DEFAULT_NAME = "";
	private static final String DEFAULT_LANDMARK = "";

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ProductKnxService productKnxService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ChannelKnxService channelKnxService;

	@Reference
	private AutomaticLinkService automaticLinkService;

	@Reference
	private SupervisionLinkServiceWithoutOptimization supervisionService;

	@Reference
	private InitParameterFramesService initParameterFramesService;

	@Reference
	private DefaultLinkService defaultLinkService;

	/**
	 * The three totals below are zeroed at the start of each processList call and only serve the
	 * debug timing logs.
	 */
	private long allLocalization;

	private long allRecreateLinks;

	private long allWriteDomovea;
	
	@Reference
	private GroupLinkPersister groupLinkPersister;

	/**
	 * Reset at the start of each processList call, so the progress count reflects only the current
	 * batch.
	 */
	private int processedProductsCount;

	@Override
	protected void processList(List<Product> events) {
		processedProductsCount = 0;
		DateTime start = DateTime.now();
		allLocalization = 0;
		allRecreateLinks = 0;
		allWriteDomovea = 0;
		// Energy managers are configured once for the whole batch, before any single product is
		// preconfigured, and only when the batch holds at least one energy manager product.
		if (newEnergyManagementProductsDiscovered(events)) {
			manageEnergyManagementProducts(events);
		}
		super.processList(events);
		logger.debug("End of Preconfiguration of all Products : " + (DateTime.now().getMillis() - start.getMillis()));
		logger.debug("All localization : " + allLocalization);
		logger.debug("All RecreateLinks : " + allRecreateLinks);
		logger.debug("All domovea : " + allWriteDomovea);
	}

	private void manageEnergyManagementProducts(List<Product> events) {
		// Passes every stored product together with the newly discovered ones, so links can be
		// made between new and already known products.
		automaticLinkService.configureEnergyManagers(productDAO.findAll(), events);
	}

	/**
	 * loop over the produtcs list in order to check if a new eneergy management product has been discovered.
	 * 
	 * @param discoveredProducts
	 *            - the discovered products at the current discovery.
	 * @return true if a new energy manager is in the list, false otherwise.
	 */
	private boolean newEnergyManagementProductsDiscovered(List<Product> discoveredProducts) {
		// Returns on the first match; an empty list yields false and skips energy manager
		// configuration.
		for (Product product : discoveredProducts) {
			EnergyManagerProductMetaType energyManagerType = EnergyManagerUtils.extractEnergyManagerTypeFromProductRef(product
					.getProductCatalogReference());
			if (null != energyManagerType) {
				return true;
			}
		}
		return false;
	}

	protected void process(ListIterator<Product> it) {
		Product product = it.next();

		try {
			// Products without a catalog reference are skipped and not counted in the progress
			// information.
			if (product.getProductCatalogReference() != null) {
				preconfigureProduct(product);
				processedProductsCount++;
				if (discoveryProgressInfo != null) {
					discoveryProgressInfo.setProcessedProductsCount(processedProductsCount);
				}
			}
		} catch (final PreconfigurationException e) {
			logger.error("Could not preconfigure the product {0}.", product, e);
		}
	}

	/**
	 * Order matters: localization is written first, then the channels are updated and their links
	 * persisted, and only then are the product labels reset and sent to the bus.
	 */
	private void preconfigureProduct(Product product) throws PreconfigurationException {
		// SEC Product
		// write localization address in TP
		preconfigureLocalization(product);

		// preconfigure all product's channels
		// ------------------------------

		// first, list all product's channels
		ChannelFilterBuilder builder = new ChannelFilterBuilder();
		// Filters channels by this single product id.
		Map<String, Object> filterDevice = builder.withProductIds(Arrays.asList(product.getId())).build();

		List<Channel> productChannels = channelDAO.getChannels(filterDevice);

		preconfigureChannels(productChannels);

		// reset product label properties
		preconfigureProductLabels(product);

		// write all default parameter values in all channels
		// ------------------------------
		if (ProductProfile.SEC.equals(product.getProfile())) {
			// The channel list is read again after preconfigureChannels has updated the channels
			// in the configuration.
			Map<String, Object> filterProductChannel = builder.withProductIds(Arrays.asList(product.getId())).build();

			List<Channel> channels = channelDAO.getChannels(filterProductChannel);
			writeDefaultParametersValuesInChannels(channels);
		} else if (ProductProfile.FEC.equals(product.getProfile())) {
			// update name label at index 0
			productKnxService.updateProductLabelOnBus(product,
					PropertyId.PRODUCT_NAME.getName(),
					product.getName(),
					0);

			// update location and landmark labels at the e-mode object index
			if (product.geteModeObjectIndex() != null) {
				// Sends the values set just above by preconfigureProductLabels: the root location
				// and a null landmark.
				productKnxService.updateProductLabelOnBus(product,
						PropertyId.PRODUCT_LOCATION.getName(),
						product.getLocation(),
						product.geteModeObjectIndex());

				productKnxService.updateProductLabelOnBus(product,
						PropertyId.PRODUCT_LANDMARK.getName(),
						product.getLandmark(),
						product.geteModeObjectIndex());
			}
		} else {
			// Products with any other profile keep their reset labels in memory, but nothing is
			// written to the bus for them.
			logger.error("unknown product profile {}", product.getProfile());
		}
	}

	/**
	 * @param product
	 * the product
	 */
	private void preconfigureProductLabels(Product product) {
		// reset value for populate in DB
		product.setName(null);
		// populate to Root Location
		product.setLocation(DEFAULT_LOCATION);
		product.setLandmark(null);
	}

	/**
	 * @param product
	 * the product
	 * @throws PreconfigurationException
	 * if the localization addresses cannot be written
	 */
	private void preconfigureLocalization(Product product) throws PreconfigurationException {
		DateTime start;
		long localizationTime;
		// Only SEC products on TP media get localization group addresses; the cast to SecProduct
		// relies on the SEC profile check.
		if (ProductProfile.SEC.equals(product.getProfile()) && MediaType.TP.equals(product.getMedia())) {
			start = DateTime.now();
			// write localization address
			try {
				productKnxService.writeLocalizationGroupAddresses((SecProduct) product);
			} catch (final ProductException e) {
				logger.error("Impossible to write localization address", e);
				// Wrapped so that process logs it and moves to the next product, leaving this
				// product's channels unconfigured.
				throw new PreconfigurationException("Cannot write localization address",
						PreconfigurationExceptionCode.NO_LOCALIZATION_CHANNEL, e);
			}
			localizationTime = DateTime.now().getMillis() - start.getMillis();
			logger.debug("End of writeLocalizationGroupAddresses : " + localizationTime);
			allLocalization += localizationTime;
		}
	}

	private void writeDefaultParametersValuesInChannels(Collection<Channel> channels) {
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}
		for (Channel channel : channels) {
			channelKnxService.setParameters(channel);
		}
	}

	/**
	 * Updates each channel, then creates and persists the group links of the channels that got default links.
	 * 
	 * @param channels
	 * the list of channels to preconfigure
	 * @throws PreconfigurationException
	 * if a channel cannot be updated in the configuration.
	 */
	private void preconfigureChannels(final List<Channel> channels) throws PreconfigurationException {
		// With no channels, nothing is timed and no group links are persisted.
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}
		long timeForDomovea = 0;
		DateTime start = DateTime.now();
		// A set, so each channel whose default links were added is persisted only once.
		final Set<MappableChannel> channelsWithDefaultLinks = new HashSet<MappableChannel>();

		// for all channels
		for (final Channel c : channels) {
			// Each call returns the running supervision time plus its own share, so the total
			// accumulates across channels.
			timeForDomovea = updateChannel(timeForDomovea, channelsWithDefaultLinks, c);

		}
		logger.debug("End of write domovea : " + timeForDomovea);
		allWriteDomovea += timeForDomovea;

		start = DateTime.now();
		// Group links are created in one pass after every channel has been updated, not channel by
		// channel.
		groupLinkPersister.createGroupLinksAndPersist(channelsWithDefaultLinks);

		final long recreateLinksTime = DateTime.now().getMillis() - start.getMillis();
		logger.debug("End of recreateLinksFromChannel : " + recreateLinksTime);
		allRecreateLinks += recreateLinksTime;
	}

	/**
	 * update channel
	 * 
	 * @param domoveaUpdateTime
	 * the time spent so far adding supervision addresses
	 * @param channelsWithDefaultLinks
	 * the set of channels to be populated with default links.
	 * @param c
	 * the channel to be updated
	 * @return domoveaUpdateTime
	 * @throws PreconfigurationException
	 * if the channel cannot be updated in the configuration
	 */
	private long updateChannel(long domoveaUpdateTime, final Set<MappableChannel> channelsWithDefaultLinks,
			final Channel c)
			throws PreconfigurationException {
		// create automatic links
		boolean isChannelUpdated = automaticLinkService.createOrUpdateAutolinks(c);

		// add default links
		boolean wereDefaultLinksAdded = defaultLinkService.initializeDefaultLinks(c);
		// A channel is written back to the configuration only if a step below changed it;
		// exportable channels always count as changed.
		if (wereDefaultLinksAdded) {
			isChannelUpdated = true;
			channelsWithDefaultLinks.add(c);
		}

		// add supervision group address in the case of exporatble channel, and update the modifications in the channel.
		if (c.isExportable()) {
			isChannelUpdated = true;
			DateTime start = DateTime.now();
			supervisionService.addSupervisionAddresses(c);
			logger.debug("End of addExportableFlag : " + (DateTime.now().getMillis() - start.getMillis()));
			// The elapsed time is measured again here, so it can be a little larger than the
			// logged value.
			domoveaUpdateTime += DateTime.now().getMillis() - start.getMillis();
		}
		// reset labels to their default values
		isChannelUpdated |= preconfigureChannelLabels(c);

		// send init parameter frames
		initParameterFramesService.sendFrames(c);

		if (isChannelUpdated) {
			try {
				// A failure aborts the remaining channels of this product, and their group links
				// are not persisted.
				channelDAO.updateChannelInConfiguration(c);
			} catch (ChannelException e) {
				throw new PreconfigurationException(
						"error while updating channel in configuration",
						PreconfigurationExceptionCode.UNKNOWN_ERROR,
						e);
			}
		}
		return domoveaUpdateTime;
	}

	private boolean preconfigureChannelLabels(Channel c) {
		boolean isChannelUpdated = false;
		// The labels are reset when any one of the three differs from its default, for example a
		// channel named "Light" at root location.
		if (!DEFAULT_NAME.equals(c.getName())
				|| !DEFAULT_LOCATION.equals(c.getLocation())
				|| !DEFAULT_LANDMARK.equals(c.getLandmark())) {
			// reset value for populate in DB
			c.setName(DEFAULT_NAME);
			// populate to Root Location
			c.setLocation(DEFAULT_LOCATION);
			c.setLandmark(DEFAULT_LANDMARK);
			isChannelUpdated = true;
		}
		// Labels are sent to the bus every time, even when they already held the defaults.
		Map<String, Object> modifiedLabels = new HashMap<String, Object>();
		modifiedLabels.put(PropertyId.NAME.getName(), c.getName());
		modifiedLabels.put(PropertyId.LANDMARK.getName(), c.getLandmark());
		modifiedLabels.put(PropertyId.LOCATION.getName(), c.getLocation());

		channelKnxService.updateChannelLabels(c, modifiedLabels, false);

		return isChannelUpdated;
	}

	protected String getEventPrefix() {
		// The callable waiting for the end of this step listens on this prefix followed by IDLE,
		// so both must stay in step.
		return "com/welvera/knxng/services/product/PreconfigurationEvent/";
	}

	protected String getServiceDescription() {
		return "preconfiguration during discovery";
	}

	public DiscoveryProgressInfo getProgressInfo() {
		return discoveryProgressInfo;
	}

	@Override
	protected void afterProcess() {
		super.afterProcess();
		if (discoveryProgressInfo != null) {
			// Clears the counter shown to the progress listeners once the step is over.
			discoveryProgressInfo.setProcessedProductsCount(0);
		}
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		if (discoveryProgressInfo != null) {
			// This step reports the same step value as version reading.
			discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.PRODUCT_VERSION_READING);
			discoveryProgressInfo.setProcessedProductsCount(0);
		}
	}

	// Bind & unbind methods for OSGi DS.
	// /////////////////////////////////////////////////////////////////

	/**
	 * Bind the {@link ProductDAO} by DS
	 * @param productDAO
	 * the {@link ProductDAO}
	 */
	protected void bindProductDAO(final ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	/**
	 * Unbind the {@link ProductDAO} by DS
	 * @param productDAO
	 * the {@link ProductDAO}
	 */
	protected void unbindProductDAO(final ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	/**
	 * Bind the {@link ProductKnxService} by DS
	 * @param productKnxService
	 * the {@link ProductKnxService}
	 */
	protected void bindProductKnxService(final ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	/**
	 * Unbind the {@link ProductKnxService} by DS
	 * @param productKnxService
	 * the {@link ProductKnxService}
	 */
	protected void unbindProductKnxService(final ProductKnxService productKnxService) {
		if (this.productKnxService == productKnxService) {
			this.productKnxService = null;
		}
	}

	/**
	 * Bind the {@link ChannelDAO} by DS
	 * @param channelDAO
	 * the {@link ChannelDAO}
	 */
	protected void bindChannelDAO(final ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Unbind the {@link ChannelDAO} by DS
	 * @param channelDAO
	 * the {@link ChannelDAO}
	 */
	protected void unbindChannelDAO(final ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	/**
	 * Bind the {@link ChannelKnxService} by DS
	 * @param channelKnxService
	 * the {@link ChannelKnxService}
	 */
	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	/**
	 * Unbind the {@link ChannelKnxService} by DS
	 * @param channelKnxService
	 * the {@link ChannelKnxService}
	 */
	protected void unbindChannelKnxService(ChannelKnxService channelKnxService) {
		if (this.channelKnxService == channelKnxService) {
			this.channelKnxService = null;
		}
	}

	/**
	 * Bind the {@link AutomaticLinkService} by DS
	 * @param automaticLinkService
	 * the {@link AutomaticLinkService}
	 */
	protected void bindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
		this.automaticLinkService = automaticLinkService;
	}

	/**
	 * Unbind the {@link AutomaticLinkService} by DS
	 * @param automaticLinkService
	 * the {@link AutomaticLinkService}
	 */
	protected void unbindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
		if (this.automaticLinkService == automaticLinkService) {
			this.automaticLinkService = null;
		}
	}

	/**
	 * Bind the {@link SupervisionLinkServiceWithoutOptimization} by DS
	 * @param supervisionService
	 * the {@link SupervisionLinkServiceWithoutOptimization}
	 */
	protected void bindSupervisionService(SupervisionLinkServiceWithoutOptimization supervisionService) {
		this.supervisionService = supervisionService;
	}

	/**
	 * Unbind the {@link SupervisionLinkServiceWithoutOptimization} by DS
	 * @param supervisionService
	 * the {@link SupervisionLinkServiceWithoutOptimization}
	 */
	protected void unbindSupervisionService(SupervisionLinkServiceWithoutOptimization supervisionService) {
		if (this.supervisionService == supervisionService) {
			this.supervisionService = null;
		}
	}

	/**
	 * Bind the {@link InitParameterFramesService} by DS
	 * @param initParameterFramesService
	 * the {@link InitParameterFramesService}
	 */
	protected void bindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
		this.initParameterFramesService = initParameterFramesService;
	}

	/**
	 * Unbind the {@link InitParameterFramesService} by DS
	 * @param initParameterFramesService
	 * the {@link InitParameterFramesService}
	 */
	protected void unbindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
		if (this.initParameterFramesService == initParameterFramesService) {
			this.initParameterFramesService = null;
		}
	}

	/**
	 * Bind the {@link DefaultLinkService} by DS
	 * @param defaultLinkService
	 * the {@link DefaultLinkService}
	 */
	protected void bindDefaultLinkService(DefaultLinkService defaultLinkService) {
		this.defaultLinkService = defaultLinkService;
	}

	/**
	 * Unbind the {@link DefaultLinkService} by DS
	 * @param defaultLinkService
	 * the {@link DefaultLinkService}
	 */
	protected void unbindDefaultLinkService(DefaultLinkService defaultLinkService) {
		if (this.defaultLinkService == defaultLinkService) {
			this.defaultLinkService = null;
		}
	}

	/**
	 * Bind the {@link GroupLinkPersister} by DS
	 * @param groupLinkPersister
	 * the {@link GroupLinkPersister}
	 */
	protected void bindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		this.groupLinkPersister = groupLinkPersister;
	}

	/**
	 * Unbind the {@link GroupLinkPersister} by DS
	 * @param groupLinkPersister
	 * the {@link GroupLinkPersister}
	 */
	protected void unbindGroupLinkPersister(GroupLinkPersister groupLinkPersister) {
		if (this.groupLinkPersister == groupLinkPersister) {
			this.groupLinkPersister = null;
		}
	}

}
