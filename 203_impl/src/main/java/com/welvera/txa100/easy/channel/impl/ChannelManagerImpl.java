/*
 * Applies edits to channels and moves channels onto a replaced coupler, as an OSGi component whose
 * services are injected through the bind and unbind pairs. A channel edit validates the id and
 * property map, snapshots the channel, applies the properties, and may switch its catalog
 * function, either on the bus or only in the model for a rollback. It then merges functional
 * blocks, refreshes supervision export infos, persists the channel and posts an UPDATED event
 * built from the snapshot and the new state. Coupler-replaced events arrive through the
 * asynchronous handler and rewrite extended group addresses inside a link session. Every link
 * session opened here is flushed in a finally block.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.link.ChannelCleanerService;
import com.welvera.txa100.easy.link.DomoveaAddressingWorker;
import com.welvera.txa100.easy.link.FunctionalBlockService;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a service and subscribed to the coupler REPLACED topic, so events on that topic
 * reach doHandleEvent through the asynchronous base handler.
 */
@Component
@Service
@Properties({
		@Property(name = "event.topics", value = { "com/welvera/knxng/services/coupler/REPLACED" }) })
public class ChannelManagerImpl extends AbstractAsyncEventHandler implements ChannelManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	// Each reference below is set by its bind method and cleared by its unbind method, which
	// clears it only when the instance being unbound is the one held.
	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private SupervisionLinkService supervisionService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ChannelKnxService channelKnxService;

	@Reference
	private FunctionalBlockService functionalBlockService;

	@Reference
	private CatalogService catalogService;

	@Reference
	private EasyFactory easyFactory;

	// Link session manager: each use here opens a named session, works through it and flushes it
	// in a finally block.
	@Reference
	private LinkSessionManager linkRequestManagerFactory;

	@Reference
	private DomoveaAddressingWorker domoveaAddressingWorker;

	@Reference
	private ChannelCleanerService channelCleanerService;

	@Reference
	private LinkManager linkManager;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private GroupLinkHelper grouplinkHelper;

	// The component subscribes to a single topic, so each event received is handled as a coupler
	// replacement.
	public void doHandleEvent(Event event) {
		replaceCoupler(event);
	}

	// Same pipeline as updateChannel, but no labels are written and updateOnBus is false. A
	// function change is applied to the model only, with no link rebuild, and export infos are not
	// sent to supervision.
	public void rollbackChannel(Long channelId, Map<String, Object> properties) throws ChannelException {
		Channel channel = checkParametersBeforeChannelUpdate(channelId, properties);
		updateChannel(properties, channel, false);
	}

	// Labels are filtered and written before the properties are applied. filterModifiedLabels
	// compares against the channel's current values, which updateProperties would overwrite.
	public void updateChannel(Long channelId, Map<String, Object> properties) throws ChannelException {
		Channel channel = this.checkParametersBeforeChannelUpdate(channelId, properties);
		this.channelKnxService.updateChannelLabels(channel, filterModifiedLabels(channel, properties), true);
		this.updateChannel(properties, channel, true);
	}

	// The copy is taken before any mutation, so it supplies both the exportable flag from before
	// the update and the old state in the posted event.
	private void updateChannel(Map<String, Object> properties, Channel channel, boolean updateOnBus)
			throws ChannelException {
		Channel clone = channel.copy();
		channel.updateProperties(properties);
		boolean functionChanged = this.updateFunction(properties, channel, updateOnBus);
		boolean functionBlocksChanged = this.updateFunctionalBlocks(properties, channel);
		// clone.isExportable() is the flag before updateProperties ran, so a toggle of the
		// exportable property can be detected.
		this.updateDomoveaExport(channel, clone.isExportable(), functionChanged, functionBlocksChanged, updateOnBus);
		// Persisting comes after the export step, so an exportable flag forced to false on
		// addressing failure is saved with the channel.
		this.channelDAO.updateChannelInConfiguration(channel);
		this.eventAdminService.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
				ChannelEventUtils.getChannelUpdatedEventProperties(channel, clone)));
	}

	// Returns true when export infos needed refreshing and no addressing error occurred, including
	// the rollback case where nothing is sent. It returns false when nothing changed or when no
	// free group address was left.
	private boolean updateDomoveaExport(Channel channel, boolean isExportableBeforeUpdate, boolean functionChanged,
			boolean functionBlocksChanged, boolean updateOnBus) {
		if (this.shouldUpdateExportableInfos(channel, isExportableBeforeUpdate, functionChanged,
				functionBlocksChanged)) {
			try {
				if (updateOnBus) {
					this.supervisionService.addOrRemoveExportableInfos(channel);
				}
				return true;
			} catch (AddressingException e) {
				this.logger.error("No more free groupAddresses. Can't export channel.", e);
				channel.setExportable(false);
				return false;
			}
		}
		return false;
	}

	// Acts only on generic channels that have a function parameter and a SelectedFunction key; a
	// null selection becomes 0. The result is true only when the selected id differs from the
	// current user function id.
	private boolean updateFunction(Map<String, Object> properties, Channel channel, boolean updateOnBus)
			throws ChannelException {
		boolean functionChanged = false;
		if (channel.isGenericChannel() && properties.containsKey("SelectedFunction")
				&& channel.getFunctionParameter() != null) {
			GenericChannel genericChannel = (GenericChannel) channel;
			Integer newFunctionId = getNewFunctionId(properties);
			// Example: current user function 7 and SelectedFunction 7 leaves the channel untouched
			// and returns false; SelectedFunction 9 loads the catalog, resolves 9 to its AJS and
			// subunit, and applies it.
			if (!newFunctionId.equals(genericChannel.getUserFunctionId())) {
				ChannelCatalog channelCatalog = this.catalogService
						.getChannelCatalog(genericChannel.getChannelCatalogReference().getBytes());
				AjsAndSubunit newAjsAndSubunit = this.getCatalogAjsAndSubunit(newFunctionId, channelCatalog);
				AjsAndSubunit currentAjsAndSubunit = new AjsAndSubunit(genericChannel.getAjs(),
						genericChannel.getSubunit());
				// Rollback sets the function in the model only; the bus path may also rebuild
				// links and write parameters to the device.
				if (!updateOnBus) {
					this.rollbackFunction(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit,
							currentAjsAndSubunit);
				} else {
					this.updateFunction(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit,
							currentAjsAndSubunit);
				}
				functionChanged = true;
			}
		}
		return functionChanged;
	}

	// Sets AJS, user function id and subunit on the model. Functional blocks are replaced from the
	// catalog only when the AJS or subunit pair differs; no links or bus writes are touched.
	private void rollbackFunction(GenericChannel genericChannel, Integer newFunctionId, ChannelCatalog channelCatalog,
			AjsAndSubunit newAjsAndSubunit, AjsAndSubunit currentAjsAndSubunit) throws ChannelException {
		genericChannel.setFunction(newAjsAndSubunit.ajs, newFunctionId, newAjsAndSubunit.subunit);
		if (!newAjsAndSubunit.equals(currentAjsAndSubunit)) {
			this.functionalBlockService.replaceFunctionalBlocksInChannel(genericChannel, channelCatalog,
					this.catalogService.getUserFunction(newFunctionId, channelCatalog));
		}
	}

	// A different AJS or subunit changes the channel's functional blocks, so its links are removed
	// and rebuilt. Otherwise the two-argument setFunction keeps the subunit and only the
	// parameters are written to the bus.
	private void updateFunction(GenericChannel genericChannel, Integer newFunctionId, ChannelCatalog channelCatalog,
			AjsAndSubunit newAjsAndSubunit, AjsAndSubunit currentAjsAndSubunit) throws ChannelException {
		if (!newAjsAndSubunit.equals(currentAjsAndSubunit)) {
			this.replaceFunctionalBlockWithLinks(genericChannel, newFunctionId, channelCatalog, newAjsAndSubunit);
		} else {
			genericChannel.setFunction(newAjsAndSubunit.ajs, newFunctionId.intValue());
			this.updateChannelOnBus(genericChannel, channelCatalog, newAjsAndSubunit.ajs,
					this.catalogService.getUserFunction(newFunctionId, channelCatalog));
		}
	}

	// The AJS comes from the catalog's function-of-channel entry for the user function id; the
	// subunit is resolved by the catalog service from that id and entry.
	private AjsAndSubunit getCatalogAjsAndSubunit(Integer newFunctionId, ChannelCatalog channelCatalog) {
		FunctionOfChannel functionOfChannel = this.catalogService.getFunctionOfChannelWithUserFunctionId(channelCatalog,
				newFunctionId);
		Integer newAjs = functionOfChannel.getAJS();
		Integer newSubunit = this.catalogService.getSubUnit(newFunctionId, functionOfChannel);
		return new AjsAndSubunit(newAjs, newSubunit);
	}

	// True when the exportable flag toggled, when a generic channel changed function while
	// exportable, or when functional blocks were merged. Example: a non-exportable generic channel
	// with a new function and no block change gives false.
	private boolean shouldUpdateExportableInfos(Channel channel, boolean isExportableBeforeUpdate,
			boolean functionChanged, boolean functionBlocksChanged) {
		return this.exportableFlagHaveChanged(channel, isExportableBeforeUpdate)
				|| this.functionHaveChanged(channel, functionChanged) || functionBlocksChanged;
	}

	private boolean functionHaveChanged(Channel channel, boolean functionChanged) {
		return channel.isGenericChannel() && functionChanged && channel.isExportable();
	}

	private boolean exportableFlagHaveChanged(Channel channel, boolean isExportableBeforeUpdate) {
		return isExportableBeforeUpdate != channel.isExportable();
	}

	// Checks run in this order: a null map gives VALIDATION_ERROR, an id the DAO does not contain
	// gives ENTITY_NOT_FOUND, and a contained id whose lookup returns null gives PARAMETER_ERROR.
	private Channel checkParametersBeforeChannelUpdate(Long channelId, Map<String, Object> properties)
			throws ChannelException {
		if (properties == null) {
			throw new ChannelException("UpdateChannel : Properties are null",
					ConfigurationExceptionCode.VALIDATION_ERROR);
		} else if (!this.channelDAO.contains(channelId)) {
			this.logger.error("ChannelManager updateChannel : The channel does not exist", channelId);
			throw new ChannelException("The channel requested has not been found",
					ConfigurationExceptionCode.ENTITY_NOT_FOUND);
		} else {
			Channel channel = this.channelDAO.getChannel(channelId);
			if (channel == null) {
				throw new ChannelException("No channel found with id" + channelId,
						ChannelExceptionCode.PARAMETER_ERROR);
			} else {
				return channel;
			}
		}
	}

	// Sends the whole property map to the label write, without the per-label filtering that
	// updateChannel applies, then applies, persists and posts the event from a prior copy.
	@Override
	public void updateChannelLabel(Long channelId, Map<String, Object> properties) throws ChannelException {
		Channel channel = this.channelDAO.getChannel(channelId);
		Channel clone = channel.copy();
		this.channelKnxService.updateChannelLabels(channel, properties, true);
		channel.updateProperties(properties);
		this.channelDAO.updateChannelInConfiguration(channel);
		this.eventAdminService.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
				ChannelEventUtils.getChannelUpdatedEventProperties(channel, clone)));
	}

	// Keeps only the labels whose requested value differs from the channel's current one
	private Map<String, Object> filterModifiedLabels(MappableChannel channel, Map<String, Object> properties) {
		// Only the Landmark, Location and Name keys are considered; other keys in the map never
		// reach the label write.
		Map<String, Object> modifiedLabels = new HashMap<>();
		modifiedLabels.putAll(this.updateChannelLabel("Landmark", properties, channel.getLandmark()));
		modifiedLabels.putAll(this.updateChannelLabel("Location", properties, channel.getLocation()));
		modifiedLabels.putAll(this.updateChannelLabel("Name", properties, channel.getName()));
		return modifiedLabels;
	}

	// Returns a map holding at most this one label. Example with current "Hall": requested "Hall"
	// gives empty, requested "Kitchen" gives {label: "Kitchen"}, requested null gives {label:
	// null} to clear it. With current null or "", a null request gives empty.
	private Map<String, Object> updateChannelLabel(String propertyName, Map<String, Object> properties,
			String channelProperty) {
		Map<String, Object> modifiedLabels = new HashMap<>();
		if (properties.containsKey(propertyName)) {
			// A non-String value under a label key fails this cast with a ClassCastException.
			String property = (String) properties.get(propertyName);
			if (property != null) {
				if (!property.equals(channelProperty)) {
					modifiedLabels.put(propertyName, property);
				}
			} else if (channelProperty != null && !channelProperty.isEmpty()) {
				modifiedLabels.put(propertyName, property);
			}
		}
		return modifiedLabels;
	}

	// Merges whenever the key is present and reports a change even if the merged blocks equal the
	// current ones. A PersistenceException is rethrown as a ChannelException with
	// CACHING_CHANNEL_ERROR.
	private boolean updateFunctionalBlocks(Map<String, Object> properties, Channel channel) throws ChannelException {
		boolean functionalBlocksChanged = false;
		if (properties.containsKey("FunctionalBlocks")) {
			try {
				channel.mergePersistenceToCatalog((Map) properties.get("FunctionalBlocks"));
				functionalBlocksChanged = true;
			} catch (PersistenceException e) {
				throw new ChannelException(e, ChannelExceptionCode.CACHING_CHANNEL_ERROR);
			}
		}
		return functionalBlocksChanged;
	}

	// Removes the channel's links, switches its function, then recreates the links with the same channels
	private void replaceFunctionalBlockWithLinks(GenericChannel genericChannel, Integer newFunctionId,
			ChannelCatalog channelCatalog, AjsAndSubunit newChannelAjs) throws ChannelException {
		try {
			// Linked channel ids must be collected before cleaning. Cleaning removes the group
			// addresses and links that extractLinkedChannels reads, and save commits that removal
			// before the function switch.
			this.linkRequestManagerFactory.open("updateGroupLinksAfterFunctionHasChanged");
			Collection<Long> inputs = new HashSet<>();
			Collection<Long> outputs = new HashSet<>();
			this.extractLinkedChannels(genericChannel, inputs, outputs);
			this.channelCleanerService.cleanGroupAddresses(genericChannel.getId());
			this.linkRequestManagerFactory.save();
			genericChannel.setFunction(newChannelAjs.ajs, newFunctionId, newChannelAjs.subunit);
			UserFunctionOfChannel userFunction = this.catalogService.getUserFunction(newFunctionId, channelCatalog);
			this.functionalBlockService.replaceFunctionalBlocksInChannel(genericChannel, channelCatalog, userFunction);
			// Parameters are written to the bus after the functional blocks are replaced, so they
			// apply to the blocks of the new function.
			this.updateChannelOnBus(genericChannel, channelCatalog, newChannelAjs.ajs, userFunction);
			// Links are recreated from the collected input and output ids, now against the new
			// functional blocks.
			this.linkManager.createLinks(inputs, outputs);
		} finally {
			// Flushing in finally ends the session even when cleaning, the catalog lookups or the
			// bus write throw.
			this.linkRequestManagerFactory.flush();
		}
	}

	// Parameters come from both the user function and the function matching the new AJS; either
	// may be missing from the catalog and is then passed on as null.
	private void updateChannelOnBus(GenericChannel genericChannel, ChannelCatalog channelCatalog, Integer newAjs,
			UserFunctionOfChannel userFunction) throws ChannelException {
		FunctionOfChannel function = this.catalogService.getFunctionOfChannelByAjs(channelCatalog, newAjs);
		List<Parameter> parameters = this.functionalBlockService.updateParamsOfFunctionalBlocks(genericChannel,
				userFunction != null ? userFunction.getParameters() : null,
				function != null ? function.getParameters() : null);
		this.channelKnxService.setFunctionOnBus(genericChannel, parameters, genericChannel.getId());
	}

	// A missing or null SelectedFunction yields 0; a value that is not an Integer fails the cast.
	private Integer getNewFunctionId(Map<String, Object> properties) {
		Integer selectedFunctionId = (Integer) properties.get("SelectedFunction");
		if (selectedFunctionId == null) {
			selectedFunctionId = Integer.valueOf(0);
		}

		return selectedFunctionId;
	}

	private ChannelCatalog getChannelCatalog(GenericChannel channel) {
		return this.catalogService.getChannelCatalog(channel.getChannelCatalogReference().getBytes());
	}

	// Expects a generic channel with at least one functional block, because of the cast and
	// iterator().next(). The AJS is read from the function parameter and the parameters from the
	// first block, and matching user functions are searched for that AJS, those parameters, the
	// new subunit and the product channel.
	public void changeFunctionBySubUnit(Channel channel, int datapointSubUnit) throws ChannelException {
		this.logger.debug("need to change Channel SubUnit " + channel.getSubunit() + " with : " + datapointSubUnit);
		// Copied before setSubunit so the posted event carries the previous subunit.
		Channel oldChannel = channel.copy();
		channel.setSubunit(datapointSubUnit);
		GenericChannel channelAsGenericChannel = (GenericChannel) channel;
		int ajsAsInt = channelAsGenericChannel.getFunctionParameter().getValue().intValue();
		Map<Long, Parameter> parameters = channel.getFunctionalBlocks().iterator().next()
				.getMapParameters();
		ChannelCatalog channelCatalog = this.getChannelCatalog(channelAsGenericChannel);
		ChannelOfProduct channelOfProduct = this.catalogService.findChannelOfProductByIndex(
				channelAsGenericChannel.getContext(), channelAsGenericChannel.getIndex());
		Collection<UserFunctionOfChannel> correspondingUserFunctionOfChannel = this.catalogService
				.findUserFunctionOfChannel(channelCatalog, ajsAsInt,
						this.easyFactory.getParameterFactory().fromMapOfParameter(parameters).values(),
						channelAsGenericChannel.getSubunit(), channelOfProduct);
		// When no user function matches, the existing id list is left as it was.
		if (!CollectionUtils.isNullOrEmpty(correspondingUserFunctionOfChannel)) {
			this.logger.debug("GenericChannel relearning : ChannelRef {0} - AJS {1} - UserFunction Id {2}",
					new Object[] { channelAsGenericChannel.getChannelCatalogReference().toString(), ajsAsInt,
							Arrays.toString(correspondingUserFunctionOfChannel.toArray()) });
			// The id list is cleared before refilling, so it only holds the ids found for the new
			// sub unit.
			channelAsGenericChannel.getUserFunctionIds().clear();
			for (UserFunctionOfChannel userFunction : correspondingUserFunctionOfChannel) {
				channelAsGenericChannel.getUserFunctionIds().add(userFunction.getId());
			}
		}

		// Persisted and announced even when nothing matched, so the new subunit is kept in either
		// case.
		this.channelDAO.updateChannelInConfiguration(channelAsGenericChannel);
		this.eventAdminService.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/UPDATED",
				ChannelEventUtils.getChannelUpdatedEventProperties(channel, oldChannel)));
	}

	// Moves every group address bound to the old coupler serial number onto the new one
	private void replaceCoupler(Event event) {
		// Both properties must be SerialNumber instances; if either is missing, only an error is
		// logged and no channel is changed.
		SerialNumber oldSerialNumber = (SerialNumber) event.getProperty("oldSerialNumber");
		SerialNumber newSerialNumber = (SerialNumber) event.getProperty("newSerialNumber");
		if (oldSerialNumber != null && newSerialNumber != null) {
			try {
				this.linkRequestManagerFactory.open("replaceCoupler");
				// The DAO preselects channels with addresses tied to the old serial number; the
				// loops below still test each address.
				List<Channel> channelsToModify = this.channelDAO.getChannelsByAddressSerialNumber(oldSerialNumber);
				this.replaceCouplerSerialNumberInChannels(oldSerialNumber, newSerialNumber, channelsToModify);
			} finally {
				this.linkRequestManagerFactory.flush();
			}

		} else {
			this.logger.error("Try to replace null coupler serialNumber in channels");
		}
	}

	// Only extended group addresses whose serial number equals the old one are rewritten; plain
	// group addresses are left untouched.
	private void replaceCouplerSerialNumberInChannels(SerialNumber oldSerialNumber, SerialNumber newSerialNumber,
			List<Channel> channelsToModify) {
		for (Channel channel : channelsToModify) {
			for (DataPoint datapoint : channel.getDatapointList()) {
				for (GroupAddress groupAddress : datapoint.getAddressSet()) {
					if (groupAddress instanceof ExtendedGroupAddress && ((ExtendedGroupAddress) groupAddress)
							.getSerialNumber().equals(oldSerialNumber)) {
						this.replaceCouplerSNInGroupAddress(newSerialNumber, channel, datapoint, groupAddress);
					}
				}
			}
		}

	}

	// Removes the address from the datapoint and adds a new extended address with the same address
	// value and the new serial number. An AddressingException is logged and the loop goes on with
	// the remaining addresses.
	private void replaceCouplerSNInGroupAddress(SerialNumber newSerialNumber, Channel channel, DataPoint datapoint,
			GroupAddress groupAddress) {
		try {
			this.linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(groupAddress, channel,
					datapoint);
			this.linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(channel, datapoint,
					new ExtendedGroupAddress(groupAddress.getAddress(), newSerialNumber));
		} catch (AddressingException e) {
			this.logger.error("Error while changing coupler serialNumber in channel " + channel.getId(), e);
		}

	}

	// Fills the given collections with the input and output channel ids of every group link
	// matched by this channel's id. Because they are sets here, an id seen in several links
	// appears once: two links both listing input 3 give inputs {3}.
	private void extractLinkedChannels(GenericChannel channel, Collection<Long> inputs, Collection<Long> outputs) {
		List<GroupLink> groupLinks = this.linkDao
				.find(FilterFactory.getFilter("channel.id", Arrays.asList(new Long[] { channel.getId() })));
		for (GroupLink groupLink : groupLinks) {
			inputs.addAll(groupLink.getInputChannelIds());
			outputs.addAll(groupLink.getOutputChannelIds());
		}

	}

	// Every bind simply stores the reference; every unbind compares identity first, so a late
	// unbind of a replaced instance does not clear its successor.
	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}

	}

	protected void bindSupervisionService(SupervisionLinkService supervisionService) {
		this.supervisionService = supervisionService;
	}

	protected void unbindSupervisionService(SupervisionLinkService service) {
		if (this.supervisionService == service) {
			this.supervisionService = null;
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

	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService service) {
		if (this.channelKnxService == service) {
			this.channelKnxService = null;
		}

	}

	protected void bindFunctionalBlockService(FunctionalBlockService functionalBlockService) {
		this.functionalBlockService = functionalBlockService;
	}

	protected void unbindFunctionalBlockService(FunctionalBlockService service) {
		if (this.functionalBlockService == service) {
			this.functionalBlockService = null;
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

	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(EasyFactory factory) {
		if (this.easyFactory == factory) {
			this.easyFactory = null;
		}

	}

	protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
		if (this.linkRequestManagerFactory == manager) {
			this.linkRequestManagerFactory = null;
		}

	}

	protected void bindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
		this.domoveaAddressingWorker = domoveaAddressingWorker;
	}

	protected void unbindDomoveaAddressingWorker(DomoveaAddressingWorker worker) {
		if (this.domoveaAddressingWorker == worker) {
			this.domoveaAddressingWorker = null;
		}

	}

	protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
		this.channelCleanerService = channelCleanerService;
	}

	protected void unbindChannelCleanerService(ChannelCleanerService service) {
		if (this.channelCleanerService == service) {
			this.channelCleanerService = null;
		}

	}

	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager manager) {
		if (this.linkManager == manager) {
			this.linkManager = null;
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

	protected void bindGrouplinkHelper(GroupLinkHelper grouplinkHelper) {
		this.grouplinkHelper = grouplinkHelper;
	}

	protected void unbindGrouplinkHelper(GroupLinkHelper helper) {
		if (this.grouplinkHelper == helper) {
			this.grouplinkHelper = null;
		}

	}

	// Pairs an AJS with a subunit so the catalog's values for the new function can be compared
	// with the channel's current ones. Example: (12, 1) against (12, 2) is unequal, which triggers
	// the link rebuild on the bus path.
	private class AjsAndSubunit {
		private Integer ajs;
		private Integer subunit;

		private AjsAndSubunit(Integer ajs, Integer subunit) {
			this.ajs = ajs;
			this.subunit = subunit;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, keeping both consistent if
			// instances are ever used as map or set keys.
			return Objects.hash(new Object[] { this.ajs, this.subunit });
		}

		@Override
		public boolean equals(Object obj) {
			// Exact class match plus null-safe comparison of both fields: two pairs with null
			// subunits and the same AJS are equal.
			if (obj != null && this.getClass() == obj.getClass()) {
				AjsAndSubunit other = (AjsAndSubunit) obj;
				return Objects.equals(this.ajs, other.ajs) && Objects.equals(this.subunit, other.subunit);
			} else {
				return false;
			}
		}
	}
}
