/*
 * Builds and queries group links between channel datapoints as an OSGi service, with its
 * collaborators injected through the bind and unbind methods. The createLinks path works in two
 * steps. First GroupLinkMap indexes every datapoint of the given channels by the pair of group
 * addresses it uses. Then, for each pair not of auto-link type, every input datapoint is linked to
 * every output datapoint whose channels have a controller, and the links are gathered into group
 * links keyed by the controlling channel. Other methods look up stored links by channel id, create
 * address-less links between two channel sets, and narrow an input channel's several user
 * functions to one. No state is kept between calls apart from the injected references.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.filter.ChannelIdPredicate;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.DataPointChannelWrapper;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.groupaddress.model.TransmitterGroupAddresses;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.InternalGroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.UserFunction;
import com.welvera.easy.services.catalog.filtering.UserFunctionByCategoryIdPredicate;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.services.link.filtering.ResourceFilterGroupLink;
import com.welvera.easy.services.link.filtering.ResourceFilterLink;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.dao.utils.LinkBuilder;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = GroupLinkHelper.class)
public class GroupLinkHelperImpl implements GroupLinkHelper {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Each reference is set by the framework through the matching bind method below and cleared by
	 * the matching unbind. The methods that use a reference call it without a null check.
	 */
	@Reference
	private LinkBuilder linkBuilder;
	@Reference
	private GroupLinkDAO linkDao;
	@Reference
	private ChannelUtils channelUtils;
	@Reference
	private KnxCouplerDAO couplerDAO;
	@Reference
	private CatalogService catalogService;

	/**
	 * Keeps the links of this group link whose channel id is any of channelIds, using
	 * ResourceFilterLink's "channel.id" key. The result is a new list, so adding or removing
	 * entries does not alter groupLink's own list.
	 */
	public List<Link> getLinksOfChannels(GroupLink groupLink,
			Collection<Long> channelIds) throws GroupLinkException {
		Map<String, Object> filter = new HashMap<>();
		filter.put("channel.id", channelIds);
		return new ArrayList<>(new ResourceFilterLink().filter(groupLink.getLinks(), filter ));
	}

	/**
	 * Queries the DAO once per channel id for stored group links containing that channel, then
	 * keeps from each only the links touching any of the ids. Results are not deduplicated: a
	 * group link holding both ids 4 and 7 is found for each id, so its matching links appear
	 * twice.
	 */
	@Override
	public List<Link> getLinksOfChannels(Collection<Long> channelIds)
			throws GroupLinkException {
		List<Link> links = new ArrayList<>();
		for (Long channelGroupId : channelIds) {
			List<GroupLink> groupLinksWithChannel = linkDao.find(FilterFactory
					.getFilter("channel.id",
							Arrays.asList(channelGroupId)));
			for (GroupLink groupLink : groupLinksWithChannel) {
				links.addAll(getLinksOfChannels(groupLink, channelIds));
			}
		}
		return links;
	}

	/**
	 * Returns an empty list unless both id collections are non-null and non-empty. Otherwise the
	 * ids are resolved to channels and the pairing is left to LinkBuilder.create, with no group
	 * addresses involved.
	 */
	public List<Link> initLinksWithoutAddress(
			Collection<Long> inputChannelIds, Collection<Long> outputChannelIds)
			throws GroupLinkException {
		List<Link> links = new ArrayList<Link>();
		if (!CollectionUtils.isNullOrEmpty(inputChannelIds)
				&& !CollectionUtils.isNullOrEmpty(outputChannelIds)) {
			List<Channel> inputChannels = channelUtils
					.filterChannels(inputChannelIds);
			List<Channel> outputChannels = channelUtils
					.filterChannels(outputChannelIds);
			links.addAll(linkBuilder.create(inputChannels, outputChannels));
		}
		return links;
	}

	/**
	 * Uses the coupler's current address translations and serial number as read from the coupler
	 * DAO.
	 */
	public Collection<GroupLink> createLinks(
			Collection<MappableChannel> channelsToLink)
			throws GroupLinkException {
		return createLinks(channelsToLink, couplerDAO.getTranslations(),
				couplerDAO.getCouplerSn());
	}

	/**
	 * The returned collection is the values view of a fresh HashMap, in no particular order.
	 */
	public Collection<GroupLink> createLinks(
			Collection<MappableChannel> channelsToLink,
			Map<ExtendedGroupAddress, GroupAddress> translations,
			SerialNumber couplerSn) throws GroupLinkException {

		GroupLinkMap groupLinkMap = initializeGroupLinkMap(channelsToLink,
				translations, couplerSn);
		Map<Long, GroupLink> createGroupLinkMap = buildGroupLinks(groupLinkMap);

		return createGroupLinkMap.values();
	}

	/**
	 * Builds one link from a datapoint pair, giving each side its channel's datapoint id and group
	 * address. When the linked channel is the command channel, the ends are swapped so that it
	 * becomes the input. For example, command id 5 with channel 3 and linked channel 5 gives input
	 * 5 and output 3. In every other case the channel is the input and the linked channel the
	 * output.
	 */
	private Link createLink(Long commandChannelId, MappableChannel channel,
			DataPoint datapoint, GroupAddress address,
			MappableChannel linkedChannel, DataPoint linkedDatapoint,
			GroupAddress linkedAddress) {
		Link linkToAdd = new Link();
		if (linkedChannel.getId().equals(commandChannelId)) {
			linkToAdd.getInputsChannelDatapoint().put(linkedChannel.getId(),
					linkedDatapoint.getId());
			linkToAdd.setInputGroupAddress(linkedAddress);
			linkToAdd.getOutputsChannelDatapoint().put(channel.getId(),
					datapoint.getId());
			linkToAdd.setOutputGroupAddress(address);
		} else {
			linkToAdd.getInputsChannelDatapoint().put(channel.getId(),
					datapoint.getId());
			linkToAdd.setInputGroupAddress(address);
			linkToAdd.getOutputsChannelDatapoint().put(linkedChannel.getId(),
					linkedDatapoint.getId());
			linkToAdd.setOutputGroupAddress(linkedAddress);
		}
		return linkToAdd;
	}

	/**
	 * Looks for the group link in the map whose transmitter is masterChannelId. If there is none,
	 * a new one is built around the link; otherwise the link and its output channel id are
	 * appended to the existing one. The caller must put the result back into the map.
	 */
	private GroupLink addLinkToGroupLink(Long masterChannelId, Link linkToAdd,
			Map<Long, GroupLink> grouplinkMap) throws GroupLinkException {
		GroupLink groupLink = getGroupLinksByTransmitterChannel(
				masterChannelId, grouplinkMap);
		if (groupLink == null) {
			groupLink = createGroupLinkWithLink(linkToAdd);
		} else {
			groupLink.getOutputChannelIds().add(linkToAdd.getOutputChannelId());
			groupLink.getLinks().add(linkToAdd);
		}
		return groupLink;
	}

	/**
	 * Only input channels with more than one user function id are handled. Group links whose input
	 * channel is not among mappableChannels are skipped, and when several input channels match
	 * only the first found is used.
	 */
	public void checkoutUserFunctions(
			Collection<MappableChannel> mappableChannels,
			Collection<GroupLink> groupLinks) {
		for (GroupLink groupLink : groupLinks) {
			Collection<MappableChannel> inputChannels = filterChannelById(
					mappableChannels, groupLink.getInputChannelIds());
			if (!inputChannels.isEmpty()) {
				MappableChannel inputChannel = inputChannels.iterator().next();
				List<Integer> userFunctionIds = inputChannel
						.getUserFunctionIds();
				if (userFunctionIds.size() > 1) {
					Collection<MappableChannel> outputChannels = filterChannelById(
							mappableChannels, groupLink.getOutputChannelIds());
					selectUniqueUserFunction(outputChannels, groupLink,
							inputChannel, userFunctionIds);
				}
			}
		}
	}

	/**
	 * Every output channel id of the group link must be present in outputChannels, or next()
	 * throws NoSuchElementException. Output channels are visited in order and each match
	 * overwrites the previous one. The user function kept is therefore the first one in the
	 * category of the last output channel that has any. If no category matches, setUserFunctionId
	 * is never called.
	 */
	private void selectUniqueUserFunction(
			Collection<MappableChannel> outputChannels, GroupLink groupLink,
			MappableChannel inputChannel, List<Integer> userFunctionIds) {
		Collection<UserFunction> userFunctions = catalogService
				.getUserFunctions(userFunctionIds);
		Collection<Long> outputChannelIds = groupLink.getOutputChannelIds();
		for (Long outputChannelId : outputChannelIds) {
			MappableChannel mappableChannel = filterChannelById(outputChannels,
					Arrays.asList(outputChannelId)).iterator().next();
			ChannelCatalog channelCatalog = catalogService
					.getChannelCatalog(mappableChannel
							.getChannelCatalogReference().getBytes());
			int categoryId = channelCatalog.getCategoryid();
			Collection<UserFunction> filtedUserFunction = filterUserFunctionsByCategoryId(
					userFunctions, categoryId);
			if (!CollectionUtils.isNullOrEmpty(filtedUserFunction)) {
				Integer userFunctionId = filtedUserFunction.iterator().next()
						.getId();
				inputChannel.setUserFunctionId(userFunctionId);
			} else {
				logger.debug("no user function for category of id " + categoryId);
			}
		}
	}

	/**
	 * Collections2.filter returns a live filtered view over userFunctions, not a copy. The raw
	 * cast lets the predicate be used as a Predicate<UserFunction>.
	 */
	private Collection<UserFunction> filterUserFunctionsByCategoryId(
			Collection<UserFunction> userFunctions, int categoryId) {
		Predicate<UserFunction> predicate = (Predicate) new UserFunctionByCategoryIdPredicate(
				Arrays.asList(categoryId));
		return Collections2.filter(userFunctions, predicate);
	}

	private Collection<MappableChannel> filterChannelById(
			Collection<MappableChannel> mappableChannels,
			Collection<Long> channelIds) {
		List<Predicate<MappableChannel>> predicates = new ArrayList<>();
		predicates.add(new ChannelIdPredicate(channelIds));
		return new ResourceFilterChannel().filter(mappableChannels, predicates);
	}

	/**
	 * The new group link has a null id, holds this single link and starts in state OK.
	 */
	private GroupLink createGroupLinkWithLink(Link link)
			throws GroupLinkException {
		logger.debug("create the grouplink");
		List<Long> inputChannelIds = new ArrayList<>();
		List<Long> outputChannelIds = new ArrayList<>();
		if (!link.getOutputsChannelDatapoint().isEmpty()) {
			inputChannelIds = Arrays.asList(link.getInputChannelId());
			logger.debug("create the grouplink with input Channel "
					+ inputChannelIds);
		}
		if (!link.getInputsChannelDatapoint().isEmpty()) {
			outputChannelIds = Arrays.asList(link.getOutputChannelId());
			logger.debug("create the grouplink with output Channel "
					+ outputChannelIds);
		}
		GroupLink groupLink = new GroupLink(null, inputChannelIds,
				outputChannelIds);
		groupLink.getLinks().add(link);
		groupLink.setState(LinkState.OK);
		return groupLink;
	}

	/**
	 * Returns the first group link in the map whose transmitter id matches, or null when none
	 * does. If several match, which one comes first depends on the map's iteration order.
	 */
	private GroupLink getGroupLinksByTransmitterChannel(Long transmitterId,
			Map<Long, GroupLink> grouplinkMap) {
		GroupLink foundGroupLink = null;
		Map<String, Object> filter = FilterFactory.getFilter(
				LinkConstants.TRANSMITTER_ID.getValue(), transmitterId);
		List<GroupLink> groupLinks = filterGroupLinks(grouplinkMap, filter);
		if (!groupLinks.isEmpty()) {
			foundGroupLink = groupLinks.iterator().next();
		}
		return foundGroupLink;
	}

	/**
	 * Filters a copy of the map's values, and the result is copied again, so later changes to the
	 * map do not affect the returned list.
	 */
	private List<GroupLink> filterGroupLinks(
			Map<Long, GroupLink> grouplinkMap, Map<String, Object> filter) {
		ArrayList<GroupLink> groupLinksToFiltered = new ArrayList<>(
				grouplinkMap.values());
		Collection<GroupLink> filteredGroupLinks = new ResourceFilterGroupLink()
				.filter(groupLinksToFiltered, filter);
		return new ArrayList<>(filteredGroupLinks);
	}

	private GroupLinkMap initializeGroupLinkMap(
			Collection<MappableChannel> channelsToLink,
			Map<ExtendedGroupAddress, GroupAddress> translations,
			SerialNumber couplerSn) {
		GroupLinkMap groupLinkMap = new GroupLinkMap(translations, couplerSn);
		for (MappableChannel channel : channelsToLink) {
			groupLinkMap.addChannel(channel);
		}
		return groupLinkMap;
	}

	/**
	 * Only TP media uses the TP address of the pair. Every other media type, including a null one,
	 * gets the RF address.
	 */
	private GroupAddress getGroupAddress(MappableChannel channel,
			TransmitterGroupAddresses ga) {
		if (MediaType.TP.equals(channel.getMediaType())) {
			return ga.getTpAddress();
		}
		return ga.getRfAddress();
	}

	/**
	 * A pair is skipped when either of its addresses is of auto-link type, and also when its
	 * internal group link has no link information.
	 */
	private Map<Long, GroupLink> buildGroupLinks(GroupLinkMap groupLinkMap)
			throws GroupLinkException {
		Map<Long, GroupLink> groupLinksMap = new HashMap<Long, GroupLink>();
		for (TransmitterGroupAddresses ga : groupLinkMap
				.getTransmitterAddresses()) {
			if (!(isAutolinkAddress(ga.getTpAddress())
					|| isAutolinkAddress(ga.getRfAddress()))) {
				InternalGroupLink internalGroupLink = groupLinkMap
						.getInternalGroupLink(ga);
				if (internalGroupLink.hasLinkInformations()) {
					createLinks(groupLinksMap, ga, internalGroupLink);
				}
			}
		}
		return groupLinksMap;
	}

	/**
	 * A missing address in the pair counts as not auto-link.
	 */
	private boolean isAutolinkAddress(GroupAddress ga) {
		return ga != null && TypeGroupAddress.AUTO_LINK.equals(ga.getType());
	}

	/**
	 * Tries every input-output datapoint combination of the pair: 2 inputs and 3 outputs give 6
	 * attempts, and each attempt may yield no link.
	 */
	private void createLinks(Map<Long, GroupLink> groupLinksMap,
			TransmitterGroupAddresses ga, InternalGroupLink internalGroupLink)
			throws GroupLinkException {
		for (DataPointChannelWrapper inputDp : internalGroupLink
				.getInputsDatapoints()) {
			for (DataPointChannelWrapper outputDp : internalGroupLink
					.getOutputsDatapoints()) {
				createLinkBetweenDatapoints(groupLinksMap, ga, inputDp, outputDp);
			}
		}
	}

	private void createLinkBetweenDatapoints(
			Map<Long, GroupLink> grouplinkMap, TransmitterGroupAddresses ga,
			DataPointChannelWrapper inputDp, DataPointChannelWrapper outputDp)
			throws GroupLinkException {
		MappableChannel channelOfInputDatapoint = inputDp.getChannel();
		MappableChannel channelOfOutputDatapoint = outputDp.getChannel();
		// getController decides which of the two channels controls the link. A null answer means
		// the datapoints are not linked and nothing is added.
		Long commandChannelId = channelUtils.getController(
				channelOfInputDatapoint, channelOfOutputDatapoint,
				channelOfOutputDatapoint.getId());
		if (commandChannelId != null) {
			// Each side's group address is chosen by its own channel's media type, so a TP channel
			// and an RF channel on the same pair get different addresses.
			Link createdLink = createLink(commandChannelId,
					channelOfInputDatapoint, inputDp.getDatapoint(),
					getGroupAddress(channelOfInputDatapoint, ga),
					channelOfOutputDatapoint, outputDp.getDatapoint(),
					getGroupAddress(channelOfOutputDatapoint, ga));
			// The controlling channel is the transmitter key, so links with the same controller
			// collect in one group link, which is then stored under its id.
			GroupLink groupLink = addLinkToGroupLink(commandChannelId,
					createdLink, grouplinkMap);
			grouplinkMap.put(groupLink.getId(), groupLink);
		}
	}

	protected void bindLinkBuilder(LinkBuilder linkBuilder) {
		this.linkBuilder = linkBuilder;
	}

	/**
	 * Clears the reference only if it is still the instance being unbound, so a replacement bound
	 * before the old one is unbound is kept. The other unbind methods follow the same rule.
	 */
	protected void unbindLinkBuilder(LinkBuilder builder) {
		if (this.linkBuilder == builder) {
			this.linkBuilder = null;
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

	protected void bindChannelUtils(ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	protected void unbindChannelUtils(ChannelUtils utils) {
		if (this.channelUtils == utils) {
			this.channelUtils = null;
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

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}

}
