/*
 * Runs once over the whole list of discovered products rather than per product. It rebuilds the
 * individual address repository from those products, then the group address repository from the
 * addresses of all stored channel datapoints plus coupler translations. It then walks every stored
 * group link twice. The first walk changes a linked input channel's function when its subunit
 * differs from that of the datapoint it is linked through. The second checks each link's input
 * channels against the catalog and, when a matching user function exists, recomputes the link's
 * user functions and saves the input channels; a ChannelException on one link or channel is logged
 * and the loop goes on.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * The consolidation relearning step. Process all the products and channels and do some consolidation such as :
 * <ul>
 * <li>repopulate repositories of group address and ia</li>
 * <li>check if the user functions of all group links are valid
 * <li>check sub units of the linked input channels
 * </ul>
 * 
 * @see RelearningStep
 */
@Component(factory = "ConsolidationRelearningStepFactory")
public class ConsolidationRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Reference
	private IndividualAddressRepository individualAddressRepository;

	@Reference
	private ChannelManager channelManager;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private GroupLinkDAO linkDAO;

	@Reference
	private CatalogService catalogService;

	@Reference
	private GroupLinkHelper groupLinkHelper;

	@Reference
	private EasyFactory easyFactory;

	@Reference
	private KnxCouplerDAO couplerDAO;

	@Override
	protected String getServiceDescription() {
		return "Product Relearning Process - Consolidate Data";
	}

	/**
	 * Left empty: this step does all its work on the full list in processList.
	 */
	@Override
	protected void process(ListIterator<Product> list) {
	}
	
	@Override
	protected void processList(List<Product> allProductsDiscovered) {
		individualAddressRepository.initializeWithProducts(allProductsDiscovered);
		initializeGroupAddressRepository();
		checkSubUnit();
		checkCategory();
	}

	/**
	 * Check if the user function of each group link is still valid.
	 */
	private void checkCategory() {
		// A ChannelException for one group link is logged and the loop moves on to the next link.
		List<GroupLink> groupLinks = linkDAO.findAll();
		for (GroupLink groupLink : groupLinks) {
			try {
				changeUserFunctionAccordingToCategory(groupLink);
			} catch (ChannelException e) {
				logger.error("An error occurs during checkCategory process", e);
			}
		}
	}

	private void changeUserFunctionAccordingToCategory(GroupLink groupLink) throws ChannelException {
		// Links without input channel ids are skipped, since there is nothing to check against the
		// catalog.
		if (groupLink != null && !CollectionUtils.isNullOrEmpty(groupLink.getInputChannelIds())) {
			ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
			// Only the link's input channels are loaded to decide whether a checkout is needed.
			Map<String, Object> filterChannels = channelFilterBuilder.withChannelIds(new ArrayList<Long>(groupLink.getInputChannelIds())).build();
			Collection<Channel> inputChannels = channelDAO.getChannels(filterChannels);
			boolean shouldCheckoutUserFunction = shouldCheckoutUserFunction(inputChannels);
			if (shouldCheckoutUserFunction) {
				filterChannels.clear();
				// For the checkout the filter is rebuilt from all channel ids of the link, so the
				// helper sees every channel involved, and the link is passed as a one-element
				// list.
				filterChannels = channelFilterBuilder.withChannelIds(new ArrayList<Long>(groupLink.getAllChannelIds())).build();
				groupLinkHelper.checkoutUserFunctions(new ArrayList<MappableChannel>(channelDAO.getChannels(filterChannels)), Arrays.asList(groupLink));
				// After the checkout only the input channels are written back and announced with
				// an event.
				for (Channel inputChannel : inputChannels) {
					channelDAO.updateChannelInConfigurationAndSendEvent(inputChannel);
				}
			}
		}
	}

	private boolean shouldCheckoutUserFunction(Collection<Channel> inputChannels) {
		// The flag is reassigned for each qualifying channel, so the result is that of the last
		// channel with a function parameter value and functional blocks; with none it stays false.
		// Example: A then B qualify, A finds user functions and B finds none, so the result is
		// false.
		boolean shouldCheckoutUserFunction = false;
		for (Channel inputChannel : inputChannels) {
			// The catalog reference string is turned into bytes with the platform default charset
			// for the catalog lookup.
			ChannelCatalog channelCatalog = catalogService.getChannelCatalog(inputChannel.getChannelCatalogReference().getBytes());
			if (inputChannel.getFunctionParameter() != null && inputChannel.getFunctionParameter().getValue() != null && !CollectionUtils.isNullOrEmpty(inputChannel.getFunctionalBlocks())) {
				int functionParameterValue = inputChannel.getFunctionParameter().getValue().intValue();
				// Only the first functional block's parameters are matched, after the parameter
				// factory converts them into catalog parameter form.
				Map<Long, Parameter> parameterMap = inputChannel.getFunctionalBlocks().iterator().next().getMapParameters();
				Collection<ParametersOfUserFunction.Parameter> catalogParameters = easyFactory.getParameterFactory().fromMapOfParameter(parameterMap).values();
				shouldCheckoutUserFunction = !CollectionUtils.isNullOrEmpty(catalogService.findUserFunctionsOfChannel(channelCatalog, functionParameterValue, catalogParameters));
			}
		}
		return shouldCheckoutUserFunction;
	}

	/**
	 * Recreate the repositories of group address.
	 */
	private void initializeGroupAddressRepository() {
		Collection<Channel> channels = channelDAO.getChannels(null);
		// The HashSet keeps each equal group address once, even when several datapoints share it.
		Collection<GroupAddress> groupAddresses = new HashSet<GroupAddress>();
		for (Channel channel : channels) {
			for (DataPoint dataPoint : channel.getDatapointList()) {
				groupAddresses.addAll(dataPoint.getAddressSet());
			}
		}

		// add coupler addresses
		if (couplerDAO.isCouplerAvailable() && !CollectionUtils.isMapNullOrEmpty(couplerDAO.getTranslations())) {
			// Coupler translation values join the set only when a coupler is available and its
			// translation map is non-empty.
			groupAddresses.addAll(couplerDAO.getTranslations().values());
		}

		// The repository is initialized once, from the whole set gathered from channels and
		// translations.
		groupAddressRepository.initialize(groupAddresses, true);
	}

	/**
	 * Check subUnit and change function of input if 1) subUnit is defined and 2) subUnit and function are available in catalogs for that input.
	 */
	private void checkSubUnit() {
		// Visits every input channel and datapoint pair of every link in every stored group link;
		// each map entry is keyed by channel id, with the datapoint id as value.
		List<GroupLink> groupLinks = linkDAO.findAll();
		for (GroupLink groupLink : groupLinks) {
			Collection<Link> links = groupLink.getLinks();
			for (Link link : links) {
				Map<Long, Long> inputsChannelDatapoint = link.getInputsChannelDatapoint();
				for (Map.Entry<Long, Long> entry : inputsChannelDatapoint.entrySet()) {
					checkSubUnits(entry);
				}
			}
		}
	}

	private void checkSubUnits(Map.Entry<Long, Long> entry) {
		Channel channel = channelDAO.getChannel(entry.getKey());
		// The datapoint is looked up on the channel by the id held as the entry value.
		DataPoint dataPoint = channel.getDataPoint(entry.getValue());
		int datapointSubUnit = dataPoint.getSubUnit();
		Integer channelSubunit = channel.getSubunit();
		// Channels with the undefined subunit are left alone. Example: channel subunit 2 linked
		// through a datapoint with subunit 5 calls changeFunctionBySubUnit(channel, 5), while
		// equal subunits change nothing.
		if (!ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(channelSubunit) && datapointSubUnit != channelSubunit) {
			try {
				channelManager.changeFunctionBySubUnit(channel, datapointSubUnit);
			} catch (ChannelException e) {
				logger.error("An error occurs while changing subUnitOfChannel", e);
			}
		}
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		// Returns the inherited progress object that beforeProcess updates.
		return relearningProgressInfo;
	}

	@Override
	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningConsolidatingEvent/";
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// The progress object may be absent, so the step label is set to FINALIZING only when one
		// exists, after the base class preparation.
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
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

	protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
		this.individualAddressRepository = individualAddressRepository;
	}

	protected void unbindIndividualAddressRepository(IndividualAddressRepository repository) {
		if (this.individualAddressRepository == repository) {
			this.individualAddressRepository = null;
		}
	}

	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	protected void unbindChannelManager(ChannelManager manager) {
		if (this.channelManager == manager) {
			this.channelManager = null;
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

	protected void bindLinkDAO(GroupLinkDAO linkDAO) {
		this.linkDAO = linkDAO;
	}

	protected void unbindLinkDAO(GroupLinkDAO dao) {
		if (this.linkDAO == dao) {
			this.linkDAO = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}

	protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
		this.groupLinkHelper = groupLinkHelper;
	}

	protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
		if (this.groupLinkHelper == helper) {
			this.groupLinkHelper = null;
		}
	}

	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(EasyFactory factory) {
		if (this.easyFactory == factory) {
			this.easyFactory = null;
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

	

}
