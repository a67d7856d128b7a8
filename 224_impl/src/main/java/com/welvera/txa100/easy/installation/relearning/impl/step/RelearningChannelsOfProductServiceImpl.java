/*
 * Relearns a product's channel configuration from the bus and writes it back to the channel store.
 * relearnProductConfigurationFromBus loads the product's device channels, then its other channels,
 * and sends each one through relearnChannelConfigurationFromBus. For generic channels that means
 * the function parameter and functional blocks first; for every channel it means parameters with a
 * start index, group addresses, labels, the store update and an UPDATED event. The
 * continueRelearning flag is shared by that loop and stopRelearning, so another caller can end a
 * run between two channels.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.installation.relearning.impl.utils.RelearningCatalogUtils;
import com.welvera.txa100.easy.installation.relearning.impl.utils.RelearningChannelUtils;
import com.welvera.txa100.easy.installation.relearning.step.RelearningChannelsOfProductService;
import com.welvera.txa100.easy.link.MamcSwitchService;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the RelearningChannelsOfProductService; the references are set through the bind
 * methods below, and activate builds the two helpers from them.
 */
@Component
@Service(value = RelearningChannelsOfProductService.class)
public class RelearningChannelsOfProductServiceImpl
implements RelearningChannelsOfProductService {
	
	/**
	 * Associated logger.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Bundle context, for services loading
	 */
	private BundleContext bc;
	
	@Reference
	private EventAdmin eventAdminService;
	
	@Reference
	private ChannelDAO channelDAO;
	
	@Reference
	private ChannelKnxService channelKnxService;
	
	@Reference
	private MamcSwitchService mamcSwitchService;
	
	@Reference
	private GroupAddressRepository groupAddressRepository;
	
	@Reference
	private SupervisionLinkService supervisionService;

	@Reference
	private CatalogService catalogService;
	
	@Reference
	private EasyFactory easyFactory;
	
	// Utilities
	private RelearningChannelUtils relearningChannelUtils;
	
	private RelearningCatalogUtils relearningCataloglUtils;
	
	/**
	 * Cleared by stopRelearning and checked before each channel. It is set to true at activation
	 * and at the start of each relearnProductConfigurationFromBus, so a stop only ends the run in
	 * progress.
	 */
	private boolean continueRelearning;
	
	@Activate
	protected void activate(ComponentContext ctxt) {
		bc = ctxt.getBundleContext();
		// The helpers are built here because they take the bound services as constructor
		// arguments; they keep the instances passed at this point.
		this.relearningChannelUtils = new RelearningChannelUtils(channelKnxService, groupAddressRepository, supervisionService, channelDAO, bc);
		this.relearningCataloglUtils = new RelearningCatalogUtils(catalogService, channelDAO, easyFactory.getParameterFactory());
		continueRelearning = true;
	}
	
	/**
	 * An exception from any channel propagates and ends the loop, leaving later channels
	 * untouched. After a stop, the channel already being relearned still completes its steps.
	 */
	private void relearnChannelsConfigurationFromBus(List<Channel> channels) throws ChannelException {
		Iterator<Channel> iterator = channels.iterator();
		while (iterator.hasNext() && continueRelearning) {
			Channel channel = iterator.next();
			relearnChannelConfigurationFromBus(channel);
		}
	}
	
	@Override
	public void stopRelearning() {
		continueRelearning = false;
	}

	@Override
	public void relearnProductConfigurationFromBus(Product product) throws ChannelException {
		// Reset first so that a stop from an earlier run does not block this one.
		continueRelearning = true;
		logger.debug("Product Id :" + product.getId() + " - " + product.getIndividualAddress().toString());
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		// Device channels are relearned before basic and generic channels; within each set,
		// channels follow the order the DAO returns.
		Map<String, Object> filterDevice = channelFilterBuilder
				.withProductIds(Arrays.asList(product.getId()))
				.withIsDevice(true)
				.build();
		List<Channel> channelsDevice = channelDAO.getChannels(filterDevice);
		relearnChannelsConfigurationFromBus(channelsDevice);
		
		Map<String, Object> filterOthers = channelFilterBuilder
				.withProductIds(Arrays.asList(product.getId()))
				.withIsDevice(false)
				.build();
		List<Channel> channelsBasicOrGeneric = channelDAO.getChannels(filterOthers);
		// If a stop arrived during the device channels, this loop ends before its first channel.
		relearnChannelsConfigurationFromBus(channelsBasicOrGeneric);
	}
	
	/**
	 * The generic function parameter is handled first, so relearnOtherParameters walks the
	 * functional blocks the channel holds after that step. Any ChannelException skips the store
	 * update and the event.
	 */
	private void relearnChannelConfigurationFromBus(Channel channel) throws ChannelException {
		if (channel.isGenericChannel()) {
			relearnFunctionParameter(channel);
		}
		relearnOtherParameters(channel);
		// Read all group addresses objects ...
		relearningChannelUtils.readGroupAddresses(channel);
		// Read all labels from bus
		channelKnxService.readLabelsFromBus(channel);
		channelDAO.updateChannelInConfiguration(channel);
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", channel);
	}
	
	private void relearnOtherParameters(Channel channel) throws ChannelException {
		for (FunctionalBlock bloc : channel.getFunctionalBlocks()) {
			for (Parameter param : bloc.getParameters()) {
				if (param.getStartIndex() == null) {
					// parameters without start index are not read from the bus
					continue;
				}
				// The value held before the read goes to switchMamcChannels as the previous value.
				// Example: stored 0 and bus reads 2, so the parameter becomes 2 and the switch
				// gets 2 and 0. BigDecimal.equals also compares scale, so 2 and 2.0 count as
				// different.
				BigDecimal defaultValue = param.getValue();
				BigDecimal readValue = channelKnxService.readParameterValueFromBus(channel, param, bc);
				if (!defaultValue.equals(readValue)) {
					param.setValue(readValue);
					mamcSwitchService.switchMamcChannels(channel, param, readValue, defaultValue, true);
				}
			}
		}
	}
	
	/**
	 * The cast holds because the only caller checks isGenericChannel first. The AJS value is set
	 * on the function parameter before the index lookup, which receives the channel with that
	 * value already in place.
	 */
	private void relearnFunctionParameter(Channel channel) throws ChannelException {
		ChannelCatalog channelCatalog = catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
		GenericChannel channelAsGenericChannel = (GenericChannel)channel;
		// Read AJS value
		BigDecimal ajs = relearningChannelUtils.readAjsValueOnBus(channelAsGenericChannel);
		if (ajs != null) {
			channelAsGenericChannel.getFunctionParameter().setValue(ajs);
			// Get function object index from channel of product
			int functionObjectIndex = relearningCataloglUtils.findFunctionObjectIndexFromChannelOfProductByFunctionParameterValue(channel);
			// Create parameters according to product Ajs and override values with bus values
			Map<Long, Parameter> parameters = relearningChannelUtils.createParametersByAjsAndReadValuesOnBus(channelCatalog, ajs.intValue(), functionObjectIndex, channelAsGenericChannel);
			// Recreate function blocks according to AJS
			relearningCataloglUtils.recreateFunctionalBlocksAccordingFunctionParameterValue(channelCatalog, channelAsGenericChannel, functionObjectIndex, parameters);
		} else {
			// Without an AJS value the function parameter and functional blocks keep their stored
			// state, and the channel's other steps still run.
			logger.error("AJS Value is NULL");
		}

	}
	
	/**
	 * EventAdmin.postEvent delivers asynchronously. The channel type and state properties are null
	 * when the channel has none.
	 */
	private void postEvent(String topic, Channel channel) { 
        Map<String, Object> params = new HashMap<>(); 
        params.put("channel.id", channel.getId()); 
        params.put("channeltype", channel.getChannelCatalogReference()==null?null:channel.getChannelCatalogReference().toString()); 
        params.put("State", channel.getState()==null?null:channel.getState().toString());
        eventAdminService.postEvent(new Event(topic, params)); 
    } 
	
	protected void bindEventAdminService(EventAdmin eventAdminService) { 
		this.eventAdminService = eventAdminService; 
	} 
	/**
	 * Clears the field only when it still holds the service being removed, so a replacement bound
	 * earlier stays in place; every unbind method below follows the same rule.
	 */
	protected void unbindEventAdminService(EventAdmin admin) { 
		if (eventAdminService == admin) { 
			eventAdminService = null; 
		} 
	} 
	
	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}
	
	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService service) {
		if (channelKnxService == service) {
			channelKnxService = null;
		}
	}
	
	protected void bindMamcSwitchService(MamcSwitchService mamcSwitchService) {
		this.mamcSwitchService = mamcSwitchService;
	}

	protected void unbindMamcSwitchService(MamcSwitchService service) {
		if (mamcSwitchService == service) {
			mamcSwitchService = null;
		}
	}
	
	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}
	
	protected void bindSupervisionService(SupervisionLinkService supervisionService) {
		this.supervisionService = supervisionService;
	}

	protected void unbindSupervisionService(SupervisionLinkService service) {
		if (supervisionService == service) {
			supervisionService = null;
		}
	}
	
	protected void bindCatalogService(CatalogService catalogService) { 
		this.catalogService = catalogService; 
	} 
	protected void unbindCatalogService(CatalogService service) { 
		if (catalogService == service) { 
			catalogService = null; 
		} 
	}
	
	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
		
	}
	
	protected void unbindEasyFactory(EasyFactory factory) {
		if (easyFactory == factory) { 
			easyFactory = null; 
		}
	}
}
